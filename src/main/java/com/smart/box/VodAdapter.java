/*
 * List adapter for VOD items. The constructor builds category sections from the list's current
 * order, then sorts that same list in place by category priority and name. Rows show the title and
 * a Picasso-loaded image, and each row view keeps its holder in its tag.
 */
package com.smart.box;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class VodAdapter extends BaseAdapter{
    private Context context;
    private List<VodItem> vods;
    private LayoutInflater inflater;
    private List<Category> sections;


    VodAdapter(Context context, List<VodItem> vods){
        this.context=context;
        this.vods=vods;
        // Runs before the sort, so the sections follow the caller's order. The sort then reorders
        // the caller's own list, because the adapter keeps that list rather than a copy.
        buildSections(vods);
        Collections.sort(vods, new Comparator<VodItem>(){
            @Override
            public int compare(VodItem obj1, VodItem obj2){
                return compareByOrderThenName(obj1, obj2);
            }

            public int compareByOrderThenName(VodItem o1, VodItem o2) {
                // For example, priorities 2 and 5 give -3, so the priority-2 item comes first.
                // Equal priorities fall back to a case-insensitive name comparison, so "apple"
                // comes before "Banana".
                int compare = o1.getCategory().getPriority() - o2.getCategory().getPriority();
                if (compare == 0) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                } else {
                    return compare;
                }
            }
        });
        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return vods.size();
    }

    @Override
    public Object getItem(int i) {
        return getVod(i);
    }

    public VodItem getVod(int i){
        return vods.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A recycled view already holds its VodItemHolder in the tag, so the lookups run once per
        // inflated row.
        VodItemHolder holder;
        if(convertView==null){
            convertView=inflater.inflate(R.layout.vod_item_layout, viewGroup, false);
            holder=new VodItemHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder= (VodItemHolder) convertView.getTag();
        }
        VodItem vod=getVod(i);
        holder.nameView.setText(vod.getName());
        try{
            // Cancelling first keeps a recycled row from later receiving the image of the item it
            // showed before. Any exception while starting the load leaves the placeholder.
            com.squareup.picasso.Picasso.with(context).cancelRequest(holder.imageView);
            com.squareup.picasso.Picasso.with(context).load(vod.getLogo())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.imageView);
        }catch(Exception e){
            holder.imageView.setImageResource(R.drawable.placeholder);
        }
        return convertView;
    }

    private class VodItemHolder{
        ImageView imageView;
        TextView nameView;
        VodItemHolder(View itemView){
            imageView=(ImageView)itemView.findViewById(R.id.imageview_channel);
            nameView=(TextView) itemView.findViewById(R.id.textview_name);
        }
    }

    /**
     * Starts from id 0 and adds a section whenever the category id changes from the previous
     * item's. For example, ids 4, 4, 7 give sections 4 and 7, while ids 4, 7, 4 give three
     * sections.
     */
    private void buildSections(List<VodItem> vodList){
        if(sections==null){
            sections=new ArrayList<>();
        }else{
            sections.clear();
        }
        int lastCatId=0;
        for(int i=0;i<vodList.size();i++){
            VodItem vod=vodList.get(i);
            Category cat=vod.getCategory();
            if(cat.getId()!=lastCatId){
                sections.add(cat);
                lastCatId=cat.getId();
            }
        }
    }
}

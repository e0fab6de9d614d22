/*
 * Feeds channels to a grid with sticky section headers. Channels are shown in the order given, and
 * sections come from consecutive runs of equal country or category ids. The constructor picks the
 * section source from groupMode: 1 means countries, anything else categories. getNumHeaders,
 * getCountForHeader and getHeaderView all read the section list built then. Each item view keeps a
 * holder in its tag, loads the logo through Picasso and, when favourites are on, marks channels
 * whose id is in a stored string set.
 */
package com.smart.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ChannelGridAdapter extends BaseAdapter implements com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter {
    private Context context;
    private List<Channel> channels;
    private LayoutInflater inflater;
    private List<Category> categorySections;
    private boolean showFavourites;
    private List<Country> countrySections;
    /**
     * With groupMode 1 the headers come from countrySections. Any other value uses
     * categorySections, which is filled only when groupMode is 2, so other values produce no
     * headers.
     */
    private int groupMode;
    private Typeface typeface;

    /**
     * Sections are built from consecutive runs, so the list should already keep channels of one
     * country or category together before it is passed in.
     */
    ChannelGridAdapter(Context context, List<Channel> channels, int groupMode, boolean showFavourites){
        this.context=context;
        this.channels=channels;
        this.groupMode=groupMode;
        if (groupMode==1){
            buildCountrySections(channels);
        }else{
            buildCategorySections(channels);
        }
        this.showFavourites=showFavourites;
        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }

    public Channel getChannel(int i){
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ChannelGridHolder holder;
        if(convertView==null){
            convertView=inflater.inflate(R.layout.channel_item_layout, viewGroup, false);
            holder=new ChannelGridHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder= (ChannelGridHolder) convertView.getTag();
        }
        Channel channel=getChannel(i);
        holder.nameView.setText(channel.getName());
        if(typeface!=null){
            holder.nameView.setTypeface(typeface);
        }
        try{
            // Cancelling the pending load first stops a recycled view from later showing the logo
            // of the channel it displayed before. Any exception while starting the load leaves the
            // placeholder in place.
            com.squareup.picasso.Picasso.with(context).cancelRequest(holder.imageView);
            com.squareup.picasso.Picasso.with(context).load(channel.getLogoUrl())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.imageView);
        }catch (Exception e){
            holder.imageView.setImageResource(R.drawable.placeholder);
        }
        // Favourite ids are stored as strings, so the int id is turned into text before the
        // lookup. For example, id 42 is checked as "42".
        if(showFavourites){
            SharedPreferences sPref= PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> fSet=sPref.getStringSet(context.getString(R.string.key_favourite_channel_ids),new HashSet<String>());
            if(fSet.contains(""+channel.getId())){
                holder.favouriteView.setVisibility(View.VISIBLE);
            }else{
                holder.favouriteView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private class ChannelGridHolder{
        ImageView imageView;
        ImageView favouriteView;
        TextView nameView;
        ChannelGridHolder(View itemView){
            imageView=(ImageView)itemView.findViewById(R.id.imageview_channel);
            nameView=(TextView) itemView.findViewById(R.id.textview_name);
            favouriteView=(ImageView) itemView.findViewById(R.id.imageview_favourite);
        }
    }

    // Number of channels in the given section.
    @Override
    public int getCountForHeader(int section) {
        int count=0;
        if(groupMode==1){
            Country c=countrySections.get(section);
            for(int i=0;i<channels.size();i++){
                if(channels.get(i).getCountry().getId()==c.getId()){
                    count++;
                }
            }
        }else{
            Category cat=categorySections.get(section);
            for(int i=0;i<channels.size();i++){
                if(channels.get(i).getCategory().getId()==cat.getId()){
                    count++;
                }
            }
        }
        return count;
    }

    // Number of sections.
    @Override
    public int getNumHeaders() {
        if(groupMode==1){
            return countrySections.size();
        }else{
            return categorySections.size();
        }
    }

    // Header view of the given section.
    @Override
    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView=View.inflate(context, R.layout.grid_header_layout, null);
        }
        TextView textView= (TextView)convertView.findViewById(R.id.textview_category);
        if(groupMode==1){
            textView.setText(countrySections.get(section).getName());
        }else{
            textView.setText(categorySections.get(section).getName());
        }
        return convertView;
    }


    /**
     * Adds a section each time the country id differs from the previous channel's. For example,
     * ids 3, 3, 5, 3 give sections 3, 5 and 3. Because the scan starts from 0, the first channel
     * opens a section unless its country id is 0.
     */
    void buildCountrySections(List<Channel> channelList){
        if(countrySections==null){
            countrySections=new ArrayList<>();
        }else{
            countrySections.clear();
        }
        int lastId=0;
        for(int i=0;i<channelList.size();i++){
            Channel ch=channelList.get(i);
            Country country=ch.getCountry();
            if(country.getId()!=lastId){
                countrySections.add(country);
                lastId=country.getId();
            }
        }
    }

    /**
     * The list is cleared even when groupMode is not 2, so a call in any other mode leaves no
     * category sections.
     */
    void buildCategorySections(List<Channel> channelList){
        if(categorySections==null){
            categorySections=new ArrayList<>();
        }else{
            categorySections.clear();
        }
        // Uses the same run detection as buildCountrySections, applied to category ids.
        if(groupMode==2) {
            int lastCatId = 0;
            for (int i = 0; i < channelList.size(); i++) {
                Channel ch = channelList.get(i);
                Category cat = ch.getCategory();
                if (cat.getId() != lastCatId) {
                    categorySections.add(cat);
                    lastCatId = cat.getId();
                }
            }
        }
    }
}

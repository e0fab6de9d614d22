/*
 * RecyclerView adapter that binds VOD items to cards built from a layout the caller chooses. Each
 * holder sends its root layout's click to the item listener and its long click to the position
 * listener. Both pass the holder's adapter position at the time of the event, and the callers map
 * that position back to the list.
 */
package com.smart.box;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

class VodGridAdapter extends RecyclerView.Adapter<VodGridAdapter.VodCardHolder> {
    private Context context;
    private List<VodItem> vods;
    private int layoutResId;
    private OnItemClickListener itemClickListener;
    private OnPositionChangedListener longClickListener;

    VodGridAdapter(Context context, List<VodItem> vods, int layoutResId, final OnItemClickListener itemClickListener, OnPositionChangedListener longClickListener){
        this.context=context;
        this.vods=vods;
        this.layoutResId=layoutResId;
        this.itemClickListener=itemClickListener;
        this.longClickListener=longClickListener;
    }

    @android.support.annotation.NonNull
    @Override
    public VodGridAdapter.VodCardHolder onCreateViewHolder(@android.support.annotation.NonNull ViewGroup viewGroup, int i) {
        // With a null parent, the card root's own layout attributes are not resolved against the
        // RecyclerView, and the layout manager supplies default ones.
        View itemView= View.inflate(context, layoutResId, null);
        return new VodGridAdapter.VodCardHolder(itemView, itemClickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(@android.support.annotation.NonNull VodCardHolder vodCardHolder, int i) {
        // The list is read directly on every bind, so changes to it appear only after the adapter
        // is notified.
        VodItem vod=vods.get(i);
        vodCardHolder.titleView.setText(vod.getName());
        try{
            com.squareup.picasso.Picasso.with(context).cancelRequest(vodCardHolder.imageView);
            com.squareup.picasso.Picasso.with(context).load(vod.getLogo())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(vodCardHolder.imageView);
        }catch(Exception e){
            vodCardHolder.imageView.setImageResource(R.drawable.placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return vods.size();
    }

    @Override
    public long getItemId(int i) {
        // Returns the position as the id. RecyclerView uses item ids only when stable ids are
        // switched on, which this class does not do.
        return i;
    }

    class VodCardHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        TextView titleView;
        ImageView thumbView;
        ImageView posterView;
        RelativeLayout mainLayout;
        /**
         * The chosen layout must contain imageview_channel, textview_channel_name and a
         * RelativeLayout with id main. Otherwise the cast or the listener setup fails when the
         * holder is built.
         */
        VodCardHolder(View itemView, final OnItemClickListener itemClickListener, final OnPositionChangedListener longClickListener){
            super(itemView);
            imageView=(ImageView)itemView.findViewById(R.id.imageview_channel);
            titleView=(TextView) itemView.findViewById(R.id.textview_channel_name);
            mainLayout=(RelativeLayout)itemView.findViewById(R.id.main);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While an update is pending, getAdapterPosition can return
                    // RecyclerView.NO_POSITION, which is -1, and that value is passed on
                    // unchanged.
                    itemClickListener.onItemClick(mainLayout, getAdapterPosition());
                }
            });
            mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longClickListener.onPositionChanged(getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }
}

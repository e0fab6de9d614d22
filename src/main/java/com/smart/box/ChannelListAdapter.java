/*
 * Shows channels in a plain list in the order given, with recycled rows that show each channel's
 * name and logo. The adapter holds the caller's list itself, so changes to that list show up after
 * the list view refreshes.
 */
package com.smart.box;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ChannelListAdapter extends BaseAdapter{
    private Context context;
    private List<Channel> channels;
    private LayoutInflater inflater;
    private Typeface typeface;

    ChannelListAdapter(Context context, List<Channel> channels){
        this.context=context;
        this.channels=channels;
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

    /**
     * Positions outside the list throw IndexOutOfBoundsException from the list lookup.
     */
    public Channel getChannel(int i){
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ChannelListHolder holder;
        if(convertView==null){
            convertView=inflater.inflate(R.layout.channel_item_layout, viewGroup, false);
            holder=new ChannelListHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder= (ChannelListHolder) convertView.getTag();
        }
        Channel channel=getChannel(i);
        holder.nameView.setText(channel.getName());
        if(typeface!=null){
            holder.nameView.setTypeface(typeface);
        }
        try{
            // Cancelling any load still pending for this image view stops a slow earlier request
            // from overwriting the new channel's logo after the row is recycled. An exception
            // while starting the load leaves the placeholder image.
            com.squareup.picasso.Picasso.with(context).cancelRequest(holder.imageView);
            com.squareup.picasso.Picasso.with(context).load(channel.getLogoUrl())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.imageView);
        }catch (Exception e){
            holder.imageView.setImageResource(R.drawable.placeholder);
        }
        return convertView;
    }

    private class ChannelListHolder{
        ImageView imageView;
        ImageView favouriteView;
        TextView nameView;
        ChannelListHolder(View itemView){
            imageView=(ImageView)itemView.findViewById(R.id.imageview_channel);
            nameView=(TextView) itemView.findViewById(R.id.textview_name);
            favouriteView=(ImageView) itemView.findViewById(R.id.imageview_favourite);
        }
    }

}

/*
 * Binds a caller-owned list of Channel objects to overlay list rows. Each row shows a 1-based
 * number, a logo loaded through Picasso, and the channel name. The row whose channel id equals the
 * stored selected id gets a now-playing marker.
 */
package com.smart.box;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private Context context;
    private List<Channel> channels;
    /**
     * Starts at 0, so until setSelectedChannelId is called, a channel whose id is 0 is marked as
     * now playing.
     */
    private int selectedChannelId;

    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a non-null convertView still shows another position's data, so
        // every view below is set again on each call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_overlay_item_layout, null);
        }

        TextView channelNumberTv = convertView.findViewById(R.id.textview_1);
        ImageView channelLogoIv = convertView.findViewById(R.id.imageview_1);
        TextView channelNameTv = convertView.findViewById(R.id.textview_2);

        // Numbers are 1-based: position 0 shows "1." and position 4 shows "5.".
        channelNumberTv.setText((position + 1) + ".");
        // Cancelling any pending load on this recycled ImageView stops a logo requested for an
        // earlier position from landing in this row after the new one.
        com.squareup.picasso.Picasso.with(context)
                .cancelRequest(channelLogoIv);

        Channel channel = channels.get(position);

        try {
            com.squareup.picasso.Picasso.with(context)
                    .cancelRequest(channelLogoIv);
            com.squareup.picasso.Picasso.with(context)
                    .load(channel.getLogoUrl())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(channelLogoIv);
        } catch (Exception ex) {
            // Any exception while starting the load leaves the placeholder showing instead of
            // failing the row.
            channelLogoIv.setImageResource(R.drawable.placeholder);
        }


        // The channel ids are compared as ints, so only the channel whose id exactly equals the
        // stored id gets the suffix.
        if (getSelectedChannelId() == channel.getId()) {
            channelNameTv.setText(channel.getName() + " (NOW PLAYING)");
        } else {
            channelNameTv.setText(channel.getName());
        }

        return convertView;
    }

    public int getSelectedChannelId() {
        return selectedChannelId;
    }

    public void setSelectedChannelId(int selectedChannelId) {
        // Only stores the id; the list must be refreshed by the caller before visible rows show
        // the new marker.
        this.selectedChannelId = selectedChannelId;
    }
}

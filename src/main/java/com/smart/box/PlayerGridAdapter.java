/*
 * Shows player choices as grid cells with an icon and a name, and highlights one cell in light
 * gray. The adapter itself holds the highlighted index. setSelectedPosition stores it and redraws
 * the grid, and the selector dialog reads it back when a cell is tapped or a button is pressed.
 */
package com.smart.box;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PlayerGridAdapter extends BaseAdapter {
    private Context context;
    private List<PlayerItem> players;
    /**
     * Defaults to the first cell; it is not range-checked, so a value outside the list highlights
     * no cell.
     */
    private int selectedPosition = 0;

    public PlayerGridAdapter(Context context, List<PlayerItem> players) {
        this.context = context;
        this.players = players;
    }


    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlayer(position);
    }

    public PlayerItem getPlayer(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell arrives with another position's icon, name and background, so all three
        // are set again below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_grid_item_layout, null);
        }
        PlayerItem player = getPlayer(position);

        ImageView imageView = convertView.findViewById(R.id.imageview_1);
        TextView textView = convertView.findViewById(R.id.textview_1);

        imageView.setImageResource(player.getIconRes());
        textView.setText(player.getName());

        RelativeLayout relativeLayout = convertView.findViewById(R.id.rootlayout);
        // Both branches set the background because a recycled cell may still carry the highlight
        // from a different position.
        if (selectedPosition == position) {
            relativeLayout.setBackgroundColor(Color.LTGRAY);
        } else {
            relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redrawing here means callers never refresh the grid themselves after changing the
        // selection.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}

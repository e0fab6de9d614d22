/*
 * Shows a modal grid of two players and reports the choice through PlayerCallback when the dialog
 * closes. A second tap on the highlighted cell, or Just Once, picks that player and stores its id
 * as the last selection. Always does the same and also saves the player as the default. The
 * dismiss listener is the only place the callback fires, so any other way of closing the dialog
 * reports a PlayerItem with id -1.
 */
package com.smart.box;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PlayerSelectorDialog {
    private Context context;
    private AlertDialog dialog;
    private List<PlayerItem> players;

    public PlayerSelectorDialog(Context context) {
        this.context = context;
    }

    public void show(final PlayerCallback callback) {
        // One-element arrays let the anonymous listeners below change these values, since locals
        // they capture must be final.
        final boolean[] wasSet = {false};
        final PlayerItem[] selectedItem = new PlayerItem[1];

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose Player");

        View view = View.inflate(context, R.layout.player_selector_grid_layout, null);
        GridView gridView = view.findViewById(R.id.gridview_players);

        // The list is rebuilt on every show, and the listeners read this field when they run.
        players = new ArrayList<>();
        try {
            players.add(new PlayerItem(1, "XYZ Player", R.drawable.ic_xyz));
            players.add(new PlayerItem(3, "Android Player", R.drawable.ic_android));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


        final PlayerGridAdapter adapter = new PlayerGridAdapter(context, players);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        gridView.setAdapter(adapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // With nothing stored, or a stored id that is no longer in the list, the first cell is
        // highlighted.
        int lastSelectedPlayerId = prefs.getInt("lastSelectedPlayerId", -1);

        int position = indexOfPlayerId(lastSelectedPlayerId);
        gridView.setSelection(position);
        // The click and button handlers read the adapter's position, not the GridView's own
        // selection, so this call is what makes the stored choice count.
        adapter.setSelectedPosition(position);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int currentSelection = adapter.getSelectedPosition();
                // A first tap on a cell only moves the highlight; tapping the highlighted cell
                // again confirms it the way Just Once does, without saving a default.
                if (currentSelection == position) {
                    PlayerItem playerItem = players.get(currentSelection);
                    selectedItem[0] = playerItem;
                    wasSet[0] = true;
                    prefs.edit().putInt("lastSelectedPlayerId", selectedItem[0].getId()).apply();
                    // Dismissing fires the dismiss listener, which passes the chosen item to the
                    // callback.
                    dialog.dismiss();
                } else {
                    adapter.setSelectedPosition(position);
                }
            }
        });

        // Null listeners only create the buttons; their real click handlers are set in onShow so
        // they can read the selection and dismiss the dialog themselves.
        builder.setView(view)
        .setPositiveButton("Always", null)
        .setNegativeButton("Just Once", null);

        // Assigned to the field so the grid click handler, which was created earlier, can dismiss
        // it.
        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The buttons can be looked up here because the dialog is now shown.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int currentSelection = adapter.getSelectedPosition();
                        selectedItem[0] = players.get(currentSelection);
                        // The default is written as a string id, which is the form PlayerLauncher
                        // reads back; the last selection is also stored as an int.
                        prefs.edit()
                                .putString(context.getString(R.string.key_default_player), String.valueOf(selectedItem[0].getId()))
                                .putInt("lastSelectedPlayerId", selectedItem[0].getId())
                                .apply();
                        Toast.makeText(context, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                        wasSet[0] = true;
                        dialog.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int currentSelection = adapter.getSelectedPosition();
                        PlayerItem playerItem = players.get(currentSelection);
                        selectedItem[0] = playerItem;
                        wasSet[0] = true;
                        prefs.edit().putInt("lastSelectedPlayerId", selectedItem[0].getId()).apply();
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // wasSet becomes true only through a confirming tap or one of the two buttons;
                // back or any other dismissal leaves it false.
                if (wasSet[0]) {
                    callback.onPlayerSelected(selectedItem[0]);
                } else {
                    callback.onPlayerSelected(new PlayerItem(-1));
                }
            }
        });

        // If showing throws, the exception is logged and the callback never fires, because the
        // dialog is never dismissed.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the list index of the given id, or 0 when the id is -1 or not found; with ids 1 and
     * 3 listed, id 3 gives 1.
     */
    private int indexOfPlayerId(int lastSelectedPlayerId) {
        if (lastSelectedPlayerId == -1) return 0;

        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).getId() == lastSelectedPlayerId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Called exactly once per shown dialog, when it is dismissed.
     */
    public interface PlayerCallback {
        void onPlayerSelected(PlayerItem playerItem);
    }
}

/*
 * Exercises the home screen's cards and drawer through the views a user would touch. Cards are
 * addressed by child index in the gl_main grid: 2 opens the channel-request dialog, whose name is
 * posted to the server, and 3 opens settings, either directly or behind a password dialog once the
 * lock preference is set. openCard and submit idle the main looper after each click, so toasts and
 * dialogs can be read at once, while replies from the server are awaited with waitFor. The drawer
 * test calls onNavigationItemSelected directly and checks what share, about, feedback and website
 * each start or show.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class HomeCardsTest extends AppTestBase {

    /** Clicks a card and returns the dialog it shows, with its own buttons bound. */
    private static AlertDialog openCard(MainActivity home, int index) {
        ((ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(index).performClick();
        // Runs the work posted by the click, so the dialog is showing before it is read as the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText(text);
        // Clicking the dialog's own positive button runs whatever handler the app set on it,
        // including its validation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the submit's toast appear before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The request completes asynchronously, so the test polls for the success toast and then
     * checks that the server recorded exactly that one name.
     */
    @Test
    public void channelRequestPostsTheName() {
        MainActivity home = openHome();
        submit(openCard(home, 2), "Film Four");
        waitFor(() -> "Request submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Film Four"), server.requestedChannels());
    }

    /**
     * A blank name of three spaces is refused with a toast while the dialog stays open, so the
     * same dialog is reused after the server is stopped to reach the failure toast.
     */
    @Test
    public void channelRequestNeedsANameAndReportsFailure() {
        MainActivity home = openHome();
        AlertDialog dialog = openCard(home, 2);
        submit(dialog, "   ");
        assertEquals("Please Enter Channel Name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        server.stop();
        submit(dialog, "Film Four");
        waitFor(() -> "Failed to submit request".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Built with a controller kept in hand, unlike openHome, so the activity can be paused and
     * stopped between the submit and the reply.
     */
    @Test
    public void channelRequestIsAnsweredAfterTheScreenIsLeft() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        waitFor(() -> home.findViewById(R.id.gl_main).getVisibility() == View.VISIBLE);
        AlertDialog dialog = openCard(home, 2);
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText("Film Four");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaves the screen before the reply can arrive; the reply must still raise the success
        // toast, and the dialog must end up closed.
        controller.pause().stop();
        waitFor(() -> "Request submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * With no lock set, card 3 starts SettingsActivity without any dialog, and its content
     * fragment offers the default-player and password preferences.
     */
    @Test
    public void settingsOpenAtOnceWhenNotLocked() {
        MainActivity home = openHome();
        ((ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(3).performClick();
        SettingsActivity settings = openStarted(home, SettingsActivity.class);
        // Runs the pending fragment transaction so findFragmentById finds the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.GeneralPreferenceFragment fragment = (SettingsActivity.GeneralPreferenceFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference(settings.getString(R.string.key_default_player)));
        assertNotNull(fragment.findPreference(settings.getString(R.string.key_category_password)));
    }

    /**
     * Each submit opens a fresh dialog through openCard. While no password is stored, "1234"
     * unlocks; once one is stored under key_category_password, "1234" is refused and the stored
     * text works.
     */
    @Test
    public void lockedSettingsAskForThePassword() {
        MainActivity home = openHome();
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putBoolean(home.getString(R.string.key_lock_settings), true).commit();
        submit(openCard(home, 3), "");
        assertEquals("no password entered", ShadowToast.getTextOfLatestToast());
        submit(openCard(home, 3), "4321");
        assertEquals("invalid password", ShadowToast.getTextOfLatestToast());
        // Confirms the refused attempts started nothing; since getNextStartedActivity removes what
        // it returns, the later checks see only the new start.
        assertNull(shadowOf(home).getNextStartedActivity());
        submit(openCard(home, 3), "1234");
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putString(home.getString(R.string.key_category_password), "secret").commit();
        submit(openCard(home, 3), "1234");
        assertEquals("invalid password", ShadowToast.getTextOfLatestToast());
        submit(openCard(home, 3), "secret");
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsShareShowAndOpenThenClose() {
        MainActivity home = openHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView nav = home.findViewById(R.id.nav_view);

        // Passing false opens the drawer without animation, so it is fully open before the first
        // item is chosen.
        drawer.openDrawer(Gravity.START, false);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        // Share starts a chooser; the send intent itself is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch live TV and movies with Smart Box", share.getStringExtra(Intent.EXTRA_TEXT));
        // openState is a bit set read by reflection; only the bit held in closing is checked,
        // showing that picking share began closing the drawer.
        int closing = 4;
        int openState = ReflectionHelpers.getField(nav.getLayoutParams(), "openState");
        assertEquals(closing, openState & closing);

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        // About shows a dialog whose content includes the webview_content view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.webview_content));

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_feedback));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming feedback ends here in this toast rather than in an email screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No app available for email", ShadowToast.getTextOfLatestToast());

        // Website starts an activity whose data is the site address.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_website));
        assertEquals("http://www.website.example", shadowOf(home).getNextStartedActivity().getDataString());
    }

}

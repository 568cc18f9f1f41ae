/*
 * Drives the Audio315391 screen under Robolectric and checks what it shows after row taps, mode
 * clicks, menu actions, recreation and full restarts. Each test builds the activity through
 * start(), or directly, and every click or menu helper calls host.settle() after acting, so
 * assertions see the screen once queued work has run. shown() folds the toolbar title, all list
 * titles, the track title, the times and the play, pause and seek state into one string, so a
 * whole screen is compared in a single assertion. Mode icons are judged by their colour against
 * the play button's, and stored modes are read straight from the screen's shared preferences.
 */
package com.teldatix.remixs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Jobs 1, 2, 4 and 9 through the real Audio315391 screen, with Host doing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The six titles rows() gives for the full list, in the format List.toString prints; after a
     * refresh the two Remix rows give way to a single one.
     */
    private static final String ROWS = "[Morning, Evening, Remote track, Live radio, Remix one, Remix two]";

    /**
     * Made fresh in setUp; its settle() runs after every action so the asserted screen reflects
     * finished work.
     */
    private Host host;
    /**
     * Set by start() or directly by a test; tearDown dereferences it, so each test must build an
     * activity before it ends.
     */
    private ActivityController<Audio315391> controller;

    @Before
    public void setUp() throws Exception {
        // Host.server() runs before the Host is made; tearDown calls it again after the activity
        // is gone.
        Host.server();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through pause, stop and destroy; a test that destroyed one activity
        // and started another leaves the newer one here.
        controller.pause().stop().destroy();
        Host.server();
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // settle then lets the list arrive before the caller asserts.
        controller = Robolectric.buildActivity(Audio315391.class).setup();
        host.settle();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Builds and binds a new holder for each adapter position instead of reading laid-out
     * children, so rows scrolled out of view are listed too; view type 0 is used for every
     * position.
     */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.track_item_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Toolbar title, rows, track title, times, play/pause shown, seek bar enabled. */
    private String shown() {
        // Example: an idle screen gives "Remixes [six titles] No track 0:00/0:00 play"; pause and
        // seek are missing because the pause button is hidden and the seek bar disabled.
        return ((Toolbar) view(R.id.toolbar)).getTitle() + " " + rows() + " " + text(R.id.track_title) + " "
                + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (view(R.id.play).getVisibility() == View.VISIBLE ? " play" : "")
                + (view(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "")
                + (view(R.id.seekbar).isEnabled() ? " seek" : "");
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        host.settle();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    /** A mode icon in the active colour (the play button's). */
    private boolean lit(int id) {
        // Both filters are cast to PorterDuffColorFilter, so a view without such a filter fails
        // the test with an exception instead of reading as unlit.
        return ((PorterDuffColorFilter) ((ImageView) view(id)).getColorFilter()).getColor()
                == ((PorterDuffColorFilter) ((ImageView) view(R.id.play)).getColorFilter()).getColor();
    }

    /** The repeat icon: " lit" in the active colour, " one" for the one-track icon. */
    private String repeatShown() {
        ImageView icon = (ImageView) view(R.id.indicator_repeat);
        // Compares the resource Robolectric's shadow records the drawable was created from with
        // the one-track icon.
        return (lit(R.id.indicator_repeat) ? " lit" : "")
                + (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp ? " one" : "");
    }

    private String pref(String key) {
        // Mode 0 is the private mode; null means the screen never stored that key.
        return controller.get().getSharedPreferences("com.teldatix.remixs.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void opensIdleAndKeepsItsStateWhenTurned() {
        start();
        assertEquals("Remixes " + ROWS + " No track 0:00/0:00 play", shown());
        ViewGroup ads = (ViewGroup) view(R.id.contentAdLayout);
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());

        ((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(1).performClick();
        click(R.id.indicator_shuffle);
        // Evening shows a 0:30 length, pause is visible because playback started, and the seek bar
        // is enabled with a track loaded.
        assertEquals("Remixes " + ROWS + " Evening 0:00/0:30 pause seek", shown());
        // recreate() mimics a configuration change; the same string and a lit shuffle icon
        // afterwards show track, times, play state and shuffle all survive it.
        controller.recreate();
        host.settle();
        assertEquals("Remixes " + ROWS + " Evening 0:00/0:30 pause seek", shown());
        assertTrue(lit(R.id.indicator_shuffle));
    }

    @Test
    public void listComesFromTheManagerAndRefreshExpandsAgain() throws Exception {
        // Kinds seen: a screen another test left open may repeat some.
        Set<String> got = new TreeSet<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts everything up to "broadcast." so only names such as PLAYLIST_LOADED remain;
                // the TreeSet sorts them and drops repeats, keeping the asserted string stable.
                got.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_" + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application before start(), so broadcasts sent during the very first
        // load are caught.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        try {
            start();
            // The first start finds no saved list, expands it and saves it; the JSON file in the
            // files directory confirms the save.
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED]", got.toString());
            assertTrue(new File(host.app.getFilesDir(), "Audio315391_playlist.json").isFile());
            controller.pause().stop().destroy();
            host.settle();

            // A later start loads the saved list: nothing is fetched.
            Host.stopServer();
            // Cleared so only this start's broadcasts are checked.
            got.clear();
            start();
            assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", got.toString());
            assertEquals(ROWS, rows().toString());

            MenuItem refresh = menu().findItem(R.id.refresh);
            // The refresh item's action view is expanded while the refresh runs and collapsed only
            // once the settle lets it finish.
            menu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            host.settle();
            assertFalse(refresh.isActionViewExpanded());
            assertTrue(got.contains("PLAYLIST_EXPANDED"));
            // After refreshing, "Remix one" and "Remix two" are replaced by one "Remix playlist"
            // row.
            assertEquals("[Morning, Evening, Remote track, Live radio, Remix playlist]", rows().toString());
        } finally {
            // In finally so a failing assertion does not leave the receiver catching broadcasts
            // from later tests.
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertTrue(lit(R.id.indicator_shuffle));
        // Each repeat click moves one step: off to ONE_TRACK (lit, one-track icon), then
        // ALL_TRACKS (lit, other icon), then back to OFF, where repeatShown adds nothing.
        for (String step : new String[] {"Repeating the current track ONE_TRACK lit one",
                "Repeating all tracks ALL_TRACKS lit", "Repeat is off OFF"}) {
            click(R.id.indicator_repeat);
            assertEquals(step, ShadowToast.getTextOfLatestToast() + " " + pref("REPEAT_MODE") + repeatShown());
        }
        // Reset so the count below covers only the two menu choices: picking modes from the menu
        // shows no toast, unlike the indicator clicks.
        ShadowToast.reset();
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertFalse(lit(R.id.indicator_shuffle));
        assertEquals(" lit one", repeatShown());

        // Destroyed and started again, the screen must read both modes back from preferences,
        // including the checked menu item.
        controller.pause().stop().destroy();
        start();
        assertFalse(lit(R.id.indicator_shuffle));
        assertEquals(" lit one", repeatShown());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        // No list from the manager yet: no current track.
        controller = Robolectric.buildActivity(Audio315391.class).setup();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        RecyclerView list = (RecyclerView) view(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // The assertions imply prev makes the last row, position 5, current while it is not fully
        // visible; going to the current track then scrolls until that row is the last fully
        // visible one.
        click(R.id.prev);
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 5);
        menu(R.id.goto_current_track);
        assertEquals(5, layout.findLastCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

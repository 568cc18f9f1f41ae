/*
 * Launches Audio315391 as one Robolectric test and prints a text picture of the screen after the
 * launch and after each step of a script, so the app can be driven by hand from the command line.
 * The "actions" property is split on ';' and each step into at most three words; run() maps the
 * first word to a click, menu action, dialog button, shadow setting or time advance and then
 * settles through Host. print() renders the toolbar title, every row, the player line and the
 * modes, then any new toast, dialog, started activity or default sound. Toasts are reset and the
 * last dialog text remembered, so each of them is printed only once.
 */
package com.teldatix.remixs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The start: launches the launcher activity Audio315391 under Robolectric with the stub media
 * server running, does the host's part (see {@link Host}), and prints what the screen shows after
 * each step of the optional script in the system property "actions" (steps separated by ';'):
 * tap N | play | pause | prev | next | shuffle | repeat | seek MS | menu ID | context N ENTRY |
 * dialog ok|cancel | wait SECONDS | rotate | restart | allow-settings | deny-settings | grant-storage | back |
 * server-stop.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private Host host;
    private ActivityController<Audio315391> controller;
    /**
     * Text of the dialog printed last, or null; print() prints a dialog only when its text
     * differs, so one left open across steps is not repeated.
     */
    private String shownDialog;

    @Test
    public void start() throws Exception {
        Host.server();
        host = new Host();
        controller = Robolectric.buildActivity(Audio315391.class).setup();
        host.settle();
        print("start");
        // An absent or empty property splits into one blank step, which isBlank skips, so only the
        // start is printed.
        String actions = System.getProperty("actions", "");
        for (String step : actions.split(";")) {
            if (!step.isBlank()) {
                // The limit of 3 keeps an entry with spaces whole: "context 0 Track info" gives
                // [context, 0, Track info].
                run(step.trim().split("\\s+", 3));
                print(step.trim());
            }
        }
    }

    private Audio315391 screen() {
        return controller.get();
    }

    private void run(String[] step) throws Exception {
        // A missing argument, such as "tap" alone, throws ArrayIndexOutOfBoundsException; an
        // unknown word throws IllegalArgumentException.
        switch (step[0]) {
            // tap clicks the laid-out row scrolled into view, so the list's own click handling
            // runs, unlike the detached views row() builds.
            case "tap": shownRow(Integer.parseInt(step[1])).performClick(); break;
            case "play": click(R.id.play); break;
            case "pause": click(R.id.pause); break;
            case "prev": click(R.id.prev); break;
            case "next": click(R.id.next); break;
            case "shuffle": click(R.id.indicator_shuffle); break;
            case "repeat": click(R.id.indicator_repeat); break;
            case "seek":
                SeekBar bar = screen().findViewById(R.id.seekbar);
                // Calls the seek bar's listener directly with fromUser true, as a drag would,
                // without setting the bar's own progress.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(step[1]), true);
                break;
            // The word is a resource id name such as goto_current_track, looked up in the app's
            // package; an unknown name resolves to 0.
            case "menu": menu(screen().getResources().getIdentifier(step[1], "id", screen().getPackageName())); break;
            case "context": context(Integer.parseInt(step[1]), step[2]); break;
            case "dialog":
                // "ok" presses the latest dialog's positive button (button1); any other word
                // presses the negative one (button2).
                ShadowDialog.getLatestDialog().findViewById(
                        step[1].equals("ok") ? android.R.id.button1 : android.R.id.button2).performClick();
                break;
            // Moves time on through host.advance by whole seconds, e.g. "wait 30".
            case "wait": host.advance(Duration.ofSeconds(Long.parseLong(step[1]))); break;
            case "rotate": controller.recreate(); break;
            // Goes through pause, stop, restart, start and resume on the same activity, while
            // rotate builds a new one.
            case "restart": controller.pause().stop().restart().start().resume(); break;
            case "allow-settings": case "deny-settings":
                // Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ALLOWED for
                // allow-settings, MODE_ERRORED for deny-settings.
                shadowOf(screen().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                        android.os.Process.myUid(), screen().getPackageName(),
                        step[0].equals("allow-settings") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                break;
            case "grant-storage":
                // Grants the permission, then answers the pending request started for result with
                // RESULT_OK and a granted entry under the permission-results extra; with no such
                // request, reading .intent throws NullPointerException.
                shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Intent request = shadowOf(screen()).getNextStartedActivityForResult().intent;
                shadowOf(screen()).receiveResult(request, Activity.RESULT_OK, new Intent(request).putExtra(
                        "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED}));
                break;
            case "back":
                // Answers the next activity started for result with RESULT_OK and no data, as if
                // the user came back from it.
                Intent asked = shadowOf(screen()).getNextStartedActivityForResult().intent;
                shadowOf(screen()).receiveResult(asked, Activity.RESULT_OK, null);
                break;
            case "server-stop": Host.stopServer(); break;
            default: throw new IllegalArgumentException("unknown step " + step[0]);
        }
        // One settle per step, so print() sees the step's finished result.
        host.settle();
    }

    private void click(int id) {
        // Does not settle itself; run() settles once after the step.
        screen().findViewById(id).performClick();
    }

    /**
     * Binds a new holder using the position's own view type, so print() can render rows that are
     * off screen; the view is never attached to the list.
     */
    private View row(int position) {
        RecyclerView list = screen().findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Looks in the top-level menu first and then in each submenu; an item found only in a submenu
     * is performed there, otherwise the top-level menu performs the id.
     */
    private void menu(int id) {
        Menu menu = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        // The loop condition stops it at once when the top level already holds the item.
        for (int i = 0; item == null && i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu() && menu.getItem(i).getSubMenu().findItem(id) != null) {
                menu.getItem(i).getSubMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        menu.performIdentifierAction(id, 0);
    }

    /** The row as the list shows it, scrolled into view. */
    private View shownRow(int position) {
        RecyclerView list = screen().findViewById(R.id.recycler);
        // findViewByPosition only returns laid-out children, so the list is scrolled and settled
        // first; a position that still is not laid out gives null and the tap fails.
        list.scrollToPosition(position);
        host.settle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void context(int position, String entry) {
        // Prints every entry the row's context menu offered and notes when the requested entry was
        // not among them.
        List<String> offered = host.contextMenu(screen(), position, entry);
        System.out.print("\nContext menu of row " + position + ": | " + String.join(" | ", offered) + " |"
                + (offered.contains(entry) ? "" : " (no entry " + entry + ")"));
    }

    private void print(String step) {
        Audio315391 a = screen();
        StringBuilder out = new StringBuilder("\n> " + step + "\n");
        out.append("== ").append(((Toolbar) a.findViewById(R.id.toolbar)).getTitle()).append(" ==\n");
        RecyclerView list = a.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A row line starts with " > " when the bound row has a background and with three
            // spaces otherwise, then shows index, title and description.
            View row = row(i);
            TextView title = row.findViewById(R.id.track_item_title);
            out.append(row.getBackground() != null ? " > " : "   ").append(i).append(". ").append(title.getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.track_item_description)).getText()).append('\n');
        }
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The button word is play when the play button is visible and pause otherwise; an enabled
        // seek bar prints progress over max.
        out.append("Track: ").append(((TextView) a.findViewById(R.id.track_title)).getText())
                .append("   ").append(((TextView) a.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) a.findViewById(R.id.time_total)).getText())
                .append("   [").append(a.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append("]   seek bar ").append(bar.isEnabled() ? bar.getProgress() + "/" + bar.getMax() : "disabled")
                .append('\n');
        // Repeat prints "off" when its icon is unlit, otherwise which of the two icons it carries.
        out.append("Shuffle: ").append(lit(R.id.indicator_shuffle) ? "on" : "off")
                .append("   Repeat: ").append(lit(R.id.indicator_repeat) ? repeatShown() : "off").append('\n');
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            // Reset after printing so a later step shows only a toast it raised itself.
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts; a dismissed one gives null, which also clears shownDialog
        // so the same text reopened is printed again.
        String text = dialog != null && dialog.isShowing() ? dialogText(dialog.getWindow().getDecorView()) : null;
        if (text != null && !text.equals(shownDialog)) {
            out.append("Dialog:").append(text).append('\n');
        }
        shownDialog = text;
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once, with its action and EXTRA_TEXT or, lacking that, its data URI.
        Intent started = shadowOf(a).getNextStartedActivity();
        if (started != null) {
            out.append("Started: ").append(started.getAction()).append(' ')
                    .append(started.getStringExtra(Intent.EXTRA_TEXT) != null ? started.getStringExtra(Intent.EXTRA_TEXT) : started.getData())
                    .append('\n');
        }
        // Prints the default sound of each ringtone type that has one, so a step that sets a sound
        // shows its effect.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(a, type);
            if (sound != null) {
                out.append("Default sound of type ").append(type).append(": ").append(sound).append('\n');
            }
        }
        System.out.print(out);
    }

    private String dialogText(View view) {
        // A hidden view gives nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each non-empty text starts on a new line indented two spaces, and its own line
            // breaks are indented the same way.
            return text.length() > 0 ? "\n  " + text.toString().replace("\n", "\n  ") : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited depth first, in child order, so texts come out in layout
                // order.
                text.append(dialogText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Whether a mode icon shows the active colour, the one the play button shows. */
    private boolean lit(int id) {
        ImageView icon = screen().findViewById(id);
        ImageView play = screen().findViewById(R.id.play);
        // Both filters are cast to PorterDuffColorFilter; a view without one fails with an
        // exception instead of reading as unlit.
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor()
                == ((PorterDuffColorFilter) play.getColorFilter()).getColor();
    }

    private String repeatShown() {
        ImageView icon = screen().findViewById(R.id.indicator_repeat);
        // Called only for a lit repeat icon, so any drawable but the one-track icon reads as "all
        // tracks".
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp
                ? "one track" : "all tracks";
    }
}

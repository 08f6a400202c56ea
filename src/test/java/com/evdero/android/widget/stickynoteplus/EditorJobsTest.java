/*
 * Drives the note editor under Robolectric as a widget tap would open it, then checks what it
 * shows, saves, shares, broadcasts and starts. Each test begins with setUp, which drops cached
 * singletons and stores widget 7's text, size and colour in the editor's preferences file. open
 * builds the launch intent from a widget ID and a host category. After an action, history waits
 * for the repository's background work and then lists every stored history text, and updates
 * filters the broadcasts sent so far. WidgetJobsTest supplies the placement, list factory and
 * background-colour helpers.
 */
package com.evdero.android.widget.stickynoteplus;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdero.android.widget.stickynoteplus.WidgetJobsTest.background;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evdero.android.widget.stickynoteplus.ResourceIds.Ids;
import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;
import com.evdero.android.widget.stickynoteplus.settings.SettingsFragment;
import com.evdero.stickynotecommon.HistoryJobTest;
import com.evdero.stickynotecommon.StickyNoteDatabase;
import com.evdero.stickynotecommon.StickyNoteHistory;
import com.evdero.stickynotecommon.StickyNoteHistoryDao;
import com.evdero.stickynotecommon.history.StickyNoteHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 3 to 7, 11 and 12: the editor that a widget tap opens. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the editor reads and writes: the widget ID is the key for the
     * text, and the ID plus a suffix is the key for size and colour.
     */
    private final SharedPreferences notes =
            context.getSharedPreferences("StickyNoteEditorActivity", Context.MODE_PRIVATE);
    /**
     * getTextSize returns pixels, so each expected size is a stored size multiplied by this
     * factor; a stored 20 is expected as 20 * density.
     */
    private final float density = context.getResources().getDisplayMetrics().density;

    @Before
    public void setUp() {
        // Must run before any database or view-model use, so that both bind to this test's
        // application.
        HistoryJobTest.freshProcess();
        // The picker positions asserted later follow from these values: 20 sits at index 3 of the
        // size list, and this colour is the one at index 2 of the colour list.
        notes.edit().putString("7", "buy milk").putFloat("7_TextSize", 20f)
                .putInt("7_BackgroundColor", 0xFFB3E5FC).apply();
    }

    /** Opens the editor as a tap on the widget opens it. */
    private static ActivityController<StickyNoteEditorActivity> open(int id, int category) {
        Bundle options = new Bundle();
        // The platform uses category 1 for the home screen and 2 for the keyguard; the tests show
        // that the editor's lock-screen flag and its set-as-default box depend on it.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, category);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickyNoteEditorActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        // setup runs create, start and resume, so the returned editor already shows its note.
        return Robolectric.buildActivity(StickyNoteEditorActivity.class, intent).setup();
    }

    private static EditText editor(StickyNoteEditorActivity activity) {
        return activity.findViewById(Ids.stickynote_editor_layout);
    }

    private List<String> history() throws Exception {
        HistoryJobTest.allNotes(context); // queued behind the editor's background tasks
        StickyNoteHistoryDao dao = StickyNoteDatabase.Companion.getDatabase(context).stickyNoteHistoryDao();
        // With an empty exclusion list every stored text comes back, newest first.
        return HistoryJobTest.onDb(() -> dao.getTextsNotIn(Collections.emptyList()));
    }

    private List<Intent> updates() {
        // This counts every update broadcast sent so far, including place's own, so tests compare
        // counts before and after an action.
        return shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void editorShowsTheNoteAndLeavingItSavesTheText() throws Exception {
        View widget = WidgetJobsTest.place(context, 7, new Bundle());
        // Taken after placing, so the placement's own update is left out.
        int before = updates().size();
        ActivityController<StickyNoteEditorActivity> controller = open(7, 1);
        EditText editor = editor(controller.get());
        assertEquals("buy milk", editor.getText().toString());
        assertEquals(20 * density, editor.getTextSize(), 0.01);
        assertEquals(0xFFB3E5FC, background(editor));

        editor.setText("buy bread");
        // Pausing is the save point; once the looper is drained, the text, one history row and
        // updates for widget 7 alone must all exist.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("buy bread", notes.getString("7", null));
        assertEquals(Collections.singletonList("buy bread"), history());
        List<Intent> sent = updates().subList(before, updates().size());
        assertFalse(sent.isEmpty());
        for (Intent update : sent) {
            assertArrayEquals(new int[]{7}, update.getIntArrayExtra(EXTRA_APPWIDGET_IDS));
        }
        // A rebuilt list factory proves that the widget's item now reads the saved text.
        TextView item = WidgetJobsTest.item(WidgetJobsTest.factoryOf(widget), widget);
        assertEquals("buy bread", item.getText().toString());

        int after = updates().size();
        // A second editor paused with no edit must send no update and add no history row.
        open(7, 1).pause(); // left unchanged
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(after, updates().size());
        assertEquals(Collections.singletonList("buy bread"), history());
    }

    @Test
    public void shareSendsTheEditorsText() {
        StickyNoteEditorActivity activity = open(7, 1).get();
        editor(activity).setText("not saved yet");
        // Share must read the editor's live text, because this text was never saved.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("not saved yet", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static SettingsFragment settings(StickyNoteEditorActivity activity) {
        // The menu click commits a fragment transaction, and idling runs it so the tag lookup
        // finds the dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("StickyNoteFragmentTag");
    }

    @Test
    public void settingsPickersChangeTheSampleEditorAndWidget() {
        View widget = WidgetJobsTest.place(context, 7, new Bundle());
        StickyNoteEditorActivity activity = open(7, 1).get();
        SettingsFragment fragment = settings(activity);
        assertTrue(fragment.getDialog().isShowing());
        View dialog = fragment.getView();
        NumberPicker sizes = dialog.findViewById(R.id.text_size_picker);
        NumberPicker colours = dialog.findViewById(R.id.background_color_picker);
        assertEquals(Arrays.asList("12", "14", "16", "20", "24", "32"), Arrays.asList(sizes.getDisplayedValues()));
        assertArrayEquals(context.getResources().getStringArray(R.array.background_color_displayed_values),
                colours.getDisplayedValues());
        // These starting positions mirror widget 7's stored size 20 and its stored colour.
        assertEquals(3, sizes.getValue());
        assertEquals(2, colours.getValue());

        // The listener is called directly with old and new indexes instead of scrolling the
        // picker; index 4 is 24.
        fragment.onValueChange(sizes, 3, 4);
        fragment.onValueChange(colours, 2, 3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView sample = dialog.findViewById(R.id.sample_widget_text_view);
        assertEquals(24 * density, sample.getTextSize(), 0.01);
        assertEquals(24 * density, editor(activity).getTextSize(), 0.01);
        assertEquals(24f, notes.getFloat("7_TextSize", 0), 0);
        assertEquals(0xFFC8E6C9, background(sample));
        assertEquals(0xFFC8E6C9, background(editor(activity)));
        assertEquals(0xFFC8E6C9, notes.getInt("7_BackgroundColor", 0));
        // The view is fetched again because the update replaced the views that place returned.
        View updated = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(7);
        assertEquals(0xFFC8E6C9, background(updated.findViewById(R.id.scrollable_widget_layout)));
    }

    @Test
    public void setAsDefaultGivesNewWidgetsThePickedSizeAndColour() {
        WidgetJobsTest.place(context, 7, new Bundle());
        StickyNoteEditorActivity activity = open(7, 1).get();
        SettingsFragment fragment = settings(activity);
        View dialog = fragment.getView();
        // Index 5 is size 32, and colour index 1 is the colour that the new widget is expected to
        // show.
        fragment.onValueChange(dialog.findViewById(R.id.text_size_picker), 3, 5);
        fragment.onValueChange(dialog.findViewById(R.id.background_color_picker), 2, 1);
        ((CheckBox) dialog.findViewById(R.id.set_as_default_check_box)).setChecked(true);
        // Widget 1 stores its own settings first, which shows that stored values win over the
        // defaults.
        notes.edit().putString("1", "mine").putFloat("1_TextSize", 12f).putInt("1_BackgroundColor", 0xFFFFFFFF).apply();
        // With the box checked, dismissing the dialog is what saves the defaults.
        fragment.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Widget 8 has nothing stored, so it takes the new defaults.
        View fresh = WidgetJobsTest.place(context, 8, new Bundle());
        assertEquals(0xFFF8BBD0, background(fresh.findViewById(R.id.scrollable_widget_layout)));
        assertEquals(32 * density, editor(open(8, 1).get()).getTextSize(), 0.01);
        View own = WidgetJobsTest.place(context, 1, new Bundle());
        assertEquals(0xFFFFFFFF, background(own.findViewById(R.id.scrollable_widget_layout)));
        assertEquals(12f * density, WidgetJobsTest.item(WidgetJobsTest.factoryOf(own), own).getTextSize(), 0.01);

        // With category 2 the box is hidden, while the home-screen dialog above keeps it visible.
        View keyguardBox = settings(open(7, 2).get()).getView().findViewById(R.id.set_as_default_check_box);
        assertEquals(View.GONE, keyguardBox.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.set_as_default_check_box).getVisibility());
    }

    private static void doubleTap(View view) {
        // Sends two down/up pairs at one point: i / 2 chooses the pair, so the downs fall at t and
        // t + 100 ms, and i % 2 puts each up 50 ms after its down.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            long down = t + (i / 2) * 100;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + (i % 2) * 50, actions[i], 10, 10, 0));
        }
        // Advancing 500 ms lets pending tap timeouts fire before the next gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void fiveDoubleTapsOpenTheHistory() throws Exception {
        ActivityController<StickyNoteEditorActivity> controller = open(7, 1);
        StickyNoteEditorActivity activity = controller.get();
        EditText editor = editor(activity);
        editor.setText("tapped note");
        doubleTap(editor);
        doubleTap(editor);
        // The second double tap of a streak shows the first countdown toast.
        assertEquals("3", ShadowToast.getTextOfLatestToast());
        // This gap lets the streak lapse, so the next double tap starts a new count and shows no
        // toast, which leaves the toast total at one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        doubleTap(editor);
        assertEquals(1, ShadowToast.shownToastCount());
        // Double taps two to four of the new streak count down from 3 to 1.
        for (String left : new String[]{"3", "2", "1"}) {
            doubleTap(editor);
            assertEquals(left, ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The fifth double tap in a row starts the history screen and finishes the editor.
        doubleTap(editor);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickyNoteHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Leaving for history still saves the typed text on pause.
        controller.pause();
        assertEquals("tapped note", notes.getString("7", null));
    }

    @Test
    public void everyPauseDropsHistoryADayOld() throws Exception {
        // stale lies a minute before this bound and fresh a minute after it.
        long dayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        StickyNoteHistoryDao dao = StickyNoteDatabase.Companion.getDatabase(context).stickyNoteHistoryDao();
        HistoryJobTest.onDb(() -> {
            dao.insert(new StickyNoteHistory("stale", dayAgo - 60000));
            dao.insert(new StickyNoteHistory("fresh", dayAgo + 60000));
            return null;
        });
        // Widget 7's text is unchanged, so this pause adds no row of its own, and only the cleanup
        // shows in the result.
        open(7, 1).pause();
        assertEquals(Collections.singletonList("fresh"), history());
    }

    @Test
    public void keyguardWidgetsEditorShowsOverTheLockScreen() {
        int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // FLAG_SHOW_WHEN_LOCKED is set only when the host category is 2.
        assertEquals(flag, open(7, 2).get().getWindow().getAttributes().flags & flag);
        assertEquals(0, open(7, 1).get().getWindow().getAttributes().flags & flag);
    }
}

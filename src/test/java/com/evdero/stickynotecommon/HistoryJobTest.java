/*
 * Tests the history screen and the DAO rules behind it, and holds the shared helpers that the
 * widget and editor tests use to wait on background work. freshProcess clears cached singletons so
 * that each test's database binds to that test's application. idleUntil, await and allNotes pump
 * the main looper while real background threads deliver LiveData, and onDb runs DAO calls off the
 * main thread. insert writes rows with chosen timestamps so that order and age rules can be
 * checked.
 */
package com.evdero.stickynotecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evdero.stickynotecommon.history.StickyNoteHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Job 8, the history screen, and the history rules that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Opened in setUp after the reset, so it belongs to this test's database.
     */
    private StickyNoteHistoryDao dao;

    /** Robolectric gives each test a new app; singletons that hold the last one are dropped. */
    public static void freshProcess() {
        // Reflection clears the static fields that hold the previous test's database and
        // view-model factory; without this, later tests would reuse objects bound to an
        // application that is gone.
        ReflectionHelpers.setStaticField(StickyNoteDatabase.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    @Before
    public void setUp() {
        freshProcess();
        dao = StickyNoteDatabase.Companion.getDatabase(context).stickyNoteHistoryDao();
    }

    /** Runs the main looper until a background task has delivered what the test waits for. */
    public static void idleUntil(BooleanSupplier done) {
        // Runs at most 500 rounds of about 10 ms each, roughly five seconds, and returns either
        // way; the caller's next assertion decides.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10); // the task runs on a real thread
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T> T await(LiveData<T> data) {
        // Null means not loaded yet, so this waits for the first non-null value and returns it.
        idleUntil(() -> data.getValue() != null);
        return data.getValue();
    }

    public static List<String> allNotes(Context context) {
        // A new query from a fresh repository queues behind earlier repository work, which callers
        // use as a barrier.
        return await(new StickyNoteRepository(context).getAllNotes());
    }

    /** Room refuses the main thread, as on a phone. */
    public static <T> T onDb(Callable<T> call) throws Exception {
        // get blocks the test thread until the call ends and wraps any failure in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private void insert(String text, long timestamp) throws Exception {
        onDb(() -> { dao.insert(new StickyNoteHistory(text, timestamp)); return null; });
    }

    private static MenuItem copy(StickyNoteHistoryActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The copy action lives in the toolbar's menu, so its enabled state is read there.
        return toolbar.getMenu().findItem(R.id.action_copy);
    }

    private static String copied(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void historyShowsCurrentThenPastNotesAndCopiesTheOneInView() throws Exception {
        // Two current notes are stored, and "note one" is also inserted into history below.
        context.getSharedPreferences("StickyNoteEditorActivity", Context.MODE_PRIVATE).edit()
                .putString("1", "note one").putString("2", "note two").apply();
        long now = System.currentTimeMillis();
        // The timestamps fix the order of past notes, newest first.
        insert("older", now - 3000);
        insert("note one", now - 2000);
        insert("newer", now - 1000);

        StickyNoteHistoryActivity activity =
                Robolectric.buildActivity(StickyNoteHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.sticky_note_recycler_view);
        idleUntil(() -> list.getAdapter() != null);
        // Four rows remain: the two current notes plus "older" and "newer"; the history copy of
        // "note one" is left out.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each row fills the list, so scrolling to i leaves exactly one child, and copy acts
            // on that row.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getChildCount());
            shown[i] = ((TextView) list.getChildAt(0)).getText().toString();
            assertTrue(copy(activity).isEnabled());
            shadowOf(activity).clickMenuItem(R.id.action_copy);
            assertEquals(shown[i], copied(context));
            assertEquals(context.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        }
        // Current notes come first, in either order, followed by history newest first.
        assertEquals(new HashSet<>(Arrays.asList("note one", "note two")),
                new HashSet<>(Arrays.asList(shown[0], shown[1])));
        assertEquals("newer", shown[2]);
        assertEquals("older", shown[3]);
    }

    @Test
    public void copyIsDisabledWithNothingStored() {
        PausedExecutorService background = new PausedExecutorService();
        // A paused executor holds the history load back, so the menu can be checked before any
        // data arrives.
        ShadowPausedAsyncTask.overrideExecutor(background);
        StickyNoteHistoryActivity activity =
                Robolectric.buildActivity(StickyNoteHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy(activity).isEnabled()); // the menu comes before the history loads
        // Releases the held load, which finds nothing; the list is empty and copy stays disabled.
        background.runAll();
        RecyclerView list = activity.findViewById(R.id.sticky_note_recycler_view);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(copy(activity).isEnabled());
    }

    @Test
    public void savingAKnownTextMovesItToTheFront() throws Exception {
        insert("a", 100);
        insert("b", 200);
        assertEquals(Arrays.asList("b", "a"), onDb(() -> dao.getTextsNotIn(Collections.emptyList())));
        // Saving a text already in history for widget 9 moves it to the front instead of adding a
        // second row.
        new StickyNoteRepository(context).saveNote(9, "a");
        allNotes(context); // queued behind the background insert
        assertEquals(Arrays.asList("a", "b"), onDb(() -> dao.getTextsNotIn(Collections.emptyList())));
    }

    @Test
    public void deleteOlderThanRemovesRowsAtOrBeforeItsBound() throws Exception {
        insert("first", 100);
        insert("second", 200);
        insert("third", 300);
        // The bound is inclusive: the rows at 100 and 200 are removed, two is returned, and 300
        // stays.
        assertEquals(2, (int) onDb(() -> dao.deleteOlderThan(200)));
        assertEquals(Collections.singletonList("third"), onDb(() -> dao.getTextsNotIn(Collections.emptyList())));
    }

    @Test
    public void getTextsNotInLeavesOutEachListedText() throws Exception {
        insert("a", 100);
        insert("b", 200);
        insert("c", 300);
        // Each listed text is excluded, so only b remains.
        assertEquals(Collections.singletonList("b"), onDb(() -> dao.getTextsNotIn(Arrays.asList("a", "c"))));
    }
}

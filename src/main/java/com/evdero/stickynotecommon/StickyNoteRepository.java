/*
 * Stores each widget's current note text in shared preferences, keyed by widget id, and records
 * every saved text in the history table. Work that touches the database runs as AsyncTasks off the
 * calling thread, while getNote reads preferences directly. getAllNotes merges both sources:
 * current notes first, then older history texts not already shown, newest first. Subclasses can
 * react to saves by overriding onNoteChanged.
 */
package com.evdero.stickynotecommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Keeps the sticky notes in shared preferences and a history of their texts in the database.
 */
public class StickyNoteRepository {

    private final Context context;
    private final StickyNoteHistoryDao dao;
    private final SharedPreferences preferences;

    public StickyNoteRepository(Context context) {
        this.context = context;
        // All repositories share one database instance; only the first context ever passed in
        // builds it.
        dao = StickyNoteDatabase.Companion.getDatabase(this.context).stickyNoteHistoryDao();
        // LoadNotesTask treats every String entry in this preferences file as a note, so any other
        // string stored here would be listed as a note too.
        preferences = this.context.getSharedPreferences("StickyNoteEditorActivity", Context.MODE_PRIVATE);
    }

    protected final Context getContext() {
        return context;
    }

    protected final SharedPreferences getPreferences() {
        return preferences;
    }

    public final void saveNote(int appWidgetId, String text) {
        // apply writes in the background, so the new text is visible in memory at once but may
        // reach disk later. The history insert and the onNoteChanged hook follow without waiting
        // for that write.
        preferences.edit().putString(Companion.getPreferenceKey(appWidgetId), text).apply();
        insertHistory(text);
        onNoteChanged(appWidgetId);
    }

    public final void insertHistory(String text) {
        new InsertNoteTask(dao).execute(new StickyNoteHistory(text));
    }

    public final LiveData<List<String>> getAllNotes() {
        // The list arrives later through postValue from the background task, and observers see
        // nothing until then.
        MutableLiveData<List<String>> liveData = new MutableLiveData<>();
        new LoadNotesTask(preferences, dao, liveData).execute();
        return liveData;
    }

    public final void deleteOldHistory() {
        // Deletes history rows at or before now minus 86,400,000 ms. For example, a run at time
        // 90,000,000 removes entries stamped up to 3,600,000.
        new DeleteOldNotesTask(dao).execute(oneDayMillis);
    }

    /**
     * Override function that will be called upon after a note is saved
     */
    protected void onNoteChanged(int appWidgetId) { }

    public final LiveData<String> getNote(int appWidgetId) {
        MutableLiveData<String> liveData = new MutableLiveData<>();
        // Widgets with no saved text get the default string from resources.
        String defaultMessage = context.getString(R.string.note_default_message);
        // setValue delivers the value at once, and LiveData allows that only on the main thread.
        liveData.setValue(preferences.getString(Companion.getPreferenceKey(appWidgetId), defaultMessage));
        return liveData;
    }

    /**
     * Task for inserting a note into the StickyNoteHistoryDao
     */
    public static final class InsertNoteTask extends AsyncTask<StickyNoteHistory, Unit, Unit> {
        private final StickyNoteHistoryDao stickyNoteHistoryDao;

        public InsertNoteTask(StickyNoteHistoryDao stickyNoteHistoryDao) {
            this.stickyNoteHistoryDao = stickyNoteHistoryDao;
        }

        @Override
        protected Unit doInBackground(StickyNoteHistory... params) {
            // Only the first argument is inserted; any extra entries passed to execute are
            // ignored.
            stickyNoteHistoryDao.insert(params[0]);
            return Unit.INSTANCE;
        }
    }

    /**
     * Task for loading all sticky notes and providing them through a MutableLiveData<List<String>> object
     */
    public static final class LoadNotesTask extends AsyncTask<Unit, Unit, Unit> {
        private final SharedPreferences sharedPreferences;
        private final StickyNoteHistoryDao dao;
        private final MutableLiveData<List<String>> liveData;

        public LoadNotesTask(SharedPreferences sharedPreferences,
                             StickyNoteHistoryDao dao,
                             MutableLiveData<List<String>> liveData) {
            this.sharedPreferences = sharedPreferences;
            this.dao = dao;
            this.liveData = liveData;
        }

        @Override
        protected Unit doInBackground(Unit... params) {
            ArrayList<String> result = new ArrayList<>();
            Collection<String> strings = new ArrayList<>();
            // Collects every String value in the preferences file whatever its key, and skips
            // entries of other types.
            for (Object value : sharedPreferences.getAll().values()) {
                if (value instanceof String) {
                    strings.add((String) value);
                }
            }
            List<String> values = (List<String>) strings;
            result.addAll(values);
            // History texts that match a current note are left out, so each current text comes
            // only from preferences. Two widgets with the same text still give two entries.
            result.addAll(dao.getTextsNotIn(values));
            // postValue hands the list over to the main thread, because this method runs on a
            // background thread.
            liveData.postValue(result);
            return Unit.INSTANCE;
        }
    }

    /**
     * Task for deleting old sticky notes on the database
     */
    public static final class DeleteOldNotesTask extends AsyncTask<Long, Unit, Unit> {
        private final StickyNoteHistoryDao stickyNoteHistoryDao;

        public DeleteOldNotesTask(StickyNoteHistoryDao stickyNoteHistoryDao) {
            this.stickyNoteHistoryDao = stickyNoteHistoryDao;
        }

        @Override
        protected Unit doInBackground(Long... params) {
            // params[0] is an age in milliseconds, which is subtracted from the current time to
            // get the cutoff.
            stickyNoteHistoryDao.deleteOlderThan(System.currentTimeMillis() - params[0].longValue());
            return Unit.INSTANCE;
        }
    }

    public static final Companion Companion = new Companion();

    private static final long oneDayMillis = TimeUnit.DAYS.toMillis(1L);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Converts the App Widget appWidgetId to a string for use as a preference key
         */
        public final String getPreferenceKey(int appWidgetId) {
            // For example, widget id 7 becomes the key "7". saveNote and getNote both build keys
            // here, so they address the same entry.
            return Integer.toString(appWidgetId);
        }
    }
}

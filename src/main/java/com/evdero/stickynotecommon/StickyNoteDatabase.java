package com.evdero.stickynotecommon;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Single Room database holding the sticky note history table.
 */
public abstract class StickyNoteDatabase extends RoomDatabase {
    private static StickyNoteDatabase INSTANCE;
    public static final Companion Companion = new Companion();

    public abstract StickyNoteHistoryDao stickyNoteHistoryDao();

    public static final class Companion {
        private Companion() {
        }

        public final synchronized StickyNoteDatabase getDatabase(Context context) {
            // Builds one shared instance on first call, one thread at a time; later calls return it
            // and ignore the context they pass.
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder(context, StickyNoteDatabase.class, "sticky_note_database")
                        .build();
            }
            return INSTANCE;
        }
    }
}

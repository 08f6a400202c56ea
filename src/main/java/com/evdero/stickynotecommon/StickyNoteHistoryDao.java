package com.evdero.stickynotecommon;

import java.util.List;

public interface StickyNoteHistoryDao {
    void insert(StickyNoteHistory stickyNoteHistory);

    /**
     * Deletes all entries whose timestamp is at or before the given time.
     */
    int deleteOlderThan(long olderThan);

    /**
     * Returns the stored texts not contained in the given list, newest first.
     */
    List<String> getTextsNotIn(List<String> exclude);
}

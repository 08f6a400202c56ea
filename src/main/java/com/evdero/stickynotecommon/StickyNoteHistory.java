/*
 * Holds one history row: a note text and the time it was recorded in milliseconds since the epoch.
 * Equality and hashing cover both fields.
 */
package com.evdero.stickynotecommon;

public final class StickyNoteHistory {
    private String text;
    private long timestamp;

    public StickyNoteHistory(String text, long timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }

    /**
     * Creates a history entry stamped with the current time.
     */
    public StickyNoteHistory(String text) {
        this(text, System.currentTimeMillis());
    }

    public final String getText() {
        return this.text;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof StickyNoteHistory) {
            StickyNoteHistory other = (StickyNoteHistory) o;
            // Compares text in a null-safe way. Two entries with the same text but different
            // timestamps are not equal.
            boolean sameText = text == null ? other.text == null : text.equals(other.text);
            if (sameText && timestamp == other.timestamp) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null text contributes 0. For example, timestamp 5 folds to 5 ^ 0 = 5, which is added
        // to 31 times the text hash.
        int result = (text != null ? text.hashCode() : 0) * 31;
        return result + (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return "StickyNoteHistory(text=" + text + ", timestamp=" + timestamp + ")";
    }
}

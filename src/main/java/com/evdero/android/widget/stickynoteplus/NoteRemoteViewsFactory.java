/*
 * Supplies the single row shown in a sticky note widget's collection view: the note text drawn
 * with that widget's stored background color and text size and, on API 16 and later, a minimum
 * height taken from the widget's current maximum height. onDataSetChanged reads these values from
 * SharedPreferences into fields, and getCount and getViewAt only read those fields. The code
 * therefore relies on the framework calling onDataSetChanged before it asks for rows, which it
 * does after onCreate and again after each notifyAppWidgetViewDataChanged for this widget.
 */
package com.evdero.android.widget.stickynoteplus;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;

public final class NoteRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final int appWidgetId;
    private String noteText;
    private float textSize;
    private int backgroundColor;
    private int minHeight;

    public NoteRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        // A missing widget id falls back to INVALID_APPWIDGET_ID, and every later lookup uses that
        // id as it stands.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public int getCount() {
        // The default message means the note is empty
        return !this.context.getString(R.string.note_default_message).equals(this.noteText) ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returning 0 is enough because there is at most one row, and together with hasStableIds
        // it lets the host reuse that row across refreshes.
        return 0;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown by the host while getViewAt has not yet returned.
        return new RemoteViews(this.context.getPackageName(), R.layout.widget_loading_layout);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The position is ignored because getCount never reports more than one row.
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_layout);
        // setInt, setFloat and setInt at the end call the named view method on the host side, so
        // each name must match a public setter of the view class in widget_layout.
        remoteViews.setInt(R.id.widget_layout, "setBackgroundColor", backgroundColor);
        remoteViews.setFloat(R.id.widget_layout, "setTextSize", textSize);
        remoteViews.setTextViewText(R.id.widget_layout, noteText);
        // The fill-in intent is empty, so a tap sends the provider's pending intent template
        // unchanged, which is the edit broadcast for this widget.
        remoteViews.setOnClickFillInIntent(R.id.widget_layout, new Intent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Forcing the row to be at least as tall as the widget makes the whole widget area
            // tappable even when the note is short.
            remoteViews.setInt(R.id.widget_layout, "setMinHeight", minHeight);
        }

        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // do nothing
    }

    @Override
    public void onDataSetChanged() {
        SharedPreferences preferences = context
                .getSharedPreferences(StickyNoteEditorActivity.class.getSimpleName(),
                        Context.MODE_PRIVATE);
        noteText = NoteSettings.Companion.getNoteText(appWidgetId, preferences,
                context.getResources());
        // The dp-to-sp conversion after this call cancels the user's font scale. For example, 16
        // dp at density 2 and scaledDensity 2.5 becomes 16 × 2 / 2.5 = 12.8 sp, which renders at
        // 12.8 × 2.5 = 32 px, the same as 16 dp.
        textSize = NoteSettings.Companion.getTextSize(appWidgetId, preferences,
                context.getResources());
        // Convert the stored dp size to sp, since setTextSize takes sp
        textSize = (textSize * context.getResources().getDisplayMetrics().density)
                / context.getResources().getDisplayMetrics().scaledDensity;
        backgroundColor = NoteSettings.Companion.getBackgroundColor(appWidgetId, preferences,
                context.getResources());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The option value is in dp. When the host has not stored it, getInt returns 0 and the
            // minimum height is 0.
            float maxHeight = AppWidgetManager.getInstance(context)
                    .getAppWidgetOptions(appWidgetId)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // Converts to pixels for setMinHeight; for example, 200 dp at density 2 gives 400.
            maxHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, maxHeight, context.getResources()
                            .getDisplayMetrics());
            // The cast drops any fraction of a pixel.
            minHeight = (int) maxHeight;
        }
    }

    @Override
    public void onDestroy() {
        // do nothing
    }
}

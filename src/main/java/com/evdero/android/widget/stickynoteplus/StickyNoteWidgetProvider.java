/*
 * Builds and maintains the home screen sticky note widgets. onUpdate gives each widget a layout
 * with its stored background color and a list backed by StickyNoteWidgetService, keyed per widget
 * through the adapter intent's data URI. It also wires taps to an EDIT broadcast aimed back at
 * this provider. onReceive turns that broadcast into a launch of the editor activity and passes
 * every other action to the base class, which calls the callbacks here. onDeleted moves a removed
 * widget's note into history and drops its note, color and size keys. onAppWidgetOptionsChanged
 * makes the list reload so its height follows the widget's size.
 */
package com.evdero.android.widget.stickynoteplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;
import com.evdero.stickynotecommon.StickyNoteRepository;

/**
 * Implementation of App Widget functionality.
 */
public final class StickyNoteWidgetProvider extends AppWidgetProvider {

    public static final Companion Companion = new Companion();

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        // Reload view data so the remote views factory recomputes the note's minimum height
        // for the new widget size.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview_wrapper);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // This is the same preferences file that onUpdate and the views factory read the note and
        // settings from.
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(StickyNoteEditorActivity.class.getSimpleName(),
                        Context.MODE_PRIVATE);
        // One editor collects the removals for all deleted widgets, and the single apply after the
        // loop writes them together.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int appWidgetId : appWidgetIds) {
            String key = StickyNoteRepository.Companion.getPreferenceKey(appWidgetId);

            if (sharedPreferences.contains(key)) {
                // The null default means only a stored string is saved to history.
                String text = sharedPreferences.getString(key, null);

                if (text != null) {
                    new NoteSettings(context).insertHistory(text);
                }

                editor.remove(key);
            }

            // The color and size keys are removed whether or not a note existed, because a
            // settings read may have seeded them for a widget whose note was never saved.
            key = NoteSettings.Companion.backgroundColorKey(appWidgetId);

            if (sharedPreferences.contains(key)) {
                editor.remove(key);
            }

            key = NoteSettings.Companion.textSizeKey(appWidgetId);

            if (sharedPreferences.contains(key)) {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras of the EDIT broadcast, namely the widget id and, on API 17 and later, its
        // options, are copied into the editor intent so the editor knows which widget to edit.
        // NEW_TASK is required to start an activity from a receiver context.
        String action = intent.getAction();

        // The literal must match the action built in onUpdate.
        if (action != null
                && action.equals("com.evdero.android.widget.stickynoteplus.action.EDIT")) {
            // Open the editor for the clicked widget
            context.startActivity(new Intent(context, StickyNoteEditorActivity.class)
                    .putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        } else {
            // Standard widget actions such as update, delete and options changed reach the
            // callbacks in this class through the base implementation.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // getBackgroundColor may write to this file the first time a widget is drawn.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                StickyNoteEditorActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Each id gets a full rebuild, and updateAppWidget replaces that widget's previous views.
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.scrollable_widget_layout);
            // Set the widget's background color
            views.setInt(R.id.scrollable_widget_layout, "setBackgroundColor",
                    NoteSettings.Companion
                            .getBackgroundColor(appWidgetId, sharedPreferences,
                                    context.getResources()));
            // Attach remote view factory to list view in widget
            Intent noteViewsIntent = new Intent(context, StickyNoteWidgetService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras. Putting the intent's own URI form in its data makes
            // adapter intents for different widget ids differ, so the service binds a separate
            // factory for each widget.
            noteViewsIntent.setData(Uri.parse(noteViewsIntent.toUri(Intent.URI_INTENT_SCHEME)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                views.setRemoteAdapter(R.id.listview_wrapper, noteViewsIntent);
            } else {
                // Before API 14 only the overload that also takes the widget id is available.
                views.setRemoteAdapter(appWidgetId, R.id.listview_wrapper, noteViewsIntent);
            }

            // Set up click edit listener
            views.setEmptyView(R.id.listview_wrapper, R.id.empty);
            // The request code used below is the widget id, so each widget keeps its own pending
            // intent even though the data is not set yet at that point.
            Intent editIntent = new Intent("com.evdero.android.widget.stickynoteplus.action.EDIT")
                    .setClass(context, StickyNoteWidgetProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // The options bundle is attached only from API 17 on, and it then reaches the editor
            // through putExtras in onReceive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
            }

            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code and
            // intent, so the extras always reflect this rebuild.
            views.setOnClickPendingIntent(R.id.scrollable_widget_layout,
                    PendingIntent.getBroadcast(context, appWidgetId, editIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT));
            // Set up list item clicks to send the same edit broadcast; the data URI keeps
            // the intent distinct per widget
            editIntent.setData(Uri.parse(editIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The request code is 0 for every widget, so this template is told apart from other
            // widgets' templates only by the data URI set just before. The factory's empty fill-in
            // intent adds nothing, so a tap on the note text sends this broadcast unchanged.
            views.setPendingIntentTemplate(R.id.listview_wrapper,
                    PendingIntent.getBroadcast(context, 0, editIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT));
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


    public static final class Companion {
        private Companion() {
        }

    }
}

/*
 * Manages each widget's text size and background color in the repository's preferences under keys
 * of the form "<id>_TextSize" and "<id>_BackgroundColor", with app-wide defaults under
 * "DefaultSettings_" keys. The instance load methods and the Companion getters follow the same
 * rule: the first read copies the current default into the widget's own key, so a later change to
 * the defaults leaves existing widgets as they are. Each setter writes its value and then calls
 * onNoteChanged. That call reloads the widget's list data and sends an update broadcast to the
 * widget provider.
 */
package com.evdero.android.widget.stickynoteplus;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.lifecycle.MutableLiveData;

import com.evdero.stickynotecommon.StickyNoteRepository;

public final class NoteSettings extends StickyNoteRepository {
    public NoteSettings(Context context) {
        super(context);
    }

    public static final Companion Companion = new Companion();
    private static final String DEFAULT_SETTINGS_PREFIX = "DefaultSettings_";

    public final MutableLiveData<Float> loadTextSize(int appWidgetId) {
        SharedPreferences preferences = getPreferences();
        // The dimension resource comes back in pixels, and dividing by density turns it into dp;
        // for example, 32 px at density 2 gives 16. Sizes are stored in dp throughout.
        float defaultTextSize = getContext().getResources().getDimension(R.dimen.note_text_size) / getContext().getResources().getDisplayMetrics().density;
        // A default the user saved through setDefaultSettings replaces the resource value.
        defaultTextSize = preferences.getFloat(DEFAULT_SETTINGS_PREFIX + "TextSize", defaultTextSize);
        String textSizeKey = Companion.textSizeKey(appWidgetId);
        // The default is written only when the widget has no key yet, so once seeded the widget
        // keeps its own size.
        if (!getPreferences().contains(textSizeKey)) {
            getPreferences().edit()
                    .putFloat(textSizeKey, defaultTextSize)
                    .apply();
        }
        MutableLiveData<Float> liveData = new MutableLiveData<Float>();
        // apply() updates the in-memory preferences at once, so this read already sees a value
        // that was seeded just above.
        liveData.setValue(getPreferences().getFloat(textSizeKey, defaultTextSize));
        return liveData;
    }

    /**
     * No widget is refreshed here; the new defaults reach only widgets whose keys have not been
     * seeded yet.
     */
    public final void setDefaultSettings(float textSize, int backgroundColor) {
        getPreferences().edit()
                .putFloat(DEFAULT_SETTINGS_PREFIX + "TextSize", textSize)
                .putInt(DEFAULT_SETTINGS_PREFIX + "BackgroundColor", backgroundColor)
                .apply();
    }

    public final void setTextSize(int appWidgetId, float textSize) {
        getPreferences().edit()
                .putFloat(Companion.textSizeKey(appWidgetId), textSize)
                .apply();
        // Runs after the in-memory write, so the data reload it triggers reads the new size.
        onNoteChanged(appWidgetId);
    }

    public final void setBackgroundColor(int appWidgetId, int color) {
        getPreferences().edit()
                .putInt(Companion.backgroundColorKey(appWidgetId), color)
                .apply();
        onNoteChanged(appWidgetId);
    }


    /**
     * Same seeding rule as loadTextSize, with the color resource as the fallback default.
     */
    public final MutableLiveData<Integer> loadBackgroundColor(int appWidgetId) {
        int defaultColor = getPreferences().getInt(
                DEFAULT_SETTINGS_PREFIX + "BackgroundColor",
                getContext().getResources().getColor(R.color.note_background_color));
        String backgroundColorKey = Companion.backgroundColorKey(appWidgetId);
        if (!getPreferences().contains(backgroundColorKey)) {
            getPreferences().edit()
                    .putInt(backgroundColorKey, defaultColor)
                    .apply();
        }
        MutableLiveData<Integer> liveData = new MutableLiveData<Integer>();
        liveData.setValue(getPreferences().getInt(backgroundColorKey, defaultColor));
        return liveData;
    }

    @Override
    protected void onNoteChanged(int appWidgetId) {
        // This makes the host call the factory's onDataSetChanged for this widget's list, which
        // reloads the text, size and row color.
        AppWidgetManager.getInstance(getContext())
                .notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview_wrapper);
        // Targets the provider class directly with only this widget's id. The provider's onUpdate
        // then rebuilds the outer layout, including the background color set on
        // scrollable_widget_layout.
        getContext().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(getContext(), StickyNoteWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
    }

    /**
     * Helpers that take the preferences and resources as arguments, so the widget provider and the
     * views factory can read settings without a NoteSettings instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String textSizeKey(int appWidgetId) {
            // For example, widget 42 gives "42_TextSize".
            return Integer.toString(appWidgetId)
                    .concat("_TextSize");
        }

        public final String getNoteText(int appWidgetId,
                                        SharedPreferences sharedPreferences,
                                        Resources resources) {
            // When no note is saved, the default message is returned, and the views factory treats
            // that text as an empty note.
            String noteText = sharedPreferences.getString(
                    StickyNoteRepository.Companion.getPreferenceKey(appWidgetId),
                    resources.getString(R.string.note_default_message));

            return noteText;
        }

        public final float getTextSize(int appWidgetId,
                                       SharedPreferences sharedPreferences, Resources resources) {
            // Computes the same dp default as loadTextSize, so both paths seed the same value.
            float defaultTextSize = sharedPreferences.getFloat(
                    DEFAULT_SETTINGS_PREFIX + "TextSize",
                    resources.getDimension(R.dimen.note_text_size) / resources.getDisplayMetrics().density);
            String key = textSizeKey(appWidgetId);

            // A read can write to the preferences: the first call for a widget seeds its key with
            // the current default.
            if (!sharedPreferences.contains(key)) {
                sharedPreferences
                        .edit()
                        .putFloat(key, defaultTextSize)
                        .apply();
            }

            return sharedPreferences.getFloat(key, defaultTextSize);
        }

        public final String backgroundColorKey(int appWidgetId) {
            // For example, widget 42 gives "42_BackgroundColor".
            return Integer.toString(appWidgetId)
                    .concat("_BackgroundColor");
        }

        public final int getBackgroundColor(int appWidgetId,
                                            SharedPreferences sharedPreferences, Resources resources) {
            int defaultColor = sharedPreferences.getInt(
                    DEFAULT_SETTINGS_PREFIX + "BackgroundColor",
                    resources.getColor(R.color.note_background_color));
            String key = backgroundColorKey(appWidgetId);

            // Same seeding rule as getTextSize, so every widget that is read gets its own stored
            // color.
            if (!sharedPreferences.contains(key)) {
                sharedPreferences
                        .edit()
                        .putInt(key, defaultColor)
                        .apply();
            }

            return sharedPreferences.getInt(key, defaultColor);
        }
    }
}

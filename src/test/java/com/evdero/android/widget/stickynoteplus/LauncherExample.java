/*
 * Plays the launcher from start to finish and prints what the widget shows before and after an
 * edit, without asserting. Widget 42 has no stored note, so the first print is the empty view's
 * text. The run then taps the widget, builds the editor from the intent the tap started, types,
 * tears the editor down, and reads the widget's refreshed view.
 */
package com.evdero.android.widget.stickynoteplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.evdero.android.widget.stickynoteplus.ResourceIds.Ids;
import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;
import com.evdero.stickynotecommon.HistoryJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does a launcher's part on Robolectric and prints what the widget shows.
 * Run it with {@code mvn -B test -Dtest=LauncherExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    /** What the home screen shows: the note's item, or the empty view when there is none. */
    private static String shown(View widget) {
        RemoteViewsFactory factory = WidgetJobsTest.factoryOf(widget);
        // A count of zero means the list shows its empty view instead of an item.
        if (factory.getCount() == 0) {
            ListView list = widget.findViewById(R.id.listview_wrapper);
            return ((TextView) list.getEmptyView()).getText().toString();
        }
        return WidgetJobsTest.item(factory, widget).getText().toString();
    }

    @Test
    public void run() {
        HistoryJobTest.freshProcess();
        Application context = RuntimeEnvironment.getApplication();
        int widgetId = 42;

        View widget = WidgetJobsTest.place(context, widgetId, new Bundle());
        System.out.println("Widget shows: " + shown(widget));

        widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the tap's activity start instead of launching it, so the editor is
        // built from the exact intent that the widget sent.
        Intent editIntent = shadowOf(context).getNextStartedActivity();
        ActivityController<StickyNoteEditorActivity> editor =
                Robolectric.buildActivity(StickyNoteEditorActivity.class, editIntent).setup();
        EditText text = editor.get().findViewById(Ids.stickynote_editor_layout);
        text.setText("Water the plants");
        System.out.println("Typed in the editor: " + text.getText());
        // Pausing saves the note and sends the update, and stop and destroy complete the
        // lifecycle.
        editor.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The update replaced the widget's views, so the old reference is read anew.
        widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        System.out.println("Widget shows: " + shown(widget));
    }
}

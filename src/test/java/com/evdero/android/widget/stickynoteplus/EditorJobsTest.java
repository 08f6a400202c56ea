package com.evdero.android.widget.stickynoteplus;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evdero.android.widget.stickynoteplus.ResourceIds.Ids;
import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void editorShowsTheWidgetsNoteAndColour() {
        context.getSharedPreferences("StickyNoteEditorActivity", Context.MODE_PRIVATE).edit()
                .putString("7", "buy milk").putInt("7_BackgroundColor", 0xFFB3E5FC).apply();
        Bundle options = new Bundle();
        Intent intent = new Intent(context, StickyNoteEditorActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        StickyNoteEditorActivity activity =
                Robolectric.buildActivity(StickyNoteEditorActivity.class, intent).setup().get();
        EditText editor = activity.findViewById(Ids.stickynote_editor_layout);
        assertEquals("buy milk", editor.getText().toString());
        assertEquals(0xFFB3E5FC, ((ColorDrawable) editor.getBackground()).getColor());
    }
}

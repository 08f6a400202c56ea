/*
 * Plays the launcher and host around the sticky-note widget provider: binding and updating
 * widgets, loading the list factory that the widget's adapter names, and tapping, resizing and
 * deleting widgets. place binds an ID to the provider, sends an explicit update broadcast and
 * returns the view held by the shadow manager. factoryOf and item then rebuild the list item as a
 * host would. These static helpers are shared with EditorJobsTest and LauncherExample, and
 * background expects views whose background is a plain colour drawable.
 */
package com.evdero.android.widget.stickynoteplus;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;
import com.evdero.stickynotecommon.HistoryJobTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** Jobs 1, 2, 9 and 10: the launcher places, taps, resizes and removes widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final SharedPreferences notes =
            context.getSharedPreferences("StickyNoteEditorActivity", Context.MODE_PRIVATE);
    private final float density = context.getResources().getDisplayMetrics().density;

    @Before
    public void setUp() {
        HistoryJobTest.freshProcess();
    }

    /** The launcher's part: binds the widget, sends the update broadcast, shows its views. */
    static View place(Context context, int id, Bundle options) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, StickyNoteWidgetProvider.class);
        // Without this permission the shadow refuses the bind.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, provider, options);
        broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(EXTRA_APPWIDGET_IDS, new int[]{id}));
        return shadowOf(manager).getViewFor(id);
    }

    static void broadcast(Context context, Intent intent) {
        // Setting the component makes the broadcast explicit so that the provider receives it.
        // Idling lets onReceive and its posted work finish before the caller reads results.
        context.sendBroadcast(intent.setComponent(new ComponentName(context, StickyNoteWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: binds the service that the widget's list names and loads its factory. */
    static RemoteViewsFactory factoryOf(View widget) {
        ListView list = widget.findViewById(R.id.listview_wrapper);
        // The list's remote adapter is private, so reflection fetches the service intent that the
        // provider set on the list.
        Intent intent = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(list, "mRemoteAdapter"), "getRemoteViewsServiceIntent");
        assertEquals(StickyNoteWidgetService.class.getName(), intent.getComponent().getClassName());
        // create runs the service's onCreate before the factory is requested.
        RemoteViewsFactory factory = Robolectric.buildService(StickyNoteWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        // A host calls onCreate and then onDataSetChanged, and getCount and getViewAt are read
        // only after both.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    static TextView item(RemoteViewsFactory factory, View widget) {
        // Applying the RemoteViews with the list as parent inflates a real item view whose text,
        // size, colour and minimum height can be checked. Only position 0 is read.
        return (TextView) factory.getViewAt(0).apply(widget.getContext(),
                (ListView) widget.findViewById(R.id.listview_wrapper));
    }

    private static Bundle maxHeight(int dp) {
        Bundle options = new Bundle();
        options.putInt(OPTION_APPWIDGET_MAX_HEIGHT, dp);
        return options;
    }

    static int background(View view) {
        // Throws ClassCastException if the background is not a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void placedWidgetShowsItsNoteOrTheEmptyView() {
        // Widget 1 has a stored note, size and colour, and widget 2 below has none.
        notes.edit().putString("1", "call mom").putFloat("1_TextSize", 20f)
                .putInt("1_BackgroundColor", 0xFFF8BBD0).apply();
        View widget = place(context, 1, maxHeight(200));
        assertEquals(0xFFF8BBD0, background(widget.findViewById(R.id.scrollable_widget_layout)));
        RemoteViewsFactory factory = factoryOf(widget);
        assertEquals(1, factory.getCount());
        TextView note = item(factory, widget);
        assertEquals("call mom", note.getText().toString());
        assertEquals(20 * density, note.getTextSize(), 0.01);
        assertEquals(0xFFF8BBD0, background(note));
        // The item's minimum height follows the max-height option: 200 dp becomes (int) (200 *
        // density) pixels, truncated by the cast.
        assertEquals((int) (200 * density), note.getMinHeight());

        View empty = place(context, 2, maxHeight(200));
        // With nothing stored, the frame takes the app's default note colour.
        assertEquals(context.getColor(R.color.note_background_color),
                background(empty.findViewById(R.id.scrollable_widget_layout)));
        // No note means no items, so the list shows its empty view with the default message.
        assertEquals(0, factoryOf(empty).getCount());
        ListView list = empty.findViewById(R.id.listview_wrapper);
        assertEquals(empty.findViewById(R.id.empty), list.getEmptyView());
        assertEquals(context.getString(R.string.note_default_message),
                ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void tappingAWidgetOpensTheEditorForIt() {
        for (int id : new int[]{3, 4}) {
            // Heights of 300 and 400 dp let each started intent be matched to its own widget's
            // options.
            Bundle options = maxHeight(100 * id);
            place(context, id, options).performClick();
            // The click fires the widget's pending intent, and idling records the activity start.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(StickyNoteEditorActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(id, started.getIntExtra(EXTRA_APPWIDGET_ID, 0));
            assertEquals(100 * id, started.getBundleExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS)
                    .getInt(OPTION_APPWIDGET_MAX_HEIGHT));
        }
    }

    @Test
    public void removedWidgetsNoteGoesToHistoryAndItsEntriesGo() throws Exception {
        notes.edit().putString("5", "old note").putFloat("5_TextSize", 24f)
                .putInt("5_BackgroundColor", 0xFFC8E6C9).apply();
        place(context, 5, maxHeight(100));
        // The delete broadcast carries a single ID in EXTRA_APPWIDGET_ID.
        broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(EXTRA_APPWIDGET_ID, 5));
        assertFalse(notes.contains("5"));
        assertFalse(notes.contains("5_TextSize"));
        assertFalse(notes.contains("5_BackgroundColor"));
        // allNotes waits for the background move of the deleted text into history.
        assertTrue(HistoryJobTest.allNotes(context).contains("old note"));
    }

    @Test
    public void resizedWidgetsItemFollowsTheNewHeight() throws Exception {
        notes.edit().putString("6", "tall").apply();
        View widget = place(context, 6, maxHeight(100));
        RemoteViewsFactory factory = factoryOf(widget);
        assertEquals((int) (100 * density), item(factory, widget).getMinHeight());
        // The system's part: a data notice for the widget's list makes the host reload it.
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        // Swaps the manager's service for a proxy that returns null for every call, so
        // updateAppWidgetOptions below stores nothing real.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> {
                    // Only a data notice naming widget 6 and its list view makes the proxy reload
                    // this factory, as a host would.
                    if (method.getName().equals("notifyAppWidgetViewDataChanged")
                            && Arrays.equals((int[]) args[1], new int[]{6})
                            && (int) args[2] == R.id.listview_wrapper) {
                        factory.onDataSetChanged();
                    }
                    return null;
                }));
        // The broadcast below, not this call, is what makes the provider react.
        manager.updateAppWidgetOptions(6, maxHeight(300));
        broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(EXTRA_APPWIDGET_ID, 6)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, maxHeight(300)));
        // 300 dp after the reload shows that the provider sent the data notice and the item read
        // the new height.
        assertEquals((int) (300 * density), item(factory, widget).getMinHeight());
    }
}

/*
 * Gives the widget host a NoteRemoteViewsFactory for the widget named by the EXTRA_APPWIDGET_ID
 * extra in the adapter intent.
 */
package com.evdero.android.widget.stickynoteplus;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class StickyNoteWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed to the factory, so the factory never holds a reference
        // to this service.
        Context context = getApplicationContext();

        return new NoteRemoteViewsFactory(context, intent);
    }
}

/*
 * Holds one widget's editor state: the note text, text size and background color come as LiveData
 * from a NoteSettings repository keyed by the widget id, and a counter tracks double taps.
 * saveText stores the text, marks the widget's list data as changed and broadcasts an update to
 * StickyNoteWidgetProvider for this id alone. onTap raises the counter and schedules a reset on a
 * Handler, so the count only climbs while taps stay less than a second apart. The nested Factory
 * builds instances through their (Application, int) constructor so the widget id reaches them.
 */
package com.evdero.android.widget.stickynoteplus.editor;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evdero.android.widget.stickynoteplus.NoteSettings;
import com.evdero.android.widget.stickynoteplus.R;
import com.evdero.android.widget.stickynoteplus.StickyNoteWidgetProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class StickyNoteEditorViewModel extends AndroidViewModel {

    /**
     * Read-only view of the stored note; text changes go back through saveText, not through this
     * LiveData.
     */
    private final LiveData<String> noteText;

    private final MutableLiveData<Float> textSize;

    private final MutableLiveData<Integer> backgroundColor;

    /**
     * The same object as tapCounter, exposed as LiveData so observers cannot set it.
     */
    private final LiveData<Integer> tapCount;

    public final void saveText(String newText) {
        Intrinsics.checkParameterIsNotNull(newText, "newText");
        repository.saveNote(appWidgetId, newText);
        // Marks the collection under listview_wrapper as changed so the widget's list reloads its
        // data.
        AppWidgetManager.getInstance((Context)this.getApplication()).notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview_wrapper);
        Context context = (Context)this.getApplication();
        Class providerClass = StickyNoteWidgetProvider.class;
        // An explicit component with only this id in EXTRA_APPWIDGET_IDS, so no other widget
        // instance is asked to update.
        context.sendBroadcast((new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
                .setClass(context, providerClass).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
    }

    public final LiveData<String> getNoteText() {
        return this.noteText;
    }

    public final MutableLiveData<Float> getTextSize() {
        return this.textSize;
    }

    public final MutableLiveData<Integer> getBackgroundColor() {
        return this.backgroundColor;
    }

    public final LiveData<Integer> getTapCount() {
        return this.tapCount;
    }

    public final void onTap() {
        MutableLiveData<Integer> counter = this.tapCounter;
        // Null before the first tap counts as 0, so the first tap gives 1. Taps at 0.0s, 0.4s and
        // 0.9s give 1, 2 and 3; a gap of more than one second brings it back to 0.
        Integer current = (Integer) tapCount.getValue();
        int count;
        if (current == null) {
            count = 0;
        } else {
            count = current;
        }

        counter.setValue(count + 1);
        // A null token removes every pending callback, so only the reset from the latest tap
        // remains.
        this.handler.removeCallbacksAndMessages((Object)null);
        // Resets the tap count one second after the last tap
        this.handler.postDelayed((Runnable)(new Runnable() {
            public final void run() {
                StickyNoteEditorViewModel.getTapCounter(StickyNoteEditorViewModel.this).setValue(0);
            }
        }), 1000L);
    }

    public final void persist() {
        // Called from the activity's onPause each time.
        this.repository.deleteOldHistory();
    }

    private final int appWidgetId;
    private final NoteSettings repository;
    private final MutableLiveData<Integer> tapCounter;
    private final Handler handler;

    public StickyNoteEditorViewModel(Application application, int appWidgetId) {
        super(application);
        Intrinsics.checkParameterIsNotNull(application, "application");
        this.appWidgetId = appWidgetId;
        this.repository = new NoteSettings((Context)application);
        tapCounter = new MutableLiveData<>();
        tapCount = tapCounter;
        // Bound to the Looper of the constructing thread; the reset Runnable calls setValue, which
        // must run on the main thread.
        handler = new Handler();
        noteText = repository.getNote(appWidgetId);
        textSize = repository.loadTextSize(appWidgetId);
        backgroundColor = repository.loadBackgroundColor(appWidgetId);
    }

    /**
     * Gives the anonymous Runnable in onTap access to the private counter.
     */
    public static final MutableLiveData getTapCounter(StickyNoteEditorViewModel viewModel) {
        return viewModel.tapCounter;
    }

    public static final class Factory extends ViewModelProvider.AndroidViewModelFactory {

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            Intrinsics.checkParameterIsNotNull(modelClass, "modelClass");
            // Only AndroidViewModel subclasses take the reflective path. getConstructor finds only
            // a public (Application, int) constructor, and any reflection failure is rethrown as a
            // RuntimeException naming the class.
            if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                try {
                    Constructor<T> constructor = modelClass.getConstructor(Application.class, Integer.TYPE);
                    // The int id is boxed here and matches the Integer.TYPE parameter.
                    return constructor.newInstance(application, appWidgetId);
                } catch (NoSuchMethodException e) {
                    throw (new RuntimeException("Cannot create an instance of " +
                            modelClass, (Throwable)e));
                } catch (IllegalAccessException e) {
                    throw (new RuntimeException("Cannot create an instance of " +
                            modelClass, (Throwable)e));
                } catch (InstantiationException e) {
                    throw (new RuntimeException("Cannot create an instance of " +
                            modelClass, (Throwable)e));
                } catch (InvocationTargetException e) {
                    throw (new RuntimeException("Cannot create an instance of " +
                            modelClass, (Throwable) e));
                }
            } else {
                // Any other ViewModel class is built by the default factory, without the widget
                // id.
                return super.create(modelClass);
            }
        }

        /**
         * Stores the application and id, which every create call passes on.
         */
        public Factory(Application application, int appWidgetId) {
            super((Application)application);
            Intrinsics.checkParameterIsNotNull(application, "application");
            this.application = application;
            this.appWidgetId = appWidgetId;
        }

        private final Application application;
        private final int appWidgetId;
    }
}

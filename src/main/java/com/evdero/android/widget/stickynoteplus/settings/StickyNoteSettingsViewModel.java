/*
 * Holds one widget's text size and background color as LiveData, loaded from NoteSettings for that
 * widget id. Each setter first writes the value to the store and then updates the LiveData, so the
 * observers see a value that is already persisted. saveDefaults only writes the default pair and
 * leaves the LiveData unchanged. The nested factory creates the model through reflection so that
 * the widget id reaches the constructor.
 */
package com.evdero.android.widget.stickynoteplus.settings;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.evdero.android.widget.stickynoteplus.NoteSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import kotlin.jvm.internal.Intrinsics;

public final class StickyNoteSettingsViewModel extends AndroidViewModel {
    private final NoteSettings settingsStore;
    private final MutableLiveData<Float> mutableTextSize;
    private final LiveData<Float> textSize;
    private final MutableLiveData<Integer> mutableBackgroundColor;
    private final LiveData<Integer> backgroundColor;
    private final int appWidgetId;

    /**
     * LiveData.setValue must be called on the main thread, and it notifies active observers before
     * returning.
     */
    public final void setTextSize(float size) {
        this.settingsStore.setTextSize(this.appWidgetId, size);
        this.mutableTextSize.setValue(Float.valueOf(size));
    }

    /**
     * Not tied to appWidgetId; observers are not notified.
     */
    public final void saveDefaults(float textSize, int backgroundColor) {
        this.settingsStore.setDefaultSettings(textSize, backgroundColor);
    }

    public final void setBackgroundColor(int color) {
        this.settingsStore.setBackgroundColor(this.appWidgetId, color);
        this.mutableBackgroundColor.setValue(Integer.valueOf(color));
    }

    /**
     * Callers get the read-only type, so only the setters can change the value.
     */
    public final LiveData<Float> getTextSize() {
        return this.textSize;
    }

    public final LiveData<Integer> getBackgroundColor() {
        return this.backgroundColor;
    }

    public StickyNoteSettingsViewModel(Application application, int appWidgetId) {
        super(application);
        Intrinsics.checkParameterIsNotNull(application, "application");
        this.appWidgetId = appWidgetId;
        this.settingsStore = new NoteSettings((Context)application);
        // The store supplies the MutableLiveData objects, and the public fields expose those same
        // objects.
        this.mutableTextSize = this.settingsStore.loadTextSize(this.appWidgetId);
        this.textSize = this.mutableTextSize;
        this.mutableBackgroundColor = this.settingsStore.loadBackgroundColor(this.appWidgetId);
        this.backgroundColor = this.mutableBackgroundColor;
    }

    public static final class StickyNoteSettingsViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
        private final Application application;
        private final int appWidgetId;

        // passes the widget id on to view models that take (Application, int)
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            Intrinsics.checkParameterIsNotNull(modelClass, "modelClass");
            // Any AndroidViewModel subclass must declare a public (Application, int) constructor;
            // otherwise the lookup fails and is rethrown as a RuntimeException.
            if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                try {
                    Constructor<T> constructor = modelClass.getConstructor(new Class[]{Application.class, Integer.TYPE});
                    T t = constructor.newInstance(new Object[]{application, Integer.valueOf(appWidgetId)});
                    return t;
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, (Throwable)e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, (Throwable)e);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, (Throwable)e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, (Throwable)e);
                }
            } else {
                // Other ViewModel types go through the base factory, which does not receive the
                // widget id.
                return super.create(modelClass);
            }
        }

        public StickyNoteSettingsViewModelFactory(Application application, int appWidgetId) {
            super(application);
            Intrinsics.checkParameterIsNotNull(application, "application");
            this.application = application;
            this.appWidgetId = appWidgetId;
        }
    }
}

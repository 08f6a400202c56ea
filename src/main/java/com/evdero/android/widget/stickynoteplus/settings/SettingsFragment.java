/*
 * Runs a settings dialog where the user picks a text size and a background color for one note
 * widget, using two number pickers whose indices map into integer resource arrays. Each pick goes
 * through onValueChange to the view model, which stores the value for the widget id and updates
 * its LiveData. The two observers then restyle the sample text view, move the matching picker to
 * that value and restyle the host activity's editor view. Found views are cached by id until
 * onDestroyView clears the cache. When the fragment pauses outside a configuration change with the
 * checkbox ticked, the current values are saved as defaults.
 */
package com.evdero.android.widget.stickynoteplus.settings;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.evdero.android.widget.stickynoteplus.R;
import com.evdero.android.widget.stickynoteplus.ResourceIds.Ids;
import com.evdero.android.widget.stickynoteplus.editor.StickyNoteEditorActivity;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {


    /**
     * Created in onViewCreated, so every member that reads it must run after that call or it
     * throws.
     */
    private StickyNoteSettingsViewModel stickyNoteSettingsViewModel;
    /**
     * Actual sizes from text_size_values; a picker index selects one entry, and the displayed
     * strings are built from this same array.
     */
    private int[] textSizeValues;
    /**
     * Actual colors from background_color_values, indexed by the background picker's position.
     */
    private int[] backgroundColorValues;
    private TextView sampleWidgetTextView;
    /**
     * Maps a view id (boxed Integer) to its View; created lazily by findCachedViewById and emptied
     * when the view is destroyed.
     */
    private HashMap viewCache;


    /**
     * Selects the first index whose entry equals currentValue; with no match the picker keeps its
     * position. For example, 16 in {12, 14, 16} selects index 2.
     */
    private final void findAndSelectIndex(int currentValue, int[] values, NumberPicker picker) {
        int valueIndex = 0;
        int i = values.length;
        while (valueIndex < i) {
            if (currentValue == values[valueIndex]) {
                picker.setValue(valueIndex);
                return;
            }
            valueIndex++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
      	ViewGroup container,
      	Bundle savedInstanceState) {
      	Intrinsics.checkParameterIsNotNull(inflater, "inflater");
      	// attachToRoot is false because the fragment manager adds the returned view itself.
      	View view = inflater.inflate(R.layout.settings_layout, container, false);
      	Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou\u2026layout, container, false)");
      	return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      	Intrinsics.checkParameterIsNotNull(view, "view");
      	super.onViewCreated(view, savedInstanceState);
      	int style = R.style.Theme_AppCompat_Dialog;
      	setStyle(DialogFragment.STYLE_NO_TITLE, style);
      	Dialog dialog = getDialog();
      	Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
      	// A transparent window background lets only the layout's own background show around the
      	// content.
      	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      	FragmentActivity activity = getActivity();
	if(activity == null){
		Intrinsics.throwNpe();
	}
    	Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
    	// Falls back to 0 when the launching intent carries no widget id.
    	int appWidgetId = activity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    	int[] resourceValues = this.getResources().getIntArray(R.array.text_size_values);
    	Intrinsics.checkExpressionValueIsNotNull(resourceValues, "resources.getIntArray(R.array.text_size_values)");
    	this.textSizeValues =  resourceValues;
	int[] sizeValues = this.textSizeValues;
	if(sizeValues == null){
		Intrinsics.throwUninitializedPropertyAccessException("textSizeValues");
	}
    	// For example {12, 14, 16} gives the labels "12", "14", "16", so label i always matches
    	// size i.
    	String[] displayedTextSizes = new String[sizeValues.length];
	int[] sizes = this.textSizeValues;
	if(sizes == null){
		Intrinsics.throwUninitializedPropertyAccessException("textSizeValues");
	}
    	int i = 0;
    	for(int length = sizes.length; i < length; ++i) {
	    int[] currentSizes = this.textSizeValues;
	    if(currentSizes == null){
		    Intrinsics.throwUninitializedPropertyAccessException("textSizeValues");
	    }
	    displayedTextSizes[i] = Integer.toString(currentSizes[i]);
    	}

    	resourceValues = this.getResources().getIntArray(R.array.background_color_values);
    	Intrinsics.checkExpressionValueIsNotNull(resourceValues, "resources.getIntArray(R.\u2026.background_color_values)");
    	backgroundColorValues = resourceValues;
    	NumberPicker picker = (NumberPicker)this.findCachedViewById(Ids.text_size_picker);
    	Intrinsics.checkExpressionValueIsNotNull(picker, "text_size_picker");
    	picker.setDisplayedValues(displayedTextSizes);
    	// Indices run from 0 to length - 1, so a picker position is a direct index into the value
    	// array.
    	picker.setMaxValue(displayedTextSizes.length - 1);
    	picker.setMinValue(0);
    	// No wrapping, so scrolling stops at the first and last entries.
    	picker.setWrapSelectorWheel(false);
    	// One listener serves both pickers; onValueChange tells them apart by view id.
    	picker.setOnValueChangedListener(this);
    	// These labels must line up index by index with background_color_values; the picker's
    	// range comes from the label count, and onValueChange indexes the value array with it.
    	String[] displayedBackgroundColors = this.getResources().getStringArray(R.array.background_color_displayed_values);

	picker = (NumberPicker)this.findCachedViewById(Ids.background_color_picker);
    	Intrinsics.checkExpressionValueIsNotNull(picker, "background_color_picker");
    	picker.setDisplayedValues(displayedBackgroundColors);
    	picker.setMaxValue(displayedBackgroundColors.length - 1);
    	picker.setMinValue(0);
    	picker.setWrapSelectorWheel(false);
    	picker.setOnValueChangedListener(this);
    	View sampleView = view.findViewById(R.id.sample_widget_text_view);
    	Intrinsics.checkExpressionValueIsNotNull(sampleView, "view.findViewById(R.id.sample_widget_text_view)");
    	this.sampleWidgetTextView = (TextView)sampleView;
    	TextView sampleText = this.sampleWidgetTextView;
	if(sampleText == null){
		Intrinsics.throwUninitializedPropertyAccessException("sampleWidgetTextView");
	}
	int sampleTextRes = R.string.sample_widget_text;
        sampleText.setText(sampleTextRes);
	FragmentActivity hostActivity = getActivity();
	if(hostActivity == null){
		Intrinsics.throwNpe();
	}
    	Intrinsics.checkExpressionValueIsNotNull(hostActivity, "activity!!");
    	Application application = hostActivity.getApplication();
    	Intrinsics.checkExpressionValueIsNotNull(application, "activity!!.application");
    	// The factory passes the widget id to the view model's constructor, and the model is
    	// scoped to this fragment, so it is created once per fragment.
    	StickyNoteSettingsViewModel viewModel = ViewModelProviders.of(this, new StickyNoteSettingsViewModel.StickyNoteSettingsViewModelFactory(application, appWidgetId)).get(StickyNoteSettingsViewModel.class);
    	Intrinsics.checkExpressionValueIsNotNull(viewModel, "ViewModelProviders.of(th\u2026ngsViewModel::class.java)");
    	this.stickyNoteSettingsViewModel = viewModel;
	StickyNoteSettingsViewModel colorModel = this.stickyNoteSettingsViewModel;
	if(colorModel == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}
    	LiveData<Integer> backgroundColor = colorModel.getBackgroundColor();
	// Runs once with the loaded color after observe is called, and again on each change while the
	// fragment is started.
	backgroundColor.observe(this, new Observer<Integer>() {
      		@Override
      		public final void onChanged(Integer it) {
			TextView sampleView = SettingsFragment.getSampleWidgetTextView(SettingsFragment.this);
			Intrinsics.checkExpressionValueIsNotNull(it, "it");
			sampleView.setBackgroundColor(it.intValue());
			int color = it.intValue();
			int[] colorValues = SettingsFragment.getBackgroundColorValues(SettingsFragment.this);
			NumberPicker colorPicker = (NumberPicker)SettingsFragment.this.findCachedViewById(Ids.background_color_picker);
			Intrinsics.checkExpressionValueIsNotNull(colorPicker, "background_color_picker");
			// A value set in code through setValue does not call onValueChange, so moving the
			// picker here does not write the color again.
			SettingsFragment.selectPickerValue(SettingsFragment.this, color, colorValues, colorPicker);
			FragmentActivity activity = SettingsFragment.this.getActivity();
			if(activity == null){
				Intrinsics.throwNpe();
			}
			// Reaches into the host activity's layout so the editor behind the dialog previews the
			// color right away.
			View editorLayout = activity.findViewById(R.id.stickynote_editor_layout);
			editorLayout.setBackgroundColor(it.intValue());
      		}
    	});
	StickyNoteSettingsViewModel sizeModel =  this.stickyNoteSettingsViewModel;
	if(sizeModel == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}
    	LiveData<Float> textSize = sizeModel.getTextSize();
	// Mirrors the color observer, but for the size, which the model holds as a float.
	textSize.observe(this, new Observer<Float>() {
      		@Override
      		public final void onChanged(Float it) {
			TextView sampleView = SettingsFragment.getSampleWidgetTextView(SettingsFragment.this);
			Intrinsics.checkExpressionValueIsNotNull(it, "it");
			// Density-independent pixels, the same unit used for the editor below.
			sampleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it.floatValue());
			// The stored size is a float and the array holds ints, so it is rounded before the
			// search; 14.6 becomes 15 and selects nothing unless 15 is listed.
			int roundedSize = Math.round(it.floatValue());
			int[] sizeValues = SettingsFragment.getTextSizeValues(SettingsFragment.this);
			NumberPicker sizePicker = (NumberPicker)SettingsFragment.this.findCachedViewById(Ids.text_size_picker);
			Intrinsics.checkExpressionValueIsNotNull(sizePicker, "text_size_picker");
			SettingsFragment.selectPickerValue(SettingsFragment.this, roundedSize, sizeValues, sizePicker);
			FragmentActivity activity = SettingsFragment.this.getActivity();
			if(activity == null){
				Intrinsics.throwNpe();
			}
			// The same editor view used above is cast to TextView here, so that view must be a
			// TextView.
			TextView editorLayout = (TextView)activity.findViewById(R.id.stickynote_editor_layout);
			editorLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it.floatValue());
      		}
    	});
	int sdkInt = Build.VERSION.SDK_INT;
    	// On older API levels the checkbox is always left visible.
    	if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      		StickyNoteEditorActivity.Companion companion = StickyNoteEditorActivity.Companion;
	    	FragmentActivity editorActivity = getActivity();
	if(editorActivity == null){
		Intrinsics.throwNpe();
	}
		Intrinsics.checkExpressionValueIsNotNull(editorActivity, "activity!!");
      		Intent intent = editorActivity.getIntent();
      		Intrinsics.checkExpressionValueIsNotNull(intent, "activity!!.intent");
      		// the "set as default" option is hidden for intents the editor flags
      		if (companion.isKeyguardWidget(intent)) {
        		CheckBox checkBox = (CheckBox)this.findCachedViewById(Ids.set_as_default_check_box);
        		Intrinsics.checkExpressionValueIsNotNull(checkBox, "set_as_default_check_box");
        		// GONE, so the hidden box also takes no space.
        		checkBox.setVisibility(View.GONE);
      		}
    	}

  }

  /**
   * Static accessors that let the anonymous observers read the fields through the outer instance;
   * each throws if the field is still unset.
   */
  public static final TextView getSampleWidgetTextView(SettingsFragment fragment) {
    TextView textView = fragment.sampleWidgetTextView;
    if(textView == null){
	    Intrinsics.throwUninitializedPropertyAccessException("sampleWidgetTextView");
    }

    return textView;
  }

  /**
   * Lets the observers reach the private index search.
   */
  public static final void selectPickerValue(SettingsFragment fragment, int currentValue, int[] values, NumberPicker picker) {
    fragment.findAndSelectIndex(currentValue, values, picker);
  }

  public static final int[] getBackgroundColorValues(SettingsFragment fragment) {
    int[] values = fragment.backgroundColorValues;
    if(values == null){
	    Intrinsics.throwUninitializedPropertyAccessException("backgroundColorValues");
    }

    return values;
  }

  public static final int[] getTextSizeValues(SettingsFragment fragment) {
    int[] values = fragment.textSizeValues;
    if(values == null){
	    Intrinsics.throwUninitializedPropertyAccessException("textSizeValues");
    }
    
    return values;
  }

  /**
   * Does nothing if no lookup has yet created the cache.
   */
  public void clearFindViewByIdCache() {
      HashMap cache = this.viewCache;
      if (cache != null) {
	      cache.clear();
      }
  }

  // looks views up in the fragment's root view and caches them by id
  public View findCachedViewById(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();      
    }

    // A null result is stored too, but get still returns null, so such an id is looked up again on
    // each call.
    View view = (View)this.viewCache.get(Integer.valueOf(id));
    if (view == null) {
      View rootView = this.getView();
      // Before onCreateView has returned, or after the view is gone, there is nothing to search
      // and null is returned without caching.
      if (rootView == null) {
        return (View)null;
      }

      view = rootView.findViewById(id);
      this.viewCache.put(Integer.valueOf(id), view);
    }

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Old views would otherwise stay cached and be returned after a new view hierarchy is
    // inflated.
    this.clearFindViewByIdCache();
  }


  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
      Intrinsics.checkParameterIsNotNull(picker, "picker");
      int pickerId = picker.getId();
      // newVal is the picker index, so the value is read from the array at that position; the
      // model then persists it and updates the observers.
      if(pickerId ==  R.id.background_color_picker){
	int[] colorValues = this.backgroundColorValues;
	if(colorValues == null){
		Intrinsics.throwUninitializedPropertyAccessException("backgroundColorValues");
	}
      	int color = colorValues[newVal];
	StickyNoteSettingsViewModel colorModel = this.stickyNoteSettingsViewModel;
	if(colorModel == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}
	colorModel.setBackgroundColor(color);
	return;
      }else if(pickerId == R.id.text_size_picker){
	int[] sizeValues = this.textSizeValues;
	if(sizeValues == null){
		Intrinsics.throwUninitializedPropertyAccessException("textSizeValues");
	}
	// The int entry widens to float because the model and store keep sizes as floats.
	float size = sizeValues[newVal];
	StickyNoteSettingsViewModel sizeModel = this.stickyNoteSettingsViewModel;
	if(sizeModel == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}
    sizeModel.setTextSize(size);
}
  }

  @Override
  public void onPause() {
    super.onPause();
    FragmentActivity activity = getActivity();
    if(activity == null){
	    Intrinsics.throwNpe();
    }
    Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
    // A pause caused by rotation or another configuration change skips saving, so defaults are
    // written only when the dialog really leaves.
    if (!activity.isChangingConfigurations()) {
      CheckBox setAsDefaultCheckBox = (CheckBox)this.findCachedViewById(Ids.set_as_default_check_box);
      Intrinsics.checkExpressionValueIsNotNull(setAsDefaultCheckBox, "set_as_default_check_box");
      if (setAsDefaultCheckBox.isChecked()) {
        StickyNoteSettingsViewModel model = this.stickyNoteSettingsViewModel;
	if(model == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}
        StickyNoteSettingsViewModel sourceModel = this.stickyNoteSettingsViewModel;
	if(sourceModel == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}

	// Both LiveData values must be set by now; a null value throws rather than saving partial
	// defaults.
	Float currentTextSize  =  (Float)sourceModel.getTextSize().getValue();
	if(currentTextSize == null){
		Intrinsics.throwNpe();
	}
      	Intrinsics.checkExpressionValueIsNotNull(currentTextSize, "stickyNoteSettingsViewMo\u2026tickyNoteTextSize.value!!");
      	float textSize = currentTextSize.floatValue();
      	sourceModel = this.stickyNoteSettingsViewModel;
	if(sourceModel == null){
		Intrinsics.throwUninitializedPropertyAccessException("stickyNoteSettingsViewModel");
	}
	Integer currentColor = (Integer)sourceModel.getBackgroundColor().getValue();
	if(currentColor == null){
		Intrinsics.throwNpe();
	}
      	Intrinsics.checkExpressionValueIsNotNull(currentColor, "stickyNoteSettingsViewMo\u2026teBackgroundColor.value!!");
      	int backgroundColor = currentColor.intValue();
      	// Only the defaults are written here; the per-widget values were already stored on each
      	// change.
      	model.saveDefaults(textSize, backgroundColor);
      }
    }
  }


}

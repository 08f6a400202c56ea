/*
 * Shows one widget's note in an editable field and keeps the field's text, text size and
 * background color in step with LiveData from StickyNoteEditorViewModel, which onCreate builds
 * through its Factory from the widget id in the launching intent. Double taps on the field reach
 * the view model's onTap through GestureTouchListener. The tap count the view model publishes
 * drives a countdown toast and then opens StickyNoteHistoryActivity. The toolbar menu opens a
 * settings dialog or shares the text. onPause writes the text back only when it differs from the
 * stored note, then calls persist.
 */
package com.evdero.android.widget.stickynoteplus.editor;

import kotlin._Assertions;
import kotlin.jvm.internal.Intrinsics;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.evdero.android.widget.stickynoteplus.R;
import com.evdero.android.widget.stickynoteplus.ResourceIds.Ids;
import com.evdero.android.widget.stickynoteplus.settings.SettingsFragment;
import com.evdero.stickynotecommon.history.StickyNoteHistoryActivity;

import java.util.HashMap;

/**
 * Sticky note text editor Activity.
 *
 */
public final class StickyNoteEditorActivity extends AppCompatActivity {

	/**
	 * One shared instance holding isKeyguardWidget, which onCreate calls.
	 */
	public static final Companion Companion = new Companion();

	/**
	 * Set in onCreate; reads through getViewModel before then throw instead of returning null.
	 */
	private StickyNoteEditorViewModel viewModel;

	/**
	 * Created lazily by getViewById and maps a view id to the view found for it.
	 */
	private HashMap<Integer, View> viewCache;

	/**
	 * Static accessor used by the double-tap listener, which needs the view model after onCreate
	 * has set it.
	 */
	public static final StickyNoteEditorViewModel getViewModel(StickyNoteEditorActivity activity) {
		StickyNoteEditorViewModel viewModel = activity.viewModel;
		if (viewModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("stickyNoteEditorViewModel");
		}
		return viewModel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor_layout);

		Toolbar toolbar = (Toolbar) getViewById(Ids.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar == null) {
			Intrinsics.throwNpe();
		}

		Intrinsics.checkExpressionValueIsNotNull(supportActionBar, "supportActionBar!!");
		// A null title leaves no title text on the toolbar.
		supportActionBar.setTitle(null);

		// A missing extra yields 0, and 0 counts as no widget. The check below throws only while
		// _Assertions.ENABLED is set; otherwise id 0 goes on into the view model.
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		boolean isValid = appWidgetId != 0;
		if (_Assertions.ENABLED && !isValid) {
			throw new AssertionError("Assertion failed");
		}
		// The Factory hands appWidgetId to the view model constructor, and ViewModelProviders
		// returns the same instance for this activity across configuration changes.
		StickyNoteEditorViewModel vm = ViewModelProviders.of(this,
				new StickyNoteEditorViewModel.Factory(getApplication(), appWidgetId))
				.get(StickyNoteEditorViewModel.class);

		Intrinsics.checkExpressionValueIsNotNull(vm, "ViewModelProviders.of(th\u2026torViewModel::class.java)");
		this.viewModel = vm;

		// These observers are bound to the activity lifecycle, so they deliver values only while
		// it is at least started.
		viewModel.getBackgroundColor().observe(this, new Observer<Integer>() {
			@Override
			public final void onChanged(Integer it) {
				EditText editor = (EditText)getViewById(Ids.stickynote_editor_layout);
				Intrinsics.checkExpressionValueIsNotNull(it, "it");
				editor.setBackgroundColor(it.intValue());
			}
		});
		// Replaces the whole field, so edits not yet saved are overwritten whenever the note
		// LiveData emits.
		viewModel.getNoteText().observe(this, new Observer<String>() {
			@Override
			public final void onChanged(String it) {
				((EditText)getViewById(Ids.stickynote_editor_layout))
						.setText(it, TextView.BufferType.EDITABLE);
			}
		});
		viewModel.getTextSize().observe(this, new Observer<Float>() {
			@Override
			public final void onChanged(Float it) {
				EditText editor = (EditText)getViewById(Ids.stickynote_editor_layout);
				Intrinsics.checkExpressionValueIsNotNull(it, "it");
				// The value is read as density-independent pixels, so 14f gives 14dp on any
				// screen.
				editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it.floatValue());
			}
		});
		// Counts down the remaining double taps; the fifth one opens the history
		viewModel.getTapCount().observe(this, new Observer<Integer>() {
			@Override
			public final void onChanged(Integer it) {
				int count;
				// With count 1 nothing shows, count 2 shows "3" and count 4 shows "1". Count 0,
				// the value after a reset, shows nothing.
				if (2 <= (count = it.intValue()) && 5 > count) {
					Context context = StickyNoteEditorActivity.this;
					Intrinsics.checkExpressionValueIsNotNull(it, "it");
					Toast.makeText(context, String.valueOf(5 - it.intValue()), Toast.LENGTH_SHORT).show();
				} else if (it != null && it.intValue() == 5) {
					// Finishing the editor after launching history still runs onPause, so the
					// current text is saved first.
					startActivity(new Intent(StickyNoteEditorActivity.this, StickyNoteHistoryActivity.class));
					StickyNoteEditorActivity.this.finish();
				}
			}
		});

		// The base listener does nothing with gestures; only the double-tap listener set below
		// acts.
		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this,
				new GestureDetector.SimpleOnGestureListener());
		gestureDetector.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				StickyNoteEditorActivity.getViewModel(StickyNoteEditorActivity.this).onTap();
				// Returning false makes GestureTouchListener report the touch as not consumed, so
				// the EditText still handles it for cursor and selection.
				return false;
			}
		});
		((EditText)this.getViewById(Ids.stickynote_editor_layout))
				.setOnTouchListener(new GestureTouchListener(gestureDetector));
		// The host category option is only read on API 17 and up. On a lock-screen host the window
		// may show over the keyguard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Intent intent = this.getIntent();
			Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
			if (Companion.isKeyguardWidget(intent)) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intrinsics.checkParameterIsNotNull(menu, "menu");
		this.getMenuInflater().inflate(R.menu.settings_menu, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intrinsics.checkParameterIsNotNull(item, "item");
		switch(item.getItemId()) {
			case R.id.menu_item_settings:
				FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
				Intrinsics.checkExpressionValueIsNotNull(transaction, "supportFragmentManager\n \u2026      .beginTransaction()");
				// Any dialog already shown under the same tag is removed in the same transaction,
				// so two settings dialogs never stack.
				Fragment prev = this.getSupportFragmentManager().findFragmentByTag("StickyNoteFragmentTag");
				if (prev != null) {
					transaction.remove(prev);
				}

				(new SettingsFragment()).show(transaction, "StickyNoteFragmentTag");
				return true;
			case R.id.menu_item_share:
				// Shares the field's current text, not the stored note, as text/plain through a
				// chooser with no title.
				Intent intent = new Intent(Intent.ACTION_SEND);
				EditText editor = (EditText)this.getViewById(Ids.stickynote_editor_layout);
				Intrinsics.checkExpressionValueIsNotNull(editor, "stickynote_editor_layout");
				this.startActivity(Intent.createChooser(intent.putExtra(Intent.EXTRA_TEXT,
						editor.getText().toString()).setType("text/plain"), null));
				return true;
			default:
				// Items not handled here, such as home, get the default handling.
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EditText view = (EditText)this.getViewById(Ids.stickynote_editor_layout);
		Intrinsics.checkExpressionValueIsNotNull(view, "stickynote_editor_layout");
		String noteText = view.getText().toString();
		StickyNoteEditorViewModel noteViewModel = this.viewModel;
		if (noteViewModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("stickyNoteEditorViewModel");
		}

		// Compares with the last loaded note; areEqual accepts a null value. Unchanged text causes
		// no save, widget refresh or broadcast.
		if (!Intrinsics.areEqual(noteViewModel.getNoteText().getValue(), noteText)) {
			noteViewModel.saveText(view.getText().toString());
		}

		// Runs on every pause, even when no text was saved.
		noteViewModel.persist();
	}

	/**
	 * Returns the cached view for id, or calls findViewById and stores the result. A null result
	 * is stored as null, so the next call looks it up again.
	 */
	public View getViewById(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap<>();
		}

		View view;
		if (this.viewCache.get(id) == null) {
			view = this.findViewById(id);
			this.viewCache.put(id, view);
		} else {
			view = this.viewCache.get(id);
		}

		return view;
	}

	public static final class Companion {

		private Companion() {
			// empty
		}

		@TargetApi(17)
		public final boolean isKeyguardWidget(Intent intent) {
			Intrinsics.checkParameterIsNotNull(intent, "intent");
			// Reads the host category from the widget options bundle. The default -1, used when
			// the key is absent, never equals the keyguard category.
			return AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD == intent.getBundleExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS)
					.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
		}
	}
}

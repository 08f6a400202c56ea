/*
 * Shows a view model's history of note strings as a horizontally paged list and lets the user copy
 * the note in view. onCreate sets up a horizontal layout manager with a pager snap helper, then
 * observes the history. Each update swaps in a new adapter and invalidates the options menu, so
 * onPrepareOptionsMenu rechecks whether Copy is enabled. Copy passes the first visible position
 * from the same layout manager to the view model.
 */
package com.evdero.stickynotecommon.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.evdero.stickynotecommon.R;

import java.util.HashMap;
import java.util.List;

public final class StickyNoteHistoryActivity
  extends AppCompatActivity
{
  /**
   * Maps an Integer view id to its View, created lazily on the first lookup.
   */
  private HashMap viewCache;
  private ClipboardHistoryViewModel viewModel;
  private LinearLayoutManager layoutManager;
  
  // Looks up a view by id once and caches it for later calls.
  public View findCachedView(int viewId)
  {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View cachedView = (View) this.viewCache.get(Integer.valueOf(viewId));
    View view = cachedView;
    // A missing id stores null, so it is looked up again on every call.
    if (cachedView == null) {
      view = findViewById(viewId);
      this.viewCache.put(Integer.valueOf(viewId), view);
    }
    return view;
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sticky_note_history);
    setSupportActionBar((Toolbar) findCachedView(R.id.toolbar));
    // false keeps the normal item order; onOptionsItemSelected reads from this same manager.
    this.layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
    RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.sticky_note_recycler_view);
    recyclerView.setLayoutManager(this.layoutManager);
    // The snap helper settles scrolling on one note at a time, which lets the first visible
    // position stand for the note in view.
    new PagerSnapHelper().attachToRecyclerView(recyclerView);
    // The provider returns the same view model instance across configuration changes, so the
    // history survives rotation.
    this.viewModel = ViewModelProviders.of(this).get(ClipboardHistoryViewModel.class);
    // Observing with the activity as owner delivers updates only while it is started and removes
    // the observer when it is destroyed.
    this.viewModel.getHistory().observe(this, new Observer<List<String>>()
    {
      @Override
      public void onChanged(List<String> stickyNotes)
      {
        RecyclerView noteList = (RecyclerView) StickyNoteHistoryActivity.this.findCachedView(R.id.sticky_note_recycler_view);
        // Passing true removes and recycles the existing item views, since the new adapter's list
        // may differ in size and content.
        noteList.swapAdapter(new StickyNoteAdapter(stickyNotes), true);
        // Forces onPrepareOptionsMenu to run again so the Copy item follows the new list.
        StickyNoteHistoryActivity.this.invalidateOptionsMenu();
      }
    });
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem copyItem = menu.findItem(R.id.action_copy);
    List<String> stickyNotes = this.viewModel.getHistory().getValue();
    // Copy is enabled only while the history holds at least one note; the menu can come before
    // the background load delivers it.
    copyItem.setEnabled(stickyNotes != null && !stickyNotes.isEmpty());
    return super.onPrepareOptionsMenu(menu);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.sticky_note_history_menu, menu);
    return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item != null && item.getItemId() == R.id.action_copy)
    {
      // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no item is laid
      // out.
      this.viewModel.copyToClipboard(this.layoutManager.findFirstVisibleItemPosition());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public static final class StickyNoteAdapter
          extends RecyclerView.Adapter<StickyNoteAdapter.StickyNoteViewHolder>
  {
    /**
     * Holds the list it was given, so positions index straight into the observed history.
     */
    private final List<String> stickyNotes;
    
    public StickyNoteAdapter(List<String> notes)
    {
      this.stickyNotes = notes;
    }
    
    public int getItemCount()
    {
      return this.stickyNotes.size();
    }
    
    public StickyNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticky_note_history_view_holder, parent, false);
      return new StickyNoteViewHolder(itemView);
    }
    
    public void onBindViewHolder(StickyNoteViewHolder holder, int position)
    {
      holder.getNoteText().setText(this.stickyNotes.get(position));
    }
    
    public static final class StickyNoteViewHolder
            extends RecyclerView.ViewHolder
    {
      private final TextView noteText;
      
      public final TextView getNoteText()
      {
        return this.noteText;
      }
      
      public StickyNoteViewHolder(View view)
      {
        super(view);
        // Looks the text view up once per holder, so onBindViewHolder only sets its text.
        TextView ref = (TextView) view.findViewById(
                R.id.sticky_note_text);
        
        this.noteText = ref;
      }
    }
  }
}

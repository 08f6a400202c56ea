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
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class StickyNoteHistoryActivity
  extends AppCompatActivity
{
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
    // A stored null looks the same as a miss, so ids absent from the layout are looked up again on
    // every call.
    if (cachedView == null) {
      view = findViewById(viewId);
      this.viewCache.put(Integer.valueOf(viewId), view);
    }
    return view;
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(com.evdero.stickynotecommon.R.layout.activity_sticky_note_history);
    setSupportActionBar((Toolbar) findCachedView(com.evdero.stickynotecommon.R.id.toolbar));
    // false keeps the normal item order; onOptionsItemSelected reads from this same manager.
    this.layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
    RecyclerView recyclerView = (RecyclerView) findCachedView(com.evdero.stickynotecommon.R.id.sticky_note_recycler_view);
    LinearLayoutManager recyclerViewLayoutManager = this.layoutManager;
    recyclerView.setLayoutManager(recyclerViewLayoutManager);
    new PagerSnapHelper().attachToRecyclerView((RecyclerView) findCachedView(com.evdero.stickynotecommon.R.id.sticky_note_recycler_view));
    // Scoped to this activity, so the same view model instance outlives configuration changes.
    ViewModel model =
        ViewModelProviders.of(this).get(ClipboardHistoryViewModel.class);
    
    this.viewModel = ((ClipboardHistoryViewModel)model);
    ClipboardHistoryViewModel historyViewModel = this.viewModel;
    // Tied to this activity's lifecycle, so updates stop arriving once it is destroyed.
    historyViewModel.getHistory().observe(this, new Observer<List<String>>()
    {
      @Override
      public void onChanged(List<String> stickyNotes)
      {
        RecyclerView noteList = (RecyclerView) StickyNoteHistoryActivity.this.findCachedView(com.evdero.stickynotecommon.R.id.sticky_note_recycler_view);
        // A new adapter is built for each emitted list; passing true drops and recycles the views
        // bound to the old one.
        noteList.swapAdapter(new StickyNoteAdapter(stickyNotes), true);
        // Re-runs onPrepareOptionsMenu so the copy action's enabled state follows each new history
        // list.
        StickyNoteHistoryActivity.this.invalidateOptionsMenu();
      }
    });
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem copyItem = menu.findItem(com.evdero.stickynotecommon.R.id.action_copy);
    ClipboardHistoryViewModel historyViewModel = this.viewModel;
    Object stickyNotes = historyViewModel.getHistory().getValue();
    // Copy is enabled only while the history holds at least one note; the menu can come before
    // the background load delivers it.
    copyItem.setEnabled(stickyNotes != null && ((Collection)stickyNotes).isEmpty() ^ true);
    return super.onPrepareOptionsMenu(menu);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(com.evdero.stickynotecommon.R.menu.sticky_note_history_menu, menu);
    return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Integer itemId;
    if (item != null) {
      itemId = Integer.valueOf(
          item.getItemId());
    } else {
      itemId = null;
    }
    int copyActionId = com.evdero.stickynotecommon.R.id.action_copy;
    // A null item or any other id falls through to the default handling.
    if (itemId != null && itemId.intValue() == copyActionId)
    {
      ClipboardHistoryViewModel historyViewModel = this.viewModel;
      LinearLayoutManager recyclerViewLayoutManager = this.layoutManager;
      historyViewModel.copyToClipboard(recyclerViewLayoutManager.findFirstVisibleItemPosition());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public static final class StickyNoteAdapter
          extends RecyclerView.Adapter<StickyNoteAdapter.StickyNoteViewHolder>
  {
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
      // attachToRoot is false because the RecyclerView attaches item views itself.
      View itemView = LayoutInflater.from(parent.getContext()).inflate(com.evdero.stickynotecommon.R.layout.sticky_note_history_view_holder, parent, false);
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
        // Resolved once per holder so binding only sets text.
        TextView ref = (TextView) view.findViewById(
                com.evdero.stickynotecommon.R.id.sticky_note_text);
        
        this.noteText = ref;
      }
    }
  }
}

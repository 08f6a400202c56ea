/*
 * Exposes the repository's stored notes as a clipboard history and copies a chosen entry to the
 * system clipboard, confirming with a short toast.
 */
package com.evdero.stickynotecommon.history

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.evdero.stickynotecommon.R
import com.evdero.stickynotecommon.StickyNoteRepository

class ClipboardHistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: StickyNoteRepository = StickyNoteRepository(application)
    private val history: LiveData<MutableList<String>?> = repository.allNotes

    fun getHistory(): LiveData<MutableList<String>?> {
        return history
    }

    fun copyToClipboard(index: Int) {
        val context = getApplication<Application>().applicationContext

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the entry from the LiveData's current value, so call this only after the list has
        // loaded and with an index inside it; a null list or an out-of-range index throws.
        val clip = ClipData.newPlainText(null, history.value!![index])
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Lets list rows be reordered by dragging up or down and removed by swiping either way, changing
 * the adapter's items and notifying it.
 */
package app.audio;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    public SoundFilesAdapter adapter;

    public SwipeCallback(SoundFilesAdapter adapter) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A drag passes through neighbouring positions one step at a time, so repeated swaps carry
        // the row to its new place.
        Collections.swap(adapter.items, from, to);
        adapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Removal goes through the adapter, which updates its items.
        adapter.removeItem(viewHolder.getAdapterPosition());
    }
}

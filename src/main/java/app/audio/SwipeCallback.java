package app.audio;

import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    public DateDialog adapter;

    public SwipeCallback(DateDialog adapter) {
        // Allows dragging up and down and swiping toward either side.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        this.adapter = adapter;
    }
}

/*
 * Handles a long press on a row's play view by opening that row's show-more menu, for either
 * adapter. The constructor used sets kind, which picks the branch and decides how owner is cast: 0
 * for AudioAdapter, 1 for VideoAdapter. The position comes from the pressed view's holder, and
 * anchor is the row view in which the menu button is looked up.
 */
package app.audio;

import android.view.View;

import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MyProjectsFragment;

public final class LongClickHandler implements View.OnLongClickListener {
    /**
     * 0 marks an AudioAdapter owner; any other value is treated as a VideoAdapter.
     */
    public final int kind;
    public final Object owner;
    public final View anchor;

    public LongClickHandler(AudioAdapter owner, View anchor) {
        this.kind = 0;
        this.owner = owner;
        this.anchor = anchor;
    }

    public LongClickHandler(VideoAdapter owner, View anchor) {
        this.kind = 1;
        this.owner = owner;
        this.anchor = anchor;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                AudioAdapter adapter = (AudioAdapter) owner;
                View anchorView = anchor;
                if (adapter.listener != null) {
                    // The audio branch turns scrolling on, while the audio click listener turns it
                    // off for the same menu.
                    AudioUtils.setScrollEnabled(adapter.recyclerView, true);
                    int position = ((AudioAdapter.AudioViewHolder) adapter.recyclerView.getChildViewHolder(view)).getLayoutPosition();
                    adapter.listener.onShowMore(anchorView.findViewById(R.id.show_more), position);
                }
                // A handled long press is consumed, so no normal click follows the menu.
                return adapter.listener != null;
            }
            default: {
                VideoAdapter adapter = (VideoAdapter) owner;
                View anchorView = anchor;
                // Returning false lets the press go on to normal click handling.
                if (adapter.listener == null) return false;
                AudioUtils.setScrollEnabled(adapter.recyclerView, false);
                int position = ((VideoAdapter.VideoViewHolder) adapter.recyclerView.getChildViewHolder(view)).getLayoutPosition();
                // The listener must implement ProjectListener, or this cast throws a
                // ClassCastException.
                MyProjectsFragment.ProjectListener listener = (MyProjectsFragment.ProjectListener) adapter.listener;
                View showMore = anchorView.findViewById(R.id.video_show_more);
                listener.onShowMore(showMore, position);
                // Returns true here to consume the long press, as the audio branch does.
                return true;
            }
        }
    }
}

/*
 * On a long press of a song row, opens the player for that song, but only while the adapter has a
 * selection listener.
 */
package app.audio;

import android.view.View;

import com.dranolio.fragments.ChooseSongFragment;

public class AudioLongClickListener implements View.OnLongClickListener
{
    public final SongAdapter adapter;

    public AudioLongClickListener(final SongAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(final View view) {
        final SongAdapter adapter = this.adapter;
        if (adapter.selectionListener != null) {
            // The adapter's row position indexes the fragment's selectedSongs, not the adapter's
            // items, so both lists must stay in the same order.
            final int layoutPosition = ((SongAdapter.ViewHolder)adapter.recyclerView.getChildViewHolder(view)).getLayoutPosition();
            final ChooseSongFragment.SongListener listener = (ChooseSongFragment.SongListener)this.adapter.selectionListener;
            final SongItem songItem = listener.fragment.selectedSongs.get(layoutPosition);
            String extension = songItem.path;
            if (extension == null) {
                extension = null;
            }
            else {
                // Keeps the text after the last dot, e.g. "/a/b.mp3" gives "mp3"; a path with no
                // dot yields the whole path, since lastIndexOf returns -1.
                extension = extension.substring(extension.lastIndexOf(".") + 1);
            }
            final AudioItem audioItem3 = new AudioItem(songItem.title, songItem.artist, extension, songItem.path, songItem.id, songItem.isExternal);
            listener.fragment.activity.showPlayer(audioItem3);
            listener.fragment.activity.searchCollapsing = true;
            // Returning true consumes the press; with no listener, false lets normal handling run.
            return true;
        }
        return false;
    }
}

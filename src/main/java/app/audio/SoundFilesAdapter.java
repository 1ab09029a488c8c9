/*
 * Shows recorded audio clips as rows with a play area and a more-options button. Clicks go through
 * one listener that does nothing until callback is set and then treats callback as a
 * SoundFilesCallback. The options button locks list scrolling, stores the row in the fragment and
 * opens a popup; closing the popup unlocks scrolling again through AudioListObserver. removeItem
 * takes a row out of the fragment's audios and frees its native audio only when the join list does
 * not hold it.
 */
package app.audio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.JNI;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MainFragment;

import app.model.RecordedAudio;
import app.ui.SoundFilesCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public class SoundFilesAdapter extends RecyclerView.Adapter
{
    public Callback callback;
    public RecyclerView recyclerView;
    public ArrayList<RecordedAudio> items;
    public View.OnClickListener clickListener;
    
    public SoundFilesAdapter(final RecyclerView recyclerView) {
        this.items = null;
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (SoundFilesAdapter.this.callback != null) {
                    final int id = view.getId();
                    if (id != R.id.audio_play) {
                        if (id == R.id.show_more) {
                            // Scrolling stays off while the popup is open; the dismiss listener
                            // set below turns it back on.
                            AudioUtils.setScrollEnabled(SoundFilesAdapter.this.recyclerView, false);
                            // The button sits two levels below the row's root, so the
                            // grandparent's holder gives the row position. That position is stored
                            // in menuPosition for the fragment's menu item handler.
                            final int layoutPosition2 = ((ViewHolder)SoundFilesAdapter.this.recyclerView.getChildViewHolder((View)view.getParent().getParent())).getLayoutPosition();
                            final SoundFilesCallback soundFilesCallback = (SoundFilesCallback)SoundFilesAdapter.this.callback;
                            final MainFragment fragment = soundFilesCallback.fragment;
                            fragment.menuPosition = layoutPosition2;
                            final PopupMenu popupMenu = new PopupMenu(fragment.mainActivity, view);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_sound_files_options, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(soundFilesCallback.fragment);
                            popupMenu.setOnDismissListener(new AudioListObserver(soundFilesCallback));
                            try {
                                // force the popup menu to show item icons
                                final Field declaredField = PopupMenu.class.getDeclaredField("mPopup");
                                declaredField.setAccessible(true);
                                ((MenuPopupHelper)declaredField.get(popupMenu)).setForceShowIcon(true);
                            }
                            catch (Exception ex) {
                                // If the reflection fails, the menu still opens, only without
                                // forced icons.
                                ex.printStackTrace();
                            }
                            popupMenu.show();
                        }
                    }
                    else {
                        final int layoutPosition = ((ViewHolder)SoundFilesAdapter.this.recyclerView.getChildViewHolder(view)).getLayoutPosition();
                        final SoundFilesCallback soundFilesCallback = (SoundFilesCallback)SoundFilesAdapter.this.callback;
                        // getLayoutPosition returns -1 for a holder not yet laid out, and such a
                        // click is skipped.
                        if (layoutPosition >= 0) {
                            // Reads from the fragment's audios, not from items.
                            final RecordedAudio recordedAudio = soundFilesCallback.fragment.audios.get(layoutPosition);
                            // Artist and format are passed empty; mediaId and isExternal decide
                            // how AudioItem resolves its Uri.
                            final AudioItem audioItem = new AudioItem(recordedAudio.title, "", "", recordedAudio.path, recordedAudio.mediaId, recordedAudio.isExternal);
                            soundFilesCallback.fragment.mainActivity.showPlayer(audioItem);
                        }
                    }
                }
            }
        };
        this.recyclerView = recyclerView;
    }
    
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
        final ViewHolder viewHolder = (ViewHolder)holder;
        try {
            final RecordedAudio recordedAudio = this.items.get(n);
            // Clears any background colour left on a reused row; 0 is fully transparent.
            viewHolder.background.setBackgroundColor(0);
            viewHolder.title.setText(recordedAudio.title);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        final View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sound_file, viewGroup, false);
        inflate.findViewById(R.id.show_more).setOnClickListener(this.clickListener);
        inflate.findViewById(R.id.audio_play).setOnClickListener(this.clickListener);
        return new ViewHolder(inflate);
    }
    
    /**
     * Removes row n from audios. Native resources are freed only if the reel does not hold the
     * same object.
     */
    public void removeItem(final int n) {
        final MainFragment fragment = ((SoundFilesCallback)this.callback).fragment;
        final RecordedAudio recordedAudio = fragment.audios.remove(n);
        final int nativeId = recordedAudio.nativeId;
        // Searches joinList by identity with ==, so an equal but distinct object does not count as
        // in use.
        final Iterator<RecordedAudio> iterator = fragment.mainActivity.joinList.iterator();
        boolean b = false;
        while (true) {
            final boolean hasNext = iterator.hasNext();
            b = false;
            if (!hasNext) {
                break;
            }
            if (iterator.next() == recordedAudio) {
                b = true;
                break;
            }
        }
        // only release the audio when it is not used in the reel
        if (!b) {
            synchronized (fragment.mainActivity.audioSources) {
                fragment.mainActivity.audioSources.remove(recordedAudio);
            }
            // Items loaded from a source are released by path; all others are stopped by the
            // nativeId read above.
            if (recordedAudio.fromSource) {
                JNI.releaseAudioSource(recordedAudio.path);
            }
            else {
                JNI.stopItJni(true, nativeId);
            }
            recordedAudio.release();
        }
        fragment.updateEmptyView();
        // Animates only row n away instead of rebinding the whole list.
        this.notifyItemRemoved(n);
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout background;
        public TextView title;
        
        public ViewHolder(final View view) {
            super(view);
            this.background = (RelativeLayout)this.itemView.findViewById(R.id.bkg_to_color);
            this.title = (TextView)this.itemView.findViewById(R.id.title);
        }
    }
    
    public interface Callback {
    }
}

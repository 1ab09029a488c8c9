/*
 * Lists audio songs as checkable rows for the song chooser and tracks how many are checked. Clicks
 * on a row's play area or checkbox container both go through toggleSelection. It flips the item's
 * isChecked flag, adjusts selectedCount, and enables the chooser's confirm button while the count
 * is above zero. A long press on the play area opens the player through AudioLongClickListener.
 * items must be assigned before the adapter is used, since it starts null and getItemCount reads
 * its size.
 */
package app.audio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.ChooseSongFragment;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter
{
    public View.OnClickListener clickListener;
    public ArrayList<SongItem> items;
    public RecyclerView recyclerView;
    public SelectionListener selectionListener;
    /**
     * Changed only by toggleSelection; it matches the checked items as long as no other code sets
     * isChecked.
     */
    public int selectedCount;
    
    public SongAdapter(final RecyclerView recyclerView) {
        this.items = null;
        this.selectedCount = 0;
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SongAdapter.this.toggleSelection(view);
            }
        };
        this.recyclerView = recyclerView;
    }
    
    public final void toggleSelection(final View view) {
        if (this.selectionListener == null) {
            return;
        }
        // The play area re-enters with the checkbox container found inside it, so both areas
        // toggle the same row; other ids are ignored.
        final int id = view.getId();
        if (id != R.id.audio_play) {
            if (id == R.id.row_checkbox_cont) {
                // The container sits two levels below the row's root view, so its grandparent is
                // the child the RecyclerView knows.
                final int layoutPosition = ((ViewHolder)this.recyclerView.getChildViewHolder((View)view.getParent().getParent())).getLayoutPosition();
                final CheckBox checkBox = (CheckBox)view.findViewById(R.id.row_checkbox);
                if (this.items.get(layoutPosition).isChecked) {
                    this.selectedCount--;
                    this.items.get(layoutPosition).isChecked = false;
                    checkBox.setChecked(false);
                }
                else {
                    this.selectedCount++;
                    this.items.get(layoutPosition).isChecked = true;
                    checkBox.setChecked(true);
                }
                final SelectionListener selectionListener = this.selectionListener;
                final int selectedCount = this.selectedCount;
                // selectionListener is assumed to be a ChooseSongFragment.SongListener; the
                // SelectionListener interface itself has no methods.
                final ChooseSongFragment.SongListener songListener = (ChooseSongFragment.SongListener)selectionListener;
                // E.g. checking one row takes the count from 0 to 1 and enables fab_check;
                // unchecking it again returns the count to 0 and disables the button.
                if (selectedCount > 0) {
                    final ChooseSongFragment fragment = songListener.fragment;
                    fragment.activity.enableButton(fragment.rootView.findViewById(R.id.fab_check));
                }
                else {
                    final ChooseSongFragment fragment2 = songListener.fragment;
                    fragment2.activity.disableButton(fragment2.rootView.findViewById(R.id.fab_check));
                }
                // Rebinds all rows, which reapplies each item's isChecked to its checkbox.
                this.notifyDataSetChanged();
            }
        }
        else {
            this.toggleSelection(view.findViewById(R.id.row_checkbox_cont));
        }
    }
    
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
        final ViewHolder viewHolder = (ViewHolder)holder;
        try {
            final SongItem selectedSong = this.items.get(n);
            viewHolder.titleView.setText(selectedSong.title);
            final String artist = selectedSong.artist;
            // A null artist or the literal "<unknown>" shows as blank.
            if (artist != null && !artist.equals("<unknown>")) {
                viewHolder.artistView.setText(selectedSong.artist);
            }
            else {
                viewHolder.artistView.setText("");
            }
            viewHolder.albumView.setText(selectedSong.album);
            viewHolder.checkBox.setChecked(selectedSong.isChecked);
            final ImageView iconView = viewHolder.iconView;
            // Icons follow a fixed priority of ringtone, then alarm, then notification, else
            // music; e.g. an item flagged both ringtone and alarm gets the phone icon.
            if (selectedSong.isRingtone) {
                iconView.setImageResource(R.drawable.ic_phone_24dp);
            }
            else if (selectedSong.isAlarm) {
                iconView.setImageResource(R.drawable.ic_alarm_24dp);
            }
            else if (selectedSong.isNotification) {
                iconView.setImageResource(R.drawable.ic_notifications_24dp);
            }
            else {
                iconView.setImageResource(R.drawable.ic_music_note_24dp);
            }
        }
        catch (Exception ex) {
            // A failed bind only logs, and the row keeps showing whatever it held before.
            ex.printStackTrace();
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        final View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_eligible_audios, viewGroup, false);
        inflate.findViewById(R.id.row_checkbox_cont).setOnClickListener(this.clickListener);
        inflate.findViewById(R.id.audio_play).setOnClickListener(this.clickListener);
        inflate.findViewById(R.id.audio_play).setOnLongClickListener(new AudioLongClickListener(this));
        return new ViewHolder(inflate);
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView albumView;
        public TextView artistView;
        public CheckBox checkBox;
        public ImageView iconView;
        public TextView titleView;
        
        public ViewHolder(final View view) {
            super(view);
            this.titleView = (TextView)this.itemView.findViewById(R.id.row_title);
            this.artistView = (TextView)this.itemView.findViewById(R.id.row_artist);
            this.albumView = (TextView)this.itemView.findViewById(R.id.row_album);
            this.iconView = (ImageView)this.itemView.findViewById(R.id.row_icon);
            this.checkBox = (CheckBox)this.itemView.findViewById(R.id.row_checkbox);
        }
    }
    
    public interface SelectionListener {
    }
}

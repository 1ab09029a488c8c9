/*
 * Shows AudioItem rows in a RecyclerView and passes row taps on to an AudioActionListener.
 * onCreateViewHolder attaches one shared click listener to each row's play, checkbox-container and
 * show-more views. That listener finds the row position through the RecyclerView's view holder and
 * calls onPlay, onCheckedChanged or onShowMore. A LongClickHandler on the play view also opens the
 * show-more menu. The audios list must be set before the RecyclerView asks for a count. In
 * onBindViewHolder, selectionMode decides whether each row shows a checkbox or a music symbol.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.R;

import java.util.ArrayList;

public class AudioAdapter extends RecyclerView.Adapter {
    public AudioActionListener listener;
    /**
     * Starts as null, so getItemCount throws a NullPointerException until a list is assigned.
     */
    public ArrayList<AudioItem> audios = null;
    public boolean selectionMode = false;
    /**
     * Changed only by checkbox-container taps in selection mode. It is never recomputed from the
     * items' selected flags.
     */
    public int selectedCount = 0;
    public RecyclerView recyclerView;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index;
            // With no listener set, every tap is ignored, including checkbox toggles.
            if(listener != null)
                switch (v.getId()) {
                    case R.id.audio_play:
                        listener.onPlay(positionOf(AudioAdapter.this, v));
                        break;
                    case R.id.checkbox_cont:
                        if(selectionMode) {
                            // Here v is the checkbox container, so the checkbox is looked up
                            // inside it.
                            CheckBox chkBox = v.findViewById(R.id.row_checkbox);
                            boolean checked = !chkBox.isChecked();
                            // The pre-increment result is assigned back. For example, with a count
                            // of 2 and an unchecked box, the box becomes checked and the count
                            // becomes 3.
                            selectedCount = checked ? ++selectedCount : --selectedCount;
                            chkBox.setChecked(checked);
                            View parent = (View) v.getParent();
                            // The container's parent must be the row view attached directly to the
                            // RecyclerView, or positionOf throws. The listener receives the
                            // position and the new state.
                            index = positionOf(AudioAdapter.this, parent);
                            listener.onCheckedChanged(index, checked, selectedCount);
                        }
                        break;
                    case R.id.show_more:
                        // Scrolling is switched off before the menu is requested.
                        AudioUtils.setScrollEnabled(recyclerView, false);
                        index = positionOf(AudioAdapter.this, (View) v.getParent());
                        listener.onShowMore(v, index);
                        break;
                }
        }
    };

    public AudioAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Throws ClassCastException or IllegalArgumentException if view is not a direct child row of this
     * RecyclerView.
     */
    public static int positionOf(AudioAdapter adapter, View view) {
        // getChildViewHolder needs the row view itself, not a view nested inside it.
        AudioViewHolder vh = (AudioViewHolder) adapter.recyclerView.getChildViewHolder(view);
        // The layout position can differ from the adapter position while an update is still
        // waiting to be laid out.
        return vh.getLayoutPosition();
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AudioViewHolder holder = (AudioViewHolder) viewHolder;
        try {
            AudioItem audioItem = audios.get(position);
            holder.titleView.setText(audioItem.title);

            // The label depends only on whether "mp3" appears anywhere in the path. For example,
            // "/mp3s/a.wav" is shown as mp3, and every other path is shown as m4a.
            if(audioItem.path.contains("mp3")) {
                holder.checkboxContainer.setBackgroundResource(R.drawable.selector_mp3_bg);
                holder.extensionView.setText("mp3");
            } else {
                holder.checkboxContainer.setBackgroundResource(R.drawable.selector_m4a_bg);
                holder.extensionView.setText("m4a");
            }

            if(selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.musicSymbol.setVisibility(View.GONE);
                // Recycled holders keep their old checkbox state, so it is restored from the item
                // each time.
                holder.checkBox.setChecked(audioItem.selected);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.musicSymbol.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
            // A failure such as a position beyond the list is only printed, and the row keeps
            // whatever it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.item_my_audios, parent, false);

        view.findViewById(R.id.show_more).setOnClickListener(clickListener);
        view.findViewById(R.id.checkbox_cont).setOnClickListener(clickListener);
        view.findViewById(R.id.audio_play).setOnClickListener(clickListener);
        // The whole row is passed as the anchor, so the long press can find the row's show-more
        // view.
        view.findViewById(R.id.audio_play).setOnLongClickListener(new LongClickHandler(this, view));

        AudioViewHolder holder = new AudioViewHolder(view);
        return holder;
    }

    public interface AudioActionListener {
        void onPlay(int position);
        void onShowMore(View view, int position);
        void onCheckedChanged(int position, boolean isChecked, int selectedCount);
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, extensionView;
        public RelativeLayout checkboxContainer;
        public ImageView musicSymbol;
        public CheckBox checkBox;

        public AudioViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.audio_title);
            extensionView = itemView.findViewById(R.id.row_extension);
            checkboxContainer = itemView.findViewById(R.id.checkbox_cont);
            checkBox = itemView.findViewById(R.id.row_checkbox);
            musicSymbol = itemView.findViewById(R.id.row_music_symbol);
        }
    }
}

/*
 * Lists the projects of a MyProjectsFragment in a RecyclerView, reading fragment.projects directly
 * instead of keeping its own list. onCreateViewHolder attaches one shared click listener to each
 * row. That listener opens the show-more menu, opens a project, or toggles a selection; in
 * selection mode, a tap on the play area toggles the row just as the checkbox does.
 * toggleSelection keeps selectedCount, the project's selected flag and the fragment's menu in
 * step. The listener must also be a MyProjectsFragment.ProjectListener, because it is cast to one
 * whenever a menu is shown.
 */
package app.audio;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MyProjectsFragment;

import com.dranolio.db.Project;

import app.text.Strings;

import java.io.File;
import java.util.Date;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Applied only in onBindViewHolder, so rows reflect a change only once they are rebound.
     */
    public boolean selectionMode;

    public RecyclerView recyclerView;
    public VideoActionListener listener;
    public MyProjectsFragment fragment;
    /**
     * Stays null when the fragment had no context at construction.
     */
    public String thumbnailDir;
    public int selectedCount = 0;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, every tap is ignored, including opening and selecting
            // projects.
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.video_show_more:
                        AudioUtils.setScrollEnabled(recyclerView, true);
                        // The button's parent must be the row view attached directly to the
                        // RecyclerView.
                        int index2 = positionOf((View) v.getParent());
                        ((MyProjectsFragment.ProjectListener) listener).onShowMore(v, index2);
                        break;
                    case R.id.row_play_video:
                        if (selectionMode) {
                            // The checkbox container is looked up inside the play view, so the
                            // toggle needs that container to lie within it.
                            toggleSelection(VideoAdapter.this, v.findViewById(R.id.checkbox_cont));
                        } else {
                            int index = positionOf(v);
                            // The layout position indexes straight into the fragment's project
                            // list.
                            fragment.openProject(fragment.projects.get(index));
                        }
                        break;
                    case R.id.checkbox_cont:
                        toggleSelection(VideoAdapter.this, v);
                        break;
                }
            }
        }
    };

    public VideoAdapter(MyProjectsFragment fragment, RecyclerView recyclerView) {
        this.selectionMode = false;
        this.fragment = fragment;
        this.recyclerView = recyclerView;

        // getContext returns null when the fragment is not attached.
        Context context = fragment.getContext();
        if (context != null) {
            File file = new File(context.getFilesDir(), "thumbnails");
            file.mkdirs();
            thumbnailDir = file.getAbsolutePath();
            if (!thumbnailDir.endsWith("/")) {
                // For example, ".../files/thumbnails" becomes ".../files/thumbnails/".
                thumbnailDir = Strings.concat(new StringBuilder(), thumbnailDir, "/");
            }
        }
    }

    /**
     * Here v is a checkbox container whose parent is the row. For example, with a count of 1, an
     * unchecked box becomes checked, the count becomes 2, the project is marked selected, and
     * updateMenuItems(2) is called.
     */
    public static void toggleSelection(VideoAdapter adapter, View v) {
        CheckBox chkBox = v.findViewById(R.id.row_checkbox);
        boolean checked = !chkBox.isChecked();
        adapter.selectedCount = checked ? adapter.selectedCount + 1 : adapter.selectedCount - 1;
        chkBox.setChecked(checked);
        int index = adapter.positionOf((View) v.getParent());
        adapter.fragment.projects.get(index).selected = checked;
        adapter.fragment.updateMenuItems(adapter.selectedCount);
    }

    public final int positionOf(View view) {
        VideoViewHolder holder = (VideoViewHolder) recyclerView.getChildViewHolder(view);
        return holder.getLayoutPosition();
    }

    @Override
    public int getItemCount() {
        //returning the number of projects
        synchronized (fragment.projects) {
            return fragment.projects.size();
        }
    }

    //binding each item in the view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            VideoViewHolder holder = (VideoViewHolder) viewHolder;
            Project project = fragment.projects.get(position);
            holder.titleView.setText(project.title);
            holder.sizeView.setText(project.size);
            // project.date is read as epoch milliseconds and formatted with the device's date
            // format.
            holder.dateView.setText(DateFormat.getDateFormat(fragment.getContext()).format(new Date(project.date)));

            if (selectionMode) {
                // Rows are dimmed to 40 percent opacity while selecting.
                holder.thumbnailView.setAlpha((float) 0.4);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(project.selected);
                // The container is clickable only in selection mode. onBindViewHolder turns
                // clicking off again after setOnClickListener in onCreateViewHolder made it
                // clickable.
                holder.checkboxContainer.setClickable(true);
            } else {
                holder.thumbnailView.setAlpha((float) 1);
                holder.checkBox.setVisibility(View.GONE);
                holder.checkboxContainer.setClickable(false);
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch for the
            // bind failure to be only printed.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //create views to load items
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_projects, parent, false);

        //setting onclicks
        view.findViewById(R.id.video_show_more).setOnClickListener(clickListener);
        view.findViewById(R.id.checkbox_cont).setOnClickListener(clickListener);
        view.findViewById(R.id.row_play_video).setOnClickListener(clickListener);
        // This constructor gives kind 1, so the handler takes its video branch.
        view.findViewById(R.id.row_play_video).setOnLongClickListener(new LongClickHandler(this, view));
        return new VideoViewHolder(view);
    }

    /**
     * Declares no methods. Callers cast the listener to ProjectListener to use it.
     */
    public interface VideoActionListener {
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView sizeView;
        public RelativeLayout checkboxContainer;
        public CheckBox checkBox;

        public VideoViewHolder(View view) {
            super(view);
            //getting item's views by ids
            this.titleView = view.findViewById(R.id.video_title);
            this.sizeView = view.findViewById(R.id.video_size);
            this.dateView = view.findViewById(R.id.video_date);
            TextView durationView = view.findViewById(R.id.video_duration);
            this.checkBox = view.findViewById(R.id.row_checkbox);
            this.thumbnailView = view.findViewById(R.id.thumbnail);
            this.checkboxContainer = view.findViewById(R.id.checkbox_cont);
        }
    }
}

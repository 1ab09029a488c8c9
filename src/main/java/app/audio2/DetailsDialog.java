/*
 * Shows one audio file's metadata in a dialog. The caller fills the public string fields,
 * onCreateView inflates the layout, and onActivityCreated copies each field into its text view
 * once that view exists. The artist row is hidden when the artist is missing, empty or equal to
 * the media store's unknown marker.
 */
package app.audio2;

import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranolio.audiojoiner.R;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DetailsDialog extends AppCompatDialogFragment {

    /**
     * These fields are read only in onActivityCreated, so they must be assigned before the
     * dialog's view is created; later changes are not shown.
     */
    public String title;
    public String artist;
    public String path;
    public String dateAdded;
    public String size;
    public String mime;
    public String duration;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();

        ((TextView) view.findViewById(R.id.detail_title)).setText(title);

        // Visibility is set in both branches, so the row always follows the current artist value
        // rather than the layout's default.
        if (artist == null || artist.isEmpty() || artist.equals(MediaStore.UNKNOWN_STRING)) {
            view.findViewById(R.id.artist_container).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.artist_container).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.detail_artist)).setText(artist);
        }

        ((TextView) view.findViewById(R.id.detail_path)).setText(path);
        ((TextView) view.findViewById(R.id.detail_date_added)).setText(dateAdded);
        ((TextView) view.findViewById(R.id.details_size)).setText(size);
        ((TextView) view.findViewById(R.id.details_mime)).setText(mime);
        ((TextView) view.findViewById(R.id.details_duration)).setText(duration);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.diag_audio_details, container, false);
    }
}

/*
 * Holds the state for an audio list screen: a mode, a search query and a LiveData that receives
 * the loaded list. startLoading runs BackgroundTask on a new thread, which reads these fields and
 * posts the result.
 */
package app.audio;

import android.app.Application;
import android.provider.MediaStore;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dranolio.audiojoiner.MainActivity;

import java.util.ArrayList;

public class AudioListViewModel extends AndroidViewModel {
    /**
     * Columns read for each MediaStore row when the list is built; DATA gives the file path, and
     * rows without one are dropped.
     */
    public static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MainActivity.displayNameColumn,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.MediaColumns.DATA
    };

    public static final Object LOCK = new Object();
    /**
     * Never assigned here, so it must be set before startLoading, because the background task
     * posts its list into it.
     */
    public MutableLiveData<ArrayList<AudioItem>> results;
    public Application application;
    public String query = "";
    /**
     * A mode of 1 lists recordings; any other value lists the music folder.
     */
    public int mode;

    public AudioListViewModel(Application application) {
        super(application);
        this.application = application;
    }

    public void startLoading() {
        new Thread(new BackgroundTask(this)).start();
    }

}

/*
 * Lets one class serve as LiveData observer, popup-dismiss listener and Uri callback for several
 * screens; kind records which constructor built it, and so how target is cast. onChanged replaces
 * a fragment's list with the emitted one and updates its loading panel, adapter and menu.
 * onDismiss turns scrolling back on for the list behind a closed popup menu. onUriPicked finishes
 * an export by storing the picked Uri in the creator service and broadcasting the result locally.
 * Each method casts target without checking kind, so an instance must only be registered for the
 * callback that matches its constructor.
 */
package app.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranolio.audiojoiner.AudioCreatorCallback;
import com.dranolio.audiojoiner.AudioCreatorService;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MyAudiosFragment;
import com.dranolio.fragments.MyProjectsFragment;
import com.dranolio.fragments.RecordingsFragment;

import app.ui.SoundFilesCallback;

import java.util.ArrayList;

public final class AudioListObserver implements UriCallback, PopupMenu.OnDismissListener, Observer<Object>
{
    /**
     * Holds the object given to the constructor; its runtime type must match kind, since every
     * method casts it unchecked.
     */
    public final Object target;
    // selects which kind of target this instance serves
    public final int kind;

    /**
     * Kind values by constructor: 0 creator callback, 1 activity, 2 sound-files callback, 3 audios
     * fragment, 5 project listener, 6 recordings fragment, 7 recording listener.
     */
    public AudioListObserver(final MainActivity o) {
        this.kind = 1;
        this.target = o;
    }

    public AudioListObserver(final AudioCreatorCallback o) {
        this.kind = 0;
        this.target = o;
    }

    public AudioListObserver(final MyAudiosFragment o) {
        this.kind = 3;
        this.target = o;
    }

    public AudioListObserver(final MyProjectsFragment.ProjectListener o) {
        this.kind = 5;
        this.target = o;
    }

    public AudioListObserver(final RecordingsFragment.RecordingListener o) {
        this.kind = 7;
        this.target = o;
    }

    public AudioListObserver(final RecordingsFragment o) {
        this.kind = 6;
        this.target = o;
    }

    public AudioListObserver(final SoundFilesCallback o) {
        this.kind = 2;
        this.target = o;
    }

    @Override
    public void onChanged(final Object o) {
        // Kind 3 updates MyAudiosFragment; every other kind is cast to RecordingsFragment, so only
        // kinds 3 and 6 fit as list observers.
        switch (this.kind) {
            case 3: {
                final MyAudiosFragment myAudiosFragment = (MyAudiosFragment)this.target;
                // The emitted value must be an ArrayList. The fragment keeps its own list object
                // and only its contents are replaced, so the adapter keeps the same reference.
                final ArrayList list = (ArrayList)o;
                synchronized (myAudiosFragment.items) {
                    myAudiosFragment.items.clear();
                }
                synchronized (myAudiosFragment.items) {
                    myAudiosFragment.items.addAll(list);
                }
                // With items the loading panel is hidden.
                // With an empty list it is shown again with the spinner hidden and the no-audio
                // text visible.
                if (myAudiosFragment.items.size() > 0) {
                    if (myAudiosFragment.rootView.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
                        myAudiosFragment.rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
                else {
                    final RelativeLayout relativeLayout2 = (RelativeLayout)myAudiosFragment.rootView.findViewById(R.id.loadingPanel);
                    relativeLayout2.setVisibility(View.VISIBLE);
                    relativeLayout2.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                    relativeLayout2.findViewById(R.id.loading_no_audio).setVisibility(View.VISIBLE);
                }
                // Rebinds every row after the swap, then refreshes the fragment's menu.
                myAudiosFragment.adapter.notifyDataSetChanged();
                myAudiosFragment.updateMenu(0);
                return;
            }
            default: {
                final RecordingsFragment recordingsFragment = (RecordingsFragment)this.target;
                final ArrayList list = (ArrayList)o;
                synchronized (recordingsFragment.items) {
                    recordingsFragment.items.clear();
                }
                recordingsFragment.items.addAll(list);
                if (recordingsFragment.items.size() > 0) {
                    if (recordingsFragment.rootView.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
                        recordingsFragment.rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
                else {
                    final RelativeLayout relativeLayout = (RelativeLayout)recordingsFragment.rootView.findViewById(R.id.loadingPanel);
                    relativeLayout.setVisibility(View.VISIBLE);
                    relativeLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                    relativeLayout.findViewById(R.id.loading_no_audio).setVisibility(View.VISIBLE);
                }
                recordingsFragment.adapter.notifyDataSetChanged();
                recordingsFragment.updateMenu(0);
                return;
            }
        }
    }

    /**
     * Re-enables the list that was disabled while the popup menu was open. Kinds 2 and 5 name
     * their views. Every other kind is treated as a RecordingListener.
     */
    @Override
    public void onDismiss(final PopupMenu popupMenu) {
        switch (this.kind) {
            case 2: {
                AudioUtils.setScrollEnabled(((SoundFilesCallback)this.target).fragment.recyclerView, true);
                return;
            }
            case 5: {
                AudioUtils.setScrollEnabled(((MyProjectsFragment.ProjectListener)this.target).fragment.recyclerView, true);
                return;
            }
            default: {
                AudioUtils.setScrollEnabled(((RecordingsFragment.RecordingListener)this.target).fragment.recyclerView, true);
                return;
            }
        }
    }

    @Override
    public void onUriPicked(final Uri uri) {
        // Only a kind 0 instance works here, because target is cast to AudioCreatorCallback.
        final AudioCreatorService service = ((AudioCreatorCallback)this.target).service;
        // Stored first because the broadcast below reads it back from the service; a null Uri
        // travels on as a null string.
        service.outputUri = uri;
        // Reports progress 100 before any notification or result broadcast goes out.
        AudioCreatorService.sendProgressBroadcast(service, 100);
        // The completed notification is shown only while the app is not visible and the job was
        // not cancelled.
        if (!AudioCreatorService.isAppVisible && !service.cancelled) {
            service.showCompletedNotification();
        }
        final Intent intent = new Intent("ifc");
        final Bundle bundle = new Bundle();
        final Uri outputUri = service.outputUri;
        String uriString;
        if (outputUri != null) {
            uriString = outputUri.toString();
        }
        else {
            uriString = null;
        }
        // Receivers of the local "ifc" action get -1000 under "ap" and the result Uri string, or
        // null, under "cau".
        bundle.putInt("ap", -1000);
        bundle.putString("cau", uriString);
        intent.putExtras(bundle);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}

/*
 * A Robolectric test of interstitial ad pacing. Each export to m4a followed by "continue" either
 * shows the interstitial or goes straight back to the join list. Which one happens depends on
 * a.lastAdTime. A shown ad leaves the creating screen current until the activity resumes, and a
 * fresh ad is then loaded in its place.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Environment;
import android.view.View;
import com.dranolio.fragments.CreatingAudioFragment;
import com.dranolio.fragments.MainFragment;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ActivityReflector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    MainActivity a;

    // an m4a export to the done panel, then "continue"
    CreatingAudioFragment exportAndContinue(String name) throws Exception {
        // Format 1 selects m4a in the export dialog.
        CreatingAudioFragment f = AppStart.export(a, name, 1);
        View done = f.getView().findViewById(R.id.completed_panel);
        AppStart.settleUntil(() -> done.getVisibility() == View.VISIBLE);
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio Joiner/" + name + ".m4a"))) {
            in.read(head);
        }
        // Bytes 4 to 7 of an MP4-family file hold the box type "ftyp", so this checks the export
        // is really m4a.
        assertEquals("ftyp", new String(head, 4, 4, "ISO-8859-1"));
        f.getView().findViewById(R.id.but_continue).performClick();
        settle();
        return f;
    }

    // The start loads an interstitial and a native ad; "continue" shows the interstitial (it covers the app, the next
    // one is loaded, back from it the join list shows), within two minutes it goes straight back, after two it shows again
    @Test
    public void interstitialEveryTwoMinutes() throws Exception {
        a = AppStart.launch();
        assertNotNull(a.nativeAd);
        InterstitialAd first = a.interstitialAd;
        assertNotNull(first);
        AppStart.addSongs(a, "tone");
        CreatingAudioFragment f = exportAndContinue("First");
        assertNotNull(a.interstitialAd);
        // Showing the ad loads a new InterstitialAd in its place.
        assertNotSame(first, a.interstitialAd);
        // The creating screen stays current, because the ad covers the app.
        assertSame(f, a.currentFragment);
        long shownAt = a.lastAdTime;
        // lastAdTime is recorded at show time; it must be within 60000 ms of now.
        assertEquals(System.currentTimeMillis(), shownAt, 60000);
        ActivityReflector life = reflector(ActivityReflector.class, a);
        // A pause and resume stand for the ad closing, after which the join list shows.
        life.performPause();
        life.performResume(false, "ad closed");
        settle();
        assertTrue(a.currentFragment instanceof MainFragment);
        AppStart.screenshot(a, new File("target/after-ad.png"));

        InterstitialAd next = a.interstitialAd;
        exportAndContinue("Second");
        assertTrue(a.currentFragment instanceof MainFragment);
        // Within two minutes of the last ad, no ad shows: the same ad stays loaded and lastAdTime
        // keeps its value.
        assertSame(next, a.interstitialAd);
        assertEquals(shownAt, a.lastAdTime);

        // Moving lastAdTime back by 2 * 60 * 1000 = 120000 ms makes two minutes pass, so the next
        // continue shows an ad again.
        a.lastAdTime -= 2 * 60 * 1000;
        f = exportAndContinue("Third");
        assertSame(f, a.currentFragment);
        assertNotSame(next, a.interstitialAd);
    }
}

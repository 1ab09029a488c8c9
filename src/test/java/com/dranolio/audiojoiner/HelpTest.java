/*
 * Robolectric test of the help screen: opened from the drawer it shows its title and privacy link,
 * the link starts an ACTION_VIEW intent for the policy page, and back returns to the join list.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.drawer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.dranolio.fragments.HelpFragment;
import com.dranolio.fragments.MainFragment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
    // The drawer's help item opens the help screen; its privacy link opens the policy page in a browser; back returns
    @Test
    public void helpAndPrivacyLink() throws Exception {
        MainActivity a = AppStart.launch();
        // The AppStart helper picks the help item in the navigation drawer.
        drawer(a, R.id.nav_help);
        assertTrue(a.currentFragment instanceof HelpFragment);
        assertEquals(a.getString(R.string.help), a.getTitle().toString());
        TextView link = a.findViewById(R.id.privacy_policy);
        assertEquals(a.getString(R.string.privacy_policy), link.getText().toString());
        AppStart.screenshot(a, new File("target/help.png"));
        link.performClick();
        // The link starts an activity rather than showing the page in the app; the shadow records
        // the intent for checking.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.policies.example/policies/audio_joiner.php?hl=en", browser.getDataString());
        a.onBackPressed();
        // The return to the main fragment is only checked after the looper has settled.
        settle();
        assertTrue(a.currentFragment instanceof MainFragment);
    }
}

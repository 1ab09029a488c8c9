/*
 * Robolectric tests of the main join list: the empty start screen and the drawer, then editing
 * rows through each row's popup menu and through the ItemTouchHelper callback. Rows are read back
 * as their titles joined by spaces and checked against the activity's joinList and audioSources.
 * Helpers find the popup's ListView, click the wanted menu item and step the drawer's slide by
 * hand.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.dranolio.fragments.MainFragment;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinListTest {
    MainActivity a;
    /**
     * Must be set by a test before rowMenu, holder or rows are used.
     */
    RecyclerView list;

    // The join list opens empty with its title, hint, ADD action and the drawer behind the home button
    @Test
    public void startShowsEmptyJoinList() throws Exception {
        a = AppStart.launch();
        assertTrue(a.currentFragment instanceof MainFragment);
        assertEquals("Audios to join", a.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.press_plus).getVisibility());
        assertEquals(a.getString(R.string.press_plus), ((TextView) a.findViewById(R.id.press_plus)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.fab_check).getVisibility());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_add_songs).isVisible());
        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Each of these eight items must be in the drawer's menu.
        for (int id : new int[]{R.id.nav_new_project, R.id.nav_my_projects, R.id.nav_save, R.id.nav_save_as, R.id.nav_export, R.id.nav_my_audios, R.id.nav_recordings, R.id.nav_help})
            assertNotNull(drawer.findItem(id));
        shadowOf(a).clickMenuItem(android.R.id.home);
        slide();
        assertTrue(a.drawerLayout.isDrawerVisible(GravityCompat.START));
        AppStart.screenshot(a, new File("target/drawer.png"));
        a.onBackPressed();
        slide();
        // Back first closes the drawer instead of leaving the screen.
        assertFalse(a.drawerLayout.isDrawerVisible(GravityCompat.START));
    }

    // Row menu move down / move up / duplicate / remove, drag and swipe reorder and drop rows
    @Test
    public void editJoinList() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "A", "B", "C");
        list = a.findViewById(R.id.recycler_view);
        assertEquals("A B C", rows());
        rowMenu(0, R.id.action_move_down);
        assertEquals("B A C", rows());
        rowMenu(2, R.id.action_move_up);
        assertEquals("B C A", rows());
        rowMenu(0, R.id.action_duplicate);
        assertEquals("B B C A", rows());
        // A duplicate row holds the same object as its original, not a copy.
        assertSame(a.joinList.get(0), a.joinList.get(1));
        AppStart.screenshot(a, new File("target/join-list.png"));
        rowMenu(1, R.id.action_remove);
        assertEquals("B C A", rows());
        ItemTouchHelper.Callback swipe = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) swipe = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
        // Moving row 0 onto row 1 swaps them: B C A becomes C B A.
        assertTrue(swipe.onMove(list, holder(0), holder(1)));
        settle();
        assertEquals("C B A", rows());
        // Swiping the last row (A) to the end removes it.
        swipe.onSwiped(holder(2), ItemTouchHelper.END);
        settle();
        assertEquals("C B", rows());
        assertEquals("C B", titles(a.joinList));
        // The sources keep their own order and lose A, which no row uses any more.
        assertEquals("B C", titles(a.audioSources));
    }

    // rules: moves stop at the ends; removing one of two duplicate rows keeps the shared source, the last one drops it
    @Test
    public void rowMenuEdgesAndDuplicates() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "A", "B");
        list = a.findViewById(R.id.recycler_view);
        // Up on the first row and down on the last leave the order unchanged.
        rowMenu(0, R.id.action_move_up);
        rowMenu(1, R.id.action_move_down);
        assertEquals("A B", rows());
        rowMenu(1, R.id.action_duplicate);
        // The removed row shares its source with row 1, so both sources stay.
        rowMenu(2, R.id.action_remove);
        assertEquals("A B", rows());
        assertEquals("A B", titles(a.audioSources));
        rowMenu(1, R.id.action_remove);
        assertEquals("A", rows());
        assertEquals("A", titles(a.audioSources));
        rowMenu(0, R.id.action_remove);
        // With the list empty the hint comes back and the check button hides.
        assertEquals(View.VISIBLE, a.findViewById(R.id.press_plus).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab_check).getVisibility());
    }

    // Robolectric draws no frames, so the drawer's slide is stepped through its computeScroll once the time passed
    void slide() {
        // The first idle lets the slide's time pass, computeScroll moves the drawer to its end,
        // and the second idle runs what that posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.drawerLayout.computeScroll();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    // taps the row's "more" and picks the item from the popup menu shown
    void rowMenu(int row, int itemId) throws Exception {
        // Each row's show_more button opens its popup menu.
        holder(row).itemView.findViewById(R.id.show_more).performClick();
        settle();
        PopupWindow popup = AppStart.shadowApp().getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's items sit in a ListView nested somewhere in its content.
        ListView items = find(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
                items.performItemClick(items.getChildAt(i), i, i);
        settle();
        assertFalse(popup.isShowing());
        assertTrue(list.getLayoutManager().canScrollVertically());
    }

    /**
     * Depth-first search returning the first ListView found, or null when there is none.
     */
    static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Null for a position with no bound view on screen, so rows() and rowMenu() need the row to be
     * laid out.
     */
    RecyclerView.ViewHolder holder(int i) {
        return list.findViewHolderForAdapterPosition(i);
    }

    String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) s.append(i > 0 ? " " : "").append(((TextView) holder(i).itemView.findViewById(R.id.title)).getText());
        return s.toString();
    }
}

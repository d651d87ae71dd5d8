/*
 * Robolectric tests of the navigation drawer in WebViewActivity, the side panel that holds the
 * support contacts and the exit item. Most tests start a session through AppDriver.startTest and
 * drive views through the activity's binding. They then idle the main looper, so work posted by
 * click and menu handlers has run before the assertions. One test instead builds the activity
 * directly from a createIntent intent, to check when the drawer stays locked.
 */
package com.evtevio.mercermettl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evtevio.mercermettl.ui.activity.MainActivity;
import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpDrawerTest {

    /**
     * Selects the exit menu item as the user would. It then idles the main looper, so whatever the
     * item's handler posts to the main thread has run before callers inspect exitFragment.
     */
    private static void openExitScreen(WebViewActivity activity) {
        activity.binding.navView.getMenu().performIdentifierAction(R.id.nav_exit_button, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerListsTheContactsAndTappingOneDialsIt() {
        WebViewActivity activity = AppDriver.startTest("https://tests.example.org/t/3").get();
        activity.binding.sideBar.performClick();
        // Robolectric draws no frames: let the drawer's slide finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's settle step using the clock moved forward above.
        // Without it and the idle after it, isDrawerOpen could still report false.
        activity.binding.drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START));
        Menu menu = activity.binding.navView.getMenu();
        // These are parallel arrays: items[i] must be the menu item whose action view shows
        // names[i]. The loop checks each contact's label text and that its flag image has a
        // drawable.
        int[] items = {R.id.nav_contact_1, R.id.nav_contact_2};
        String[] names = {"Support India", "Support USA"};
        for (int i = 0; i < items.length; i++) {
            View contact = menu.findItem(items[i]).getActionView();
            assertEquals(names[i], ((TextView) contact.findViewById(R.id.contact)).getText().toString());
            assertNotNull(((ImageView) contact.findViewById(R.id.flag)).getDrawable());
        }
        // The click goes to the contact's action view, not to the menu item. The dial intent it
        // starts is read back from the activity's shadow as the next started activity.
        menu.findItem(R.id.nav_contact_2).getActionView().performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12025550100", dial.getDataString());
    }

    @Test
    public void exitShowsTheExitScreenAndTheToolbarBackRemovesIt() {
        WebViewActivity activity = AppDriver.startTest("https://tests.example.org/t/3").get();
        openExitScreen(activity);
        assertTrue(activity.exitFragment.isVisible());
        assertEquals(View.VISIBLE, activity.binding.navToolbar.getVisibility());
        // The toolbar's back button must remove the fragment entirely, so isAdded is false and it
        // is not just hidden. It must also restore the normal view: toolbar gone and side bar
        // button visible again.
        activity.binding.backButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.exitFragment.isAdded());
        assertEquals(View.GONE, activity.binding.navToolbar.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.sideBar.getVisibility());
    }

    @Test
    public void exitScreenButtonUnpinsAndOpensTheStartScreen() {
        WebViewActivity activity = AppDriver.startTest("https://tests.example.org/t/3").get();
        // The test locks first so the exit button has a pinned state to undo. isInLockMode being
        // false afterwards shows that the click itself unpins.
        AppDriver.lockWithDoNotDisturbAccess(activity);
        openExitScreen(activity);
        // No looper idle follows the click, so the unpin and the MainActivity start must happen
        // synchronously inside the click handler.
        activity.exitFragment.requireView().findViewById(R.id.exit_button).performClick();
        assertFalse(activity.isInLockMode());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutFirstLaunchTheDrawerStaysLockedClosed() {
        // The intent is built with a real MainActivity as context and false as the third
        // createIntent argument. The activity is created directly rather than through AppDriver.
        Intent intent = WebViewActivity.createIntent(
                Robolectric.setupActivity(MainActivity.class), "https://tests.example.org/t/3", false, true);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // In LOCK_MODE_LOCKED_CLOSED the user cannot swipe the drawer open, and the side bar
        // button that would open it is gone.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                activity.binding.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertEquals(View.GONE, activity.binding.sideBar.getVisibility());
    }
}

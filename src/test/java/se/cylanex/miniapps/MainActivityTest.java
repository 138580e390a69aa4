/*
 * Launches the main activity and checks that its action bar uses tab navigation with three tabs:
 * Exercises, Programs and More apps. It also checks that the view pager behind the bar holds one
 * page per tab, and that both the pager and the bar start on the first page.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.cylanex.barbell.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsThreeTabsWithTheExercisesPage() {
        MainActivity activity = TestApp.launchMain();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("Exercises", bar.getTabAt(0).getText());
        assertEquals("Programs", bar.getTabAt(1).getText());
        assertEquals("More apps", bar.getTabAt(2).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fragment_pager);
        // The adapter count matches the tab count, so each tab has exactly one pager page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, bar.getSelectedNavigationIndex());
    }
}

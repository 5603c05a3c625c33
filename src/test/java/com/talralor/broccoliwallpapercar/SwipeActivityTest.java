/*
 * Tests of the gallery screen: tabs built from the category labels, cell size and thumbnail
 * loading, the ad banners and menu, tap counting toward the interstitial, and the exit-ad panel on
 * back. Most tests open the gallery as the launch screen does, through AppHost.openGallery on the
 * stubs/server list. Tab filtering is tested directly on a fragment's arguments, without an
 * activity. The interstitial used here loads at once and posts its close callback on the main
 * looper, so the tests idle the looper to see what follows an ad.
 */
package com.talralor.broccoliwallpapercar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class SwipeActivityTest extends AppHost {
    static String[] tab(int position, String[][] urls, String[] labels) {
        // Builds the tab's fragment and reads back the strUrl argument, the entries it chose for
        // its label. The 1 is passed as it stands.
        return SwipeActivity.PlaceholderFragment.newInstance(position, 1, urls, labels).getArguments().getStringArray("strUrl");
    }

    static ListView firstTab(SwipeActivity gallery) {
        // findViewById returns the first list in the view tree, which these tests treat as the
        // first tab's list.
        return (ListView) gallery.findViewById(R.id.listView);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void showsTabsOfThumbnailCellsBannersAndMenu() throws Exception {
        SwipeActivity gallery = openGallery();
        TabLayout tabs = (TabLayout) gallery.findViewById(R.id.tabs);
        // The stubs list has two labels, Sports and Classic, with two entries each.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Sports", tabs.getTabAt(0).getText());
        assertEquals("Classic", tabs.getTabAt(1).getText());
        ListView list = firstTab(gallery);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("s"));
        assertTrue(((String) list.getAdapter().getItem(1)).startsWith("s"));
        // Rows are laid out only after the looper runs, so the test waits for both.
        await(() -> list.getChildCount() == 2);
        // Position 0 asked for again with no view to reuse still gets a cell.
        for (int i = 0; i < 2; i++) assertNotNull(list.getAdapter().getView(0, null, list));
        ImageView cell = (ImageView) list.getChildAt(1).findViewById(R.id.imageView);
        // 1080 px at density 3: size 541, cells 1082 by 595.
        assertEquals(1082, cell.getLayoutParams().width);
        assertEquals(595, cell.getLayoutParams().height);
        await(() -> cell.getDrawable() != null);
        String thumb = ((String) list.getAdapter().getItem(1)).split("\\|\\|7\\|7\\|\\|")[1];
        // Glide keeps its request in the view's tag. Its model is the URL that was loaded, here
        // the thumbnail, which is the second field of the packed entry.
        assertEquals(thumb, ReflectionHelpers.getField(cell.getTag(), "model"));
        // AdView.loadAd sets a grey background, so a background shows loadAd ran for both banners.
        assertNotNull(gallery.findViewById(R.id.adView).getBackground());
        assertNotNull(gallery.findViewById(R.id.adViewEnd).getBackground());
        MenuItem settings = ((Toolbar) gallery.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle());
        assertTrue(gallery.onOptionsItemSelected(settings));
    }

    @Test
    public void tabListsOnlyImagesWithExactlyItsLabel() {
        // "sports" and "Sports " differ from "Sports" by case and a trailing space, so neither is
        // listed.
        String[][] urls = {{"a", "Sports"}, {"b", "sports"}, {"c", "Sports "}, {"d", "Classic"}, {"e", "Sports"}};
        String[] labels = {"Sports", "Classic", "Empty"};
        assertArrayEquals(new String[] {"a", "e"}, tab(0, urls, labels));
        assertArrayEquals(new String[] {"d"}, tab(1, urls, labels));
        // A label with no entries gives an empty array, not null.
        assertArrayEquals(new String[0], tab(2, urls, labels));
    }

    @Test
    public void tapLogsCountsAndOpensDetailAfterTheInterstitialOnTheThirdCount() throws Exception {
        SwipeActivity gallery = openGallery();
        GlobalVariable global = (GlobalVariable) gallery.getApplication();
        ListView list = firstTab(gallery);
        String[] urls = {(String) list.getAdapter().getItem(0), (String) list.getAdapter().getItem(1)};
        shadowOf(list).performItemClick(1);
        // The count lives in the application object, so it carries across screens.
        assertEquals(1, global.getAddFullAdCnt());
        assertEquals("ListImageClick Bundle[{item_id=" + urls[1].split("\\|")[0] + "}]", lastEvent());
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole first tab's list and the tapped index as the string
        // "1".
        assertArrayEquals(urls, detail.getStringArrayExtra("url"));
        assertEquals("1", detail.getStringExtra("position"));

        shadowOf(list).performItemClick(0);
        assertNotNull(shadowOf(gallery).getNextStartedActivity());
        shadowOf(list).performItemClick(1);
        // The third tap makes the count 3. The interstitial is shown instead, so nothing has
        // started yet.
        assertEquals(3, global.getAddFullAdCnt());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle runs onAdClosed, the detail screen opens with the same extras.
        detail = shadowOf(gallery).getNextStartedActivity();
        assertArrayEquals(urls, detail.getStringArrayExtra("url"));
        assertEquals("1", detail.getStringExtra("position"));
    }

    @Test
    public void backShowsExitAdThenThePanelWhoseButtonsCancelOrFinish() throws Exception {
        SwipeActivity gallery = openGallery();
        View banner = gallery.findViewById(R.id.adView);
        ViewGroup panel = (ViewGroup) gallery.findViewById(R.id.EndFrame);
        gallery.onBackPressed();
        // Back first shows the exit ad. The panel stays hidden until the looper runs the ad's
        // close callback.
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // This depends on layout: the panel's first child holds the buttons as its second child,
        // with cancel at index 0 and finish at index 1.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(1);
        buttons.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());

        // While the exit ad is showing, none is loaded: a second back shows the panel at once.
        gallery.onBackPressed();
        gallery.onBackPressed();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back with the panel showing hides it and finishes the gallery.
        gallery.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(gallery.isFinishing());

        // A new gallery has its own freshly loaded ad, so here the panel appears only after the
        // idle, and its second button finishes.
        SwipeActivity again = Robolectric.buildActivity(SwipeActivity.class, gallery.getIntent()).setup().get();
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup againPanel = (ViewGroup) again.findViewById(R.id.EndFrame);
        ((ViewGroup) ((ViewGroup) againPanel.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        assertTrue(again.isFinishing());
    }
}

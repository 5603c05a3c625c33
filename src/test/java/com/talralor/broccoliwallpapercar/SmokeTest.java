package com.talralor.broccoliwallpapercar;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void swipe() {
        Intent i = new Intent();
        i.putExtra("imageUrl", new String[]{"a||7|7||http://localhost:8765/thumb/red.png||7|7||c||7|7||d||7|7||e"});
        i.putExtra("imageCategory", new String[]{"Sports"});
        i.putExtra("Category", new String[]{"Sports", "Classic"});
        SwipeActivity a = Robolectric.buildActivity(SwipeActivity.class, i).setup().get();
        TabLayout t = (TabLayout) a.findViewById(R.id.tabs);
        assertEquals(2, t.getTabCount());
        assertEquals("Classic", t.getTabAt(1).getText());
    }
}

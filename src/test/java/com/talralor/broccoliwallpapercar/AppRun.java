package com.talralor.broccoliwallpapercar;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;

/** Starts the app with the stand-in image server and prints what the gallery shows: mvn test -Dtest=AppRun */
public class AppRun extends AppHost {
    @Test
    public void run() throws Exception {
        SwipeActivity gallery = openGallery();
        TabLayout tabs = (TabLayout) gallery.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        ListView list = (ListView) gallery.findViewById(R.id.listView);
        System.out.println("Images on the first tab: " + list.getAdapter().getCount());
    }
}

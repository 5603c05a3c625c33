/*
 * Tests of the launch screen's path from the network check, through the index and list download or
 * the saved copy, to the gallery, an update prompt or an error dialog. Each test sets
 * connectivity, the "pref" preferences or the served index and list, then calls launch() or
 * galleryIntent(). It then checks the dialog text, the started intent's extras and what was
 * written to preferences. Dialog buttons are pressed through clickOk, which also idles the main
 * looper so the work the click posts can run.
 */
package com.talralor.broccoliwallpapercar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends AppHost {
    /**
     * Port 8765 must match the port of the jsonurl string, where AppHost.serve listens.
     */
    static final String SERVER = "http://localhost:8765/";
    /**
     * A single tab with English and Korean labels, put into each list these tests serve.
     */
    static final String TABS = "\"tab\": [{\"en\": \"Sports\", \"ko\": \"스포츠\"}]";

    /**
     * The app compares patch with its own value: 1 goes on to the list, while 2 brings up the
     * update prompt.
     */
    static String index(int patch) {
        return "{\"imageDataUrl\": \"" + SERVER + "list.json\", \"patch\": " + patch + "}";
    }

    static SharedPreferences pref() {
        return app().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String[] photoIds(Intent intent) {
        // Keeps only the id before the first "||7|7||" and sorts, so the shuffle does not change
        // the result.
        return Arrays.stream(intent.getStringArrayExtra("imageUrl")).map(s -> s.split("\\|\\|7\\|7\\|\\|")[0]).sorted().toArray(String[]::new);
    }

    @Test
    public void withoutNetworkAsksForItAndOkCloses() throws Exception {
        // A null active network is how this test makes the device offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity start = launch();
        assertEquals(app().getString(R.string.msg_internet), dialogMessage());
        clickOk();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(pref().contains("ImageData"));
    }

    @Test
    public void downloadsSavesAndOpensTheShuffledList() throws Exception {
        serve(Paths.get("stubs/server"));
        Intent intent = galleryIntent();
        String list = new String(Files.readAllBytes(Paths.get("stubs/server/imagedata.json")), "UTF-8");
        // The index in stubs/server names imagedata.json. Its URL and its text, with newlines
        // removed, are saved for later launches.
        assertEquals(SERVER + "imagedata.json", pref().getString("ImageDataUrl", null));
        assertEquals(list.replace("\n", ""), pref().getString("ImageData", null));
        assertArrayEquals(new String[] {"Sports", "Classic"}, intent.getStringArrayExtra("Category"));
        String[] urls = intent.getStringArrayExtra("imageUrl");
        String[] categories = intent.getStringArrayExtra("imageCategory");
        String[] listed = {"s1", "s2", "c1", "c2"};
        for (int i = 0; i < urls.length; i++) {
            String id = urls[i].split("\\|\\|7\\|7\\|\\|")[0];
            // Each entry keeps its label, and the shuffle moves every entry.
            assertEquals(id.startsWith("s") ? "Sports" : "Classic", categories[i]);
            assertNotEquals(listed[i], id);
        }
        // A full packed entry: id, thumbnail URL, full-size URL, user and link.
        assertTrue(Arrays.asList(urls).contains("s2||7|7||" + SERVER + "thumb/blue.png||7|7||" + SERVER
                + "full/blue.png||7|7||ben||7|7||http://www.flickr.com/people/ben/"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanDeviceGetsKoreanLabels() throws Exception {
        serve(Paths.get("stubs/server"));
        Intent intent = galleryIntent();
        assertArrayEquals(new String[] {"스포츠", "클래식"}, intent.getStringArrayExtra("Category"));
        // On a Korean device all four entries carry one of the Korean labels.
        assertEquals(4, Arrays.stream(intent.getStringArrayExtra("imageCategory")).filter(c -> c.equals("스포츠") || c.equals("클래식")).count());
    }

    @Test
    public void savedListIsUsedWhenTheIndexNamesItsUrl() throws Exception {
        // commit writes synchronously, so the launch below reads the saved list.
        pref().edit().putString("ImageDataUrl", SERVER + "list.json")
                .putString("ImageData", "{\"image\": [{\"photoid\": \"saved\", \"thumburl\": \"t\", \"downurl\": \"d\", \"username\": \"u\", \"linkurl\": \"l\", \"en\": \"Sports\", \"ko\": \"스포츠\"}], " + TABS + "}")
                .commit();
        // The served list is empty. Because the index names the saved URL, the saved list is shown
        // and the empty one is not used.
        serve(index(1), "{\"image\": [], " + TABS + "}");
        assertArrayEquals(new String[] {"saved"}, photoIds(galleryIntent()));
    }

    @Test
    public void bundledListOpensWhenServerIsDownOrListBroken() throws Exception {
        String[] bundled = {"b1", "b2", "b3"};
        // No server is running yet, so the download fails and the three-entry fallback list opens.
        assertArrayEquals(bundled, photoIds(galleryIntent()));
        // Truncated JSON also falls back to the same list.
        serve(index(1), "{\"image\": [");
        assertArrayEquals(bundled, photoIds(galleryIntent()));
    }

    @Test
    public void newerPatchAsksForUpdateAndOkOpensTheStore() throws Exception {
        serve(index(2), "{\"image\": [], " + TABS + "}");
        Activity start = launch();
        assertEquals(app().getString(R.string.msg_patch), dialogMessage());
        // Nothing opens before the prompt's OK.
        assertNull(shadowOf(start).getNextStartedActivity());
        clickOk();
        Intent store = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talralor.broccoliwallpapercar", store.getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void listWithoutImagesShowsServerErrorAndOkCloses() throws Exception {
        // A list without an "image" array gives error code 0001.
        serve(index(1), "{" + TABS + "}");
        Activity start = launch();
        assertEquals("Server Error : code 0001", dialogMessage());
        clickOk();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void entryWithoutTheLabelShowsServerErrorWithoutRestartOrGallery() throws Exception {
        // The entry has no "en" label, which an English device needs, so it fails with the same
        // code.
        serve(index(1), "{\"image\": [{\"photoid\": \"p\", \"thumburl\": \"t\", \"downurl\": \"d\", \"username\": \"u\", \"linkurl\": \"l\", \"ko\": \"스포츠\"}], " + TABS + "}");
        Activity start = launch();
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals("Server Error : code 0001", dialogMessage());
    }
}

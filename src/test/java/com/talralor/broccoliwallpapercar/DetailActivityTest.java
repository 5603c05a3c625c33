/*
 * Exercises the image detail screen under Robolectric, reaching it either through a tap in the
 * gallery or through a hand-packed intent, then checks image loading, paging with wrap-around,
 * share, set-as-wallpaper, download, the banner, the author link, back and the storage permission.
 * openDetail and openPages build the activity, and awaitFullSize must run before any button that
 * works on the loaded bitmap is tapped. openGallery, serve, server, await, lastEvent and app come
 * from AppHost.
 */
package com.talralor.broccoliwallpapercar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpHandler;

import imageserver.ImageServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DetailActivityTest extends AppHost {
    /** The image screen as the gallery opens it for a tap on one photo of the first tab. */
    DetailActivity openDetail(String photoId) throws Exception {
        SwipeActivity gallery = openGallery();
        ListView list = (ListView) gallery.findViewById(R.id.listView);
        int position = 0;
        while (!((String) list.getAdapter().getItem(position)).startsWith(photoId + "|")) position++;
        shadowOf(list).performItemClick(position);
        // Built from the intent the gallery actually started, so the screen gets exactly the
        // extras the app passes.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
    }

    /** The image screen opened on the first of these entries, packed as StartActivity packs them. */
    static DetailActivity openPages(String... pages) {
        // The entries go under "url" as a String array, and the position is given as the String
        // "0" rather than an int.
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("url", pages).putExtra("position", "0")).setup().get();
    }

    /** Waits until the full-size image (120 px wide; the small one is 60) is the current bitmap. */
    static void awaitFullSize(DetailActivity detail) {
        // Width tells the two images apart: 120 means the full-size bitmap has replaced the 60 px
        // small one.
        await(() -> detail.nowBitMap != null && detail.nowBitMap.getWidth() == 120);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The set-as-wallpaper (2) and download (3) buttons sit in the top bar beside back and share. */
    static View topBarButton(DetailActivity detail, int index) {
        // Relies on the children's order inside the back button's parent, so reordering the bar
        // breaks these lookups.
        return ((ViewGroup) detail.findViewById(R.id.imageButton_back).getParent()).getChildAt(index);
    }

    @Test
    public void showsTheSmallImageThenTakesTheFullSizeOneWithLinkLicenceAndZoom() throws Exception {
        DetailActivity detail = openDetail("s1");
        awaitFullSize(detail);
        ImageView image = (ImageView) detail.findViewById(R.id.imageView_detail);
        // Even after nowBitMap holds the 120 px image, the view still shows the 60 px small one.
        assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("http://www.flickr.com/", text(detail, R.id.txtLinkUrl));
        assertEquals("Creative Commons License", text(detail, R.id.txtCCL));
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
    }

    @Test
    public void leftAndRightWrapAroundCountTowardTheInterstitialAndChangeTheBanner() throws Exception {
        DetailActivity detail = openDetail("s1");
        int start = detail.position;
        View left = detail.findViewById(R.id.buttonLeft);
        View right = detail.findViewById(R.id.buttonRight);
        // Two entries: of two rights one wraps from the last to the first, of two lefts one the
        // other way. The gallery tap made the count 1, so the second tap here makes it 3.
        View[] taps = {right, right, left, left};
        // With start s the taps land on 1-s, s, 1-s, s; for start 0 that is 1, 0, 1, 0.
        int[] positions = {1 - start, start, 1 - start, start};
        for (int i = 0; i < taps.length; i++) {
            // Read before the tap so the assertion can show the banner choice changed.
            int banner = detail.RandomValue;
            taps[i].performClick();
            assertEquals(positions[i], detail.position);
            assertTrue(detail.strUrl[positions[i]].startsWith(detail.NowId + "|"));
            assertNotEquals(banner, detail.RandomValue);
            // Read by reflection because the test has no other access to the ad; it is expected
            // loaded after every tap but the second.
            InterstitialAd ad = ReflectionHelpers.getField(detail, "interstitialAd");
            assertEquals(i != 1, ad.isLoaded());
            // Runs work posted to the main thread before the next tap.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fullSizeImageOfAPageLeftBeforeItArrivedIsNotTaken() throws Exception {
        // Serves the files of stubs/server on localhost:8765.
        serve(Paths.get("stubs/server"));
        // URLs of its own, so that no earlier test left these images in Glide's memory cache.
        String[] pages = Stream.of("red", "blue").map(c -> c + "||7|7||http://localhost:8765/thumb/" + c
                + ".png?late||7|7||http://localhost:8765/full/" + c + ".png?late||7|7||u||7|7||l").toArray(String[]::new);
        // Each entry packs id, small-image URL, full-size URL and two more fields, separated by
        // "||7|7||".
        DetailActivity detail = openPages(pages);
        awaitFullSize(detail);
        Bitmap red = detail.nowBitMap;
        // Holds back the other page's full-size image until the user has paged back.
        CountDownLatch gate = new CountDownLatch(1);
        HttpHandler files = ImageServer.files(Paths.get("stubs/server"));
        // HttpServer routes a request to the longest matching context, so this path now goes to
        // the gated handler instead of the "/" one.
        server.createContext("/full/blue.png", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Wrapped because the handler may throw only IOException.
                throw new IOException(e);
            }
            files.handle(exchange);
        });
        View right = detail.findViewById(R.id.buttonRight);
        right.performClick();
        // Moving to blue replaces red with blue's small image while blue's full-size request is
        // held at the gate.
        await(() -> detail.nowBitMap != red);
        right.performClick();
        // Paging back must give the very same red Bitmap object, not a reload.
        await(() -> detail.nowBitMap == red);
        // A second request joins the held one, so its answer comes after the screen's.
        AtomicBoolean arrived = new AtomicBoolean();
        // The callback only marks arrival; once it fires, the screen's own held request has been
        // answered too.
        Glide.with(app()).load("http://localhost:8765/full/blue.png?late").asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                arrived.set(true);
            }
        });
        gate.countDown();
        await(arrived::get);
        // Identity check: the late blue full-size image did not replace the page now shown.
        assertSame(red, detail.nowBitMap);
    }

    @Test
    public void shareAndSetAsWallpaperSendTheImageAndDeleteItOnReturn() throws Exception {
        DetailActivity detail = openDetail("s1");
        awaitFullSize(detail);
        detail.findViewById(R.id.imageButton_share).performClick();
        // Each button logs an analytics event carrying the photo id.
        assertEquals("DetailShareClick Bundle[{item_id=s1}]", lastEvent());
        ShadowActivity.IntentForResult share = shadowOf(detail).getNextStartedActivityForResult();
        // Share and set-as-wallpaper both use request code 77.
        assertEquals(77, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("image/*", share.intent.getType());
        Uri shared = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoding the shared Uri shows the full-size 120 px image was written, not the small one.
        assertEquals(120, BitmapFactory.decodeStream(detail.getContentResolver().openInputStream(shared)).getWidth());
        // A cancelled result still leads to the temporary image being deleted.
        shadowOf(detail).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(shared), shadowOf(detail.getContentResolver()).getDeletedUris());

        topBarButton(detail, 2).performClick();
        assertEquals("DetailSetWallpaperClick Bundle[{item_id=s1}]", lastEvent());
        ShadowActivity.IntentForResult set = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(77, set.requestCode);
        assertEquals(Intent.ACTION_ATTACH_DATA, set.intent.getAction());
        assertEquals("image/*", set.intent.getType());
        for (String extra : new String[] {"crop", "scale", "noFaceDetection", "set-as-wallpaper", "setWallpaper"}) {
            assertTrue(extra, set.intent.getBooleanExtra(extra, false));
        }
        shadowOf(detail).receiveResult(set.intent, Activity.RESULT_OK, null);
        // Index 1 because the share's Uri was deleted first; an OK result deletes as well.
        assertEquals(set.intent.getData(), shadowOf(detail.getContentResolver()).getDeletedUris().get(1));
    }

    @Test
    public void downloadSavesAJpegUnderPicturesAndScansIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // mkdirs returns true only when it creates the folder, so a folder left over from an
        // earlier run fails here.
        assertTrue(pictures.mkdirs());
        DetailActivity detail = openDetail("s1");
        awaitFullSize(detail);
        topBarButton(detail, 3).performClick();
        // The download runs asynchronously, so the test polls for the toast.
        await(() -> "Success download image".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(pictures, "MyWallpaper/red.png");
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // Bytes are signed in Java, so each is masked before joining; FF and D8 give 0xFFD8, the
        // JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        assertEquals(120, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // The media scanner must have been given exactly this one path.
        assertEquals(Collections.singleton(saved.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("DetailDownloadClick Bundle[{item_id=s1}]", lastEvent());

        // Tapped on an image that never loads, nothing is saved and the toast says so.
        topBarButton(openPages("x||7|7||none||7|7||none||7|7||u||7|7||l"), 3).performClick();
        // Waits for the toast text to move off the earlier success message, then checks that it
        // reports failure.
        await(() -> !"Success download image".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Fail download image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerOpensItsStorePageAndClosesAuthorLinkOpensAndBackCloses() throws Exception {
        DetailActivity detail = openDetail("s2");
        // The s2 link text arrives asynchronously, so the test waits for it before tapping.
        await(() -> text(detail, R.id.txtLinkUrl).length() > 0);
        View banner = detail.findViewById(R.id.imageButton_Link);
        banner.performClick();
        Intent store = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the prefix is checked, so any id under that package passes.
        assertTrue(store.getDataString().startsWith("market://details?id=com.talralor."));
        View close = detail.findViewById(R.id.imageButton_Close);
        close.performClick();
        // Close hides both the banner and itself.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, close.getVisibility());

        detail.findViewById(R.id.txtLinkUrl).performClick();
        Intent author = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, author.getAction());
        assertEquals("http://www.flickr.com/people/ben/", author.getDataString());
        assertEquals("DetailLinkClick Bundle[{item_id=s2}]", lastEvent());

        detail.findViewById(R.id.imageButton_back).performClick();
        // Back ends the screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void storagePermissionIsRequestedAndADenialCloses() throws Exception {
        DetailActivity detail = openDetail("s1");
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A grant keeps the screen open; the denial that follows finishes it.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(detail.isFinishing());
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(detail.isFinishing());

        // With the permission already held, a screen rebuilt from the same intent makes no
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailActivity granted = Robolectric.buildActivity(DetailActivity.class, detail.getIntent()).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}

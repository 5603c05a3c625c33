package com.talralor.broccoliwallpapercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import imageserver.ImageServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs the app as its launcher starts it, against the stand-in image server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;

    /** Serves a folder on the port that jsonurl names. */
    void serve(Path files) throws IOException {
        server = ImageServer.start(Uri.parse(app().getString(R.string.jsonurl)).getPort(), files);
    }

    /** Serves an index naming list.json, and that list. */
    void serve(String index, String list) throws IOException {
        Path root = folder.getRoot().toPath();
        Files.write(root.resolve("index.json"), index.getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("list.json"), list.getBytes(StandardCharsets.UTF_8));
        serve(root);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the launcher activity and waits until it opens another screen or shows a dialog. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> shadowOf(start).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return start;
    }

    /** The last analytics event, as the stand-in logs it. */
    static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return logs.get(logs.size() - 1).msg;
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The gallery's extras the launch opened, or fails when it opened no gallery. */
    static Intent galleryIntent() throws ClassNotFoundException {
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        assertEquals(SwipeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The gallery as the app opens it on the stand-in server's list. */
    SwipeActivity openGallery() throws IOException, ClassNotFoundException {
        serve(Paths.get("stubs/server"));
        return Robolectric.buildActivity(SwipeActivity.class, galleryIntent()).setup().get();
    }
}

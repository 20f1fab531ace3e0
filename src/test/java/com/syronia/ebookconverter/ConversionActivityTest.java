/*
 * End-to-end tests that drive ConversionActivity against a stub conversion service. The stub runs
 * as a separate JVM on port 8185 and is started once for the class. Each test starts the activity
 * with the same extras that MainActivity sends, then turns the main looper in real time until the
 * activity starts another one. It then checks the output file, the extras, the notification, the
 * stored file list or the Countly events. Files each test creates go in a temporary folder.
 */
package com.syronia.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syronia.ebookconverter.converter.PandaConverter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import ly.count.android.api.Countly;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Whole conversions through ConversionActivity, against the conversion service from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionActivityTest {
    /**
     * One process shared by all tests in the class and stopped after the last one.
     */
    static Process server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the single-file stub with the same JDK's java launcher, and sends its output to a
        // log file under target.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConversionServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/conversion-server.log")).start();
        // Tries every 200 ms for up to 150 tries, about 30 s, until the port accepts a connection.
        for (int i = 0; i < 150; i++) {
            try (Socket socket = new Socket("localhost", 8185)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        fail("the conversion service did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Real time passes here, so work off the main thread moves on, and anything it posts to the
     * main looper runs in between.
     */
    static void loop(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits up to 1500 × 20 ms, about 30 s, for the activity to start its next screen.
     */
    static Intent next(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the conversion did not end");
    }

    ConversionActivity start(String fromFilePath, String toFilePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversionActivity.class);
        intent.putExtra("fromFilePath", fromFilePath);
        intent.putExtra("toFilePath", toFilePath);
        // setup runs create, start and resume, so the conversion begins here.
        return Robolectric.buildActivity(ConversionActivity.class, intent).setup().get();
    }

    File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    File resource(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The resource must be on the test classpath; a missing one gives a null stream and
        // Files.copy throws.
        try (InputStream in = getClass().getResourceAsStream("/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    static String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1, the one id Notifier posts under; null when nothing is shown.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void textToEpubEndsOnSuccessWithTheTextRecordAndNotification() throws Exception {
        // The TemporaryFolder holds the source, so a new one is created for each test.
        File from = file("story.txt", "Once upon a midnight dreary.");
        ConversionActivity activity = start(from.getAbsolutePath(), "story.epub");
        Intent success = next(activity);

        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        File out = new File(success.getStringExtra("toFilePath"));
        assertEquals("story.epub", out.getName());
        try (ZipFile epub = new ZipFile(out)) {
            // The chapter path that the stub's EPUB output uses.
            assertTrue(read(epub, "EPUB/text/ch001.xhtml").contains("Once upon a midnight dreary."));
        }
        // The stored list is JSON with a "files" array; one conversion adds one entry.
        String list = activity.getSharedPreferences(activity.getString(R.string.PREFS_FILE), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.FILE_LIST), "");
        assertEquals(1, new JSONObject(list).getJSONArray("files").length());
        assertEquals(activity.getString(R.string.conversion_successful_),
                notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void wavToMp3GoesThroughPanda() throws Exception {
        ConversionActivity activity = start(resource("tone.wav").getAbsolutePath(), "tone.mp3");
        Intent success = next(activity);

        // An mp3 target is in the audio list, so the panda converter is chosen.
        assertTrue(activity.converter instanceof PandaConverter);
        File out = new File(success.getStringExtra("toFilePath"));
        assertEquals("tone.mp3", out.getName());
        assertTrue(out.length() > 0);
    }

    @Test
    public void pdfPagesToPngArriveAsAZip() throws Exception {
        // The stub answers a multi-page image target with a zip of the pages.
        ConversionActivity activity = start(resource("two-pages.pdf").getAbsolutePath(), "two-pages.png");
        Intent success = next(activity);

        assertTrue(success.getBooleanExtra("multizip", false));
        // oldExt keeps the format that was asked for, while toFilePath now ends in .zip.
        assertEquals("png", success.getStringExtra("oldExt"));
        try (ZipFile zip = new ZipFile(success.getStringExtra("toFilePath"))) {
            assertEquals(2, zip.size());
        }
        // Renders the success screen from the very intent that ConversionActivity sent.
        SuccessActivity screen = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        assertEquals("two-pages.zip", ((TextView) screen.findViewById(R.id.mainFilename)).getText().toString());
        assertEquals(screen.getString(R.string.zip_contains, "png"),
                ((TextView) screen.findViewById(R.id.textView6)).getText().toString());
    }

    @Test
    public void urlSourceIsFetchedByTheService() throws Exception {
        // The test uploads the page itself; the response body is the stored file's URL.
        HttpURLConnection put = (HttpURLConnection) new URL("http://localhost:8185/bucket/page.html").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write("<p>Served from a URL</p>".getBytes(StandardCharsets.UTF_8));
        }
        String url = new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // An http URL as the source makes local false, so no upload happens and the service
        // fetches it.
        ConversionActivity activity = start(url, "page.txt");
        Intent success = next(activity);

        assertFalse(activity.converter.local);
        File out = new File(success.getStringExtra("toFilePath"));
        // Trimmed because the text output may end with a newline.
        assertEquals("Served from a URL", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void aConversionTheToolsCantMakeEndsOnTheErrorScreen() throws Exception {
        Countly.sharedInstance().events.clear();
        // The stub can't turn this pdf into epub, so the job ends as "failed pandoc: ...".
        ConversionActivity activity = start(resource("two-pages.pdf").getAbsolutePath(), "two-pages.epub");
        Intent error = next(activity);

        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The message extra is the part before "----", and it keeps the "Error: " prefix.
        assertEquals("Error: " + activity.getString(
                R.string.there_was_an_error_converting_your_ebook_input_file_may_be_too_complex_but_trying_again_may_help_),
                error.getStringExtra("message"));
        assertTrue(error.getStringExtra("techError").startsWith("pandoc: "));
        assertEquals(activity.getString(R.string.conversion_failed_), notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Countly.sharedInstance().events.stream().anyMatch(e -> e.key.equals("Failed Conversion")));
    }

    @Test
    public void cancelDropsTheJobAndFinishes() throws Exception {
        Countly.sharedInstance().events.clear();
        ConversionActivity activity = start(file("long.txt", "Some text.").getAbsolutePath(), "long.docx");
        TextView progress = (TextView) activity.findViewById(R.id.progressText);
        // Polls for up to 500 × 20 ms until the screen shows the converting text.
        for (int i = 0; i < 500 && !progress.getText().toString().equals(activity.getString(R.string.converting)); i++) {
            loop(20);
        }
        // A short extra wait, so the job exists and has an id to cancel.
        loop(300);
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        // Gives the cancel request and the activity time to finish.
        loop(3000);

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The notification is gone, not replaced with a failure.
        assertNull(notification());
        assertTrue(Countly.sharedInstance().events.stream().anyMatch(
                e -> e.key.equals("Failed Conversion") && "true".equals(e.segmentation.get("User cancelled"))));
        // Starts at job 1 and counts up while the next id answers with a "200" status line, to
        // find the most recent job.
        int newest = 1;
        while (new URL("http://localhost:8185/cloud/jobs/" + (newest + 1)).openConnection().getHeaderField(0).contains("200")) {
            newest++;
        }
        HttpURLConnection job = (HttpURLConnection) new URL("http://localhost:8185/cloud/jobs/" + newest).openConnection();
        // The stub reports a dropped job as failed with the reason "Cancelled".
        assertEquals("failed Cancelled", new String(job.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}

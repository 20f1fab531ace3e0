/*
 * Checks the error screen that opens after a failed conversion. It is shown from an intent that
 * carries a message, a technical part and the source path. The tests check the title that keywords
 * in the message choose, the suggestion text, and that the conversion notification is cleared.
 * They also check that the Try again button starts the main screen.
 */
package com.syronia.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    /**
     * Builds the screen with the extras that a failed conversion sends; only the message changes
     * from test to test.
     */
    ErrorActivity show(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("techError", "HTTP 500");
        intent.putExtra("fromFilePath", "/sdcard/story.txt");
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    static String text(ErrorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTitleAndSuggestionAndClearsTheNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 1 is posted first, so that clearing it can be seen.
        manager.notify(1, new Notification());

        ErrorActivity activity = show("Error: There was an error uploading your file.");
        // A message mentioning uploading gets the upload title.
        assertEquals(activity.getString(R.string.upload_error), text(activity, R.id.messageTitle));
        // The suggestion shows the message without its "Error: " prefix.
        assertEquals("There was an error uploading your file.", text(activity, R.id.messageSuggestions));
        // Opening the screen removed every notification.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void theMessagesKeywordsPickTheTitle() {
        ErrorActivity activity = show("Error: x");
        // A message with no keyword gets the general conversion title.
        assertEquals(activity.getString(R.string.conversion_error), activity.getTitle("Error: x", "", null));
        // The system time title is a literal string, not a resource.
        assertEquals("System Time Error", activity.getTitle("Upload failed: check your system time", "", null));
        assertEquals(activity.getString(R.string.download_error), activity.getTitle("Download failed.", "", null));
        // When a message names both upload and download, the download title wins; "Download" and
        // "download" both match.
        assertEquals(activity.getString(R.string.download_error), activity.getTitle("upload and download failed", "", null));
    }

    @Test
    public void tryAgainOpensTheStart() {
        ErrorActivity activity = show("Error: x");
        // button4 is the Try again button, and it starts MainActivity.
        activity.findViewById(R.id.button4).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(MainActivity.class.getName()));
    }
}

/*
 * Robolectric tests for the screen shown after a conversion. show() starts SuccessActivity with
 * the fromFilePath and toFilePath extras, the same keys MainActivity puts on its intent to
 * ConversionActivity. The tests check the name and path it displays, what the open and share
 * buttons do when no installed app can handle the file, and the button that leads back to
 * MainActivity.
 */
package com.syronia.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import ly.count.android.api.Countly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuccessActivityTest {
    /**
     * Each call builds a new activity from a fixed intent, so every test starts from the same
     * state.
     */
    SuccessActivity show() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class);
        intent.putExtra("toFilePath", "/sdcard/EbookConverter/story.epub");
        intent.putExtra("fromFilePath", "/sdcard/story.txt");
        return Robolectric.buildActivity(SuccessActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheNameAndThePath() {
        SuccessActivity activity = show();
        // The name field is expected to hold only the last segment of toFilePath, while the path
        // field holds the whole of toFilePath.
        assertEquals("story.epub", ((TextView) activity.findViewById(R.id.mainFilename)).getText().toString());
        assertEquals("/sdcard/EbookConverter/story.epub", ((TextView) activity.findViewById(R.id.mainFilepath)).getText().toString());
    }

    @Test
    public void openAndShareWithNoAppSayItAndRecordTheEvent() {
        // Events from other tests stay in the stub's shared list, so it is emptied before the
        // clicks whose events are checked below.
        Countly.sharedInstance().events.clear();
        SuccessActivity activity = show();

        // Robolectric's package manager has no app registered for the open intent, so the activity
        // must find no handler. The null next intent shows it then started nothing rather than
        // launching an intent that nothing could receive.
        activity.findViewById(R.id.button5).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(
                R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_try_looking_for_one_on_the_app_store),
                ShadowToast.getTextOfLatestToast());
        // For the share button only the toast is checked, not whether an intent was started.
        activity.findViewById(R.id.button6).performClick();
        assertEquals(activity.getString(R.string.you_don_t_have_any_apps_that_can_share), ShadowToast.getTextOfLatestToast());

        // anyMatch only checks that each event was recorded at least once, unlike the exact counts
        // in MainActivityTest.
        assertTrue(Countly.sharedInstance().events.stream().anyMatch(e -> e.key.equals("No apps to open file")));
        assertTrue(Countly.sharedInstance().events.stream().anyMatch(e -> e.key.equals("No apps to share file")));
    }

    @Test
    public void convertAnotherOpensTheStart() {
        SuccessActivity activity = show();
        activity.findViewById(R.id.button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

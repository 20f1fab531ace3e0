/*
 * Robolectric tests that drive the start screen as a user would: type a path, pick a target
 * format, press the button, then check which activity was started and which toast was shown. Each
 * case builds a new MainActivity through convert, and the TemporaryFolder supplies real files on
 * disk for the activity to read. The second test also counts the error events kept by the Countly
 * stub's shared event list, so it clears that list first.
 */
package com.syronia.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import ly.count.android.api.Countly;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so files such as
     * book.html never leak from one test into another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * views exist and their click listeners are bound before the button is clicked.
     */
    MainActivity convert(String input, String toExt) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.filePath)).setText(input);
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // The spinner position is the index of toExt in MainActivity.FORMATS, so the test relies
        // on the spinner listing the formats in that order; a format missing from FORMATS gives
        // -1.
        spinner.setSelection(java.util.Arrays.asList(MainActivity.FORMATS).indexOf(toExt));
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    @Test
    public void aFileAndAFormatOpenTheConversion() throws Exception {
        File book = folder.newFile("book.html");
        Files.write(book.toPath(), "<p>text</p>".getBytes());
        MainActivity activity = convert(book.getAbsolutePath(), "epub");

        // getNextStartedActivity removes and returns the oldest intent the activity started, or
        // null when it started none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), intent.getStringExtra("fromFilePath"));
        // Only the file name with its extension replaced is expected here, for example book.html
        // to epub gives book.epub, not a full path.
        assertEquals("book.epub", intent.getStringExtra("toFilePath"));
    }

    @Test
    public void badInputShowsItsMessageAndOpensNothing() throws Exception {
        // The stub's Countly instance is a single static object that outlives each test, so
        // earlier events would otherwise inflate the counts checked at the end.
        Countly.sharedInstance().events.clear();
        MainActivity activity = convert("", "epub");
        assertEquals(activity.getString(R.string.select_a_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new activity is built for each attempt, so a null next intent means that this attempt
        // started nothing.
        activity = convert(folder.newFile("empty.txt").getAbsolutePath(), "epub");
        assertEquals(activity.getString(R.string.this_file_appears_to_be_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Converting an epub to epub is the case expected to be refused.
        File book = folder.newFile("book.epub");
        Files.write(book.toPath(), "x".getBytes());
        activity = convert(book.getAbsolutePath(), "epub");
        assertEquals(activity.getString(R.string.this_type_of_conversion_is_not_possible_), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Exactly one of each event is expected across all three attempts, so the empty-path
        // attempt must record neither of these two keys.
        assertEquals(1, Countly.sharedInstance().events.stream().filter(e -> e.key.equals("Error: File Size Zero")).count());
        assertEquals(1, Countly.sharedInstance().events.stream().filter(e -> e.key.equals("Error: Illegal Conversion")).count());
    }
}

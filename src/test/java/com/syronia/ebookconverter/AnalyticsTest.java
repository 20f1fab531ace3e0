/*
 * Unit checks of Analytics under Robolectric: the time buckets at their edges, how escape removes
 * quote characters, and the three Countly events that one failed conversion records, including
 * their segmentation. The Countly event list is shared, so the test clears it before it records
 * anything.
 */
package com.syronia.ebookconverter;

import static org.junit.Assert.assertEquals;

import com.syronia.ebookconverter.converter.CloudConverter;

import java.util.List;
import java.util.stream.Collectors;

import ly.count.android.api.Countly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    Analytics analytics = new Analytics();

    /**
     * The bucket for a start time the given number of seconds ago.
     */
    String bucket(long seconds) {
        return analytics.getTimeBucket(System.currentTimeMillis() - seconds * 1000);
    }

    @Test
    public void timeBucketsIncludeTheirLowerEdge() {
        // 4 s falls in the first bucket and 5 s opens the next, so each lower edge is inclusive.
        assertEquals("0-5 seconds", bucket(4));
        assertEquals("5-10 seconds", bucket(5));
        assertEquals("1-2 minutes", bucket(60));
        assertEquals("20-60 minutes", bucket(3599));
        assertEquals("> 1 hour", bucket(3600));
        // -30 means a start time in the future, which still lands in the first bucket.
        assertEquals("0-5 seconds", bucket(-30));
    }

    @Test
    public void escapeDropsSingleQuotes() {
        assertEquals("its", analytics.escape("it's"));
    }

    @Test
    public void aFailedConversionRecordsThreeEvents() {
        // Countly's shared instance outlives a single test, so earlier events are dropped first.
        Countly.sharedInstance().events.clear();
        // The source extension pdf and the target epub make up "pdf-epub".
        CloudConverter converter = new CloudConverter("epub", "/sdcard/book.pdf", "ebook", RuntimeEnvironment.getApplication());
        analytics.eventFailedConversion(converter, false, "Error: can't convert", "pandoc's message");

        List<String> keys = Countly.sharedInstance().events.stream().map(e -> e.key).collect(Collectors.toList());
        assertEquals(List.of("Failed Conversion", "Conversion", "Bad Experience"), keys);
        Countly.Event failed = Countly.sharedInstance().events.get(0);
        assertEquals("pdf-epub", failed.segmentation.get("Conversion type"));
        assertEquals("Error: cant convert", failed.segmentation.get("Error Message"));
        // Besides the apostrophe being removed, the expected value ends in a space.
        assertEquals("pandocs message ", failed.segmentation.get("Error Technical Message"));
        // Comes from converter.api, which CloudConverter sets.
        assertEquals("cloud", failed.segmentation.get("API"));
        // The third event, "Bad Experience", names the api and the conversion type in its Reason.
        assertEquals("Failed Conversion: cloud (pdf-epub)", Countly.sharedInstance().events.get(2).segmentation.get("Reason"));
    }
}

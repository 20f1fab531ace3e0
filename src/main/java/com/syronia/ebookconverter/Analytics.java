/*
 * Wraps the Countly analytics library for the converter app: begin initialises the shared Countly
 * instance, onStart and onStop forward lifecycle calls, and each event method builds a
 * String-to-String segmentation map and records one event with a count of 1. The event methods all
 * use the shared instance that begin sets up. Most error events also record a second "Bad
 * Experience" event carrying a short reason, so failures can be counted in one place. A finished
 * conversion is recorded twice: once under its own outcome event and once under the combined
 * "Conversion" event that eventConversion builds. Durations are measured from the converter's
 * startTime against the current clock.
 */
package com.syronia.ebookconverter;

import android.content.Context;
import android.util.Log;

import com.syronia.ebookconverter.converter.Converter;
import com.syronia.ebookconverter.converter.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class Analytics {
    String API_KEY="YOUR_API_KEY";
    /**
     * One extension helper per Analytics object, used wherever an input or output type is
     * reported.
     */
    FileUtil fileUtil = new FileUtil();

    public void begin(Context context){
        // Any exception from init, including a missing app key string resource, is printed and
        // swallowed, so begin never throws.
        try {
            // Initialize Countly instance
            Countly.sharedInstance().init(context, "http://analytics.example", context.getString(R.string.countly_app_key));
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Forwards the start of a session to Countly; onStart and onStop are expected to be called in
     * matching pairs.
     */
    public void onStart(){
        Countly.sharedInstance().onStart();
    }

    public void onStop(){
        Countly.sharedInstance().onStop();
    }

    public void eventLicenseCheck(boolean approved){
        // Create a new HashMap and insert the event's segmentation into it.
        HashMap<String, String> segmentation = new HashMap<>();
        String approvedStr = "Pass";
        // A failed check records the "Bad Experience" event before the "License Check" event
        // itself.
        if(!approved){
            approvedStr = "Fail";
            eventBadExperience("License Failed");
        }
        segmentation.put("Approved", approvedStr);

        // Record the event in countly
        Countly.sharedInstance().recordEvent("License Check", segmentation, 1);
    }

    public void event(String event){
        // Only the event name passes through escape, so every apostrophe is dropped, e.g. "User's
        // pick" is recorded as "Users pick".
        Countly.sharedInstance().recordEvent(escape(event), 1);
    }

    public void eventWithParam(String event, String key, String value){
        HashMap<String, String> segmentation = new HashMap<>();
        // The value is escaped, but the event name and key are passed through unchanged.
        segmentation.put(key,  escape(value));
        Countly.sharedInstance().recordEvent(event, segmentation, 1);
    }

    public void eventChoseCategory(String category){
        // Create a new HashMap and insert the event's segmentation into it.
        HashMap<String, String> segmentation = new HashMap<>();
        segmentation.put("Category", category);

        // Record the event in countly
        Countly.sharedInstance().recordEvent("Conversion Category", segmentation, 1);
    }

    public void eventHelpClicked(String screen){
        // Create a new HashMap and insert the event's segmentation into it.
        HashMap<String, String> segmentation = new HashMap<>();
        segmentation.put("Screen", screen);

        // Record the event in countly
        Countly.sharedInstance().recordEvent("Help Clicked", segmentation, 1);
    }

    public void eventAttemptedConversion(Converter converter){
        // Create a new HashMap and insert the event's segmentation into it.
        HashMap<String, String> segmentation = new HashMap<>();

        segmentation.put("Input type", fileUtil.getExtension(converter.fromFile));
        segmentation.put("Output type", fileUtil.getExtension(converter.toFile));
        // File.length gives the size in bytes, or 0 when the file does not exist, written as a
        // decimal string.
        segmentation.put("File Size", "" + converter.fromFile.length());
        // The two extensions are joined by a hyphen so each from/to pair can be counted as one
        // value.
        segmentation.put("Conversion type", "" + (fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile)));
        segmentation.put("API", converter.api);

        // Record the event in countly
        Countly.sharedInstance().recordEvent("Attempted Conversion", segmentation, 1);

    }

    public void eventFileTooLarge(File fromFile){
        Map<String, String> segmentation = new HashMap<>();
        // The leading empty string turns the path into a String before escape strips apostrophes
        // from it.
        segmentation.put("File Path", escape("" + fromFile.getAbsolutePath()));
        segmentation.put("File Size", "" + fromFile.length());
        segmentation.put("Input type", fileUtil.getExtension(fromFile));
        Countly.sharedInstance().recordEvent("Error: File Too Large", segmentation, 1);
        eventBadExperience("File Too Large");
    }

    public void eventZeroSize(File fromFile){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("File Path", escape("" + fromFile.getAbsolutePath()));
        segmentation.put("File Size", "" + fromFile.length());
        segmentation.put("Input type", fileUtil.getExtension(fromFile));
        Countly.sharedInstance().recordEvent("Error: File Size Zero", segmentation, 1);
        eventBadExperience("Zero Size input file");
    }

    public void eventIllegalConversion(String from, String to){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("From type", from);
        segmentation.put("To type", to);
        Countly.sharedInstance().recordEvent("Error: Illegal Conversion", segmentation, 1);
        eventBadExperience("Illegal Conversion");
    }

    public void eventReadFileError(String error, String scheme, String path){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("Error", escape(error));
        segmentation.put("Scheme", escape(scheme));
        segmentation.put("Path", escape(path));
        Countly.sharedInstance().recordEvent("Error: Cant read input file", segmentation, 1);
        eventBadExperience("Read input file error");
    }

    /**
     * fromFile must not be null here, because getAbsolutePath and length are called on it; the
     * event covers a file whose conversion source or extension could not be resolved.
     */
    public void eventNullFromFile(File fromFile){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("File Path", escape("" + fromFile.getAbsolutePath()));
        segmentation.put("File Size", "" + fromFile.length());
        Countly.sharedInstance().recordEvent("Error: Null From File (or extension)", segmentation, 1);
        eventBadExperience("Null FromFile");
    }

    /**
     * error must not be null, because replace is called on it before it is escaped.
     */
    public void eventInputFileError(Converter converter, String error){
        error = error.replace("'", "\'");
        HashMap<String, String> segmentation = new HashMap<>();

        segmentation.put("Error Message", escape("" + error));
        Countly.sharedInstance().recordEvent("Input file error", segmentation, 1);
        eventBadExperience("Input file error");
    }

    /**
     * Records "Failed Conversion", then the combined "Conversion" event, then a "Bad Experience"
     * whose reason names the API and the conversion pair, e.g. "Failed Conversion: X (in-out)".
     * cancelled must not be null since it is unboxed, and techError must not be null; a null
     * message is recorded as "null".
     */
    public void eventFailedConversion(Converter converter, Boolean cancelled, String message, String techError){
        techError = techError.replace("'", "\'");
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("Input type", ""+fileUtil.getExtension(converter.fromFile));
        segmentation.put("Error Message", "" + escape(""+message) );
        // A space is appended after the escaped technical message.
        segmentation.put("Error Technical Message", escape(""+techError) + " ");
        segmentation.put("API",  ""+converter.api);
        segmentation.put("File Size", ""+converter.fromFile.length());
        segmentation.put("Output type", ""+fileUtil.getExtension(converter.toFile));
        segmentation.put("Conversion type", ""+(fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile)));
        segmentation.put("Duration", ""+ getSeconds(converter.startTime));
        segmentation.put("Duration group", ""+ getTimeBucket(converter.startTime));
        // The cancelled flag is stored as the text "true" or "false".
        if(cancelled){
            segmentation.put("User cancelled", "true");
        }
        else {
            segmentation.put("User cancelled", "false");
        }
        // Writes the map to the verbose log before it is sent.
        printMapV2(segmentation);
        Countly.sharedInstance().recordEvent("Failed Conversion", segmentation, 1);
        eventConversion(converter, cancelled, message, techError);
        eventBadExperience("Failed Conversion: " + converter.api+" ("+fileUtil.getExtension(converter.fromFile)+"-"+fileUtil.getExtension(converter.toFile)+")");
    }

    /**
     * Formats a map as {k1=v1, k2=v2}: the opening brace makes the length 1, so a separator is
     * added only before the second and later entries, and an empty map gives "{}". Entries follow
     * the map's own iteration order.
     */
    public void printMapV2(Map<?, ?> mp) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("{");

        for (Map.Entry<?,?> entry : (mp.entrySet())) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }

        sb.append("}");
        Log.v("map", sb.toString());
    }

    /**
     * The combined "Conversion" event is fed "n/a" for both messages and false for cancelled, so
     * successes and failures share one event shape.
     */
    public void eventSuccessfulConversion(Converter converter){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("Input type", fileUtil.getExtension(converter.fromFile));
        segmentation.put("API",  converter.api);
        segmentation.put("File Size", ""+converter.fromFile.length());
        segmentation.put("Output type", fileUtil.getExtension(converter.toFile));
        segmentation.put("Conversion type", ""+(fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile)));
        segmentation.put("Duration", getSeconds(converter.startTime));
        segmentation.put("Duration group", getTimeBucket(converter.startTime));
        Countly.sharedInstance().recordEvent("Successful Conversion", segmentation, 1);
        eventConversion(converter, false, "n/a", "n/a");
    }

    /**
     * Builds the combined conversion event for both outcomes; most values get a trailing space
     * appended, but "Conversion type" and "User cancelled" do not. techError must not be null.
     */
    public void eventConversion(Converter converter, Boolean cancelled, String message, String techError){
        techError = techError.replace("'", "\'");
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("Input type", fileUtil.getExtension(converter.fromFile) + " ");
        segmentation.put("Error Message", escape(""+message) + " " );
        segmentation.put("Error Technical Message", escape(""+techError) + " ");
        segmentation.put("API",  converter.api + " ");
        segmentation.put("File Size", converter.fromFile.length() + " ");
        segmentation.put("Output type", fileUtil.getExtension(converter.toFile) + " ");
        segmentation.put("Conversion type", (fileUtil.getExtension(converter.fromFile) + "-" + fileUtil.getExtension(converter.toFile)));
        segmentation.put("Duration", getSeconds(converter.startTime) + " ");
        segmentation.put("Duration group", getTimeBucket(converter.startTime) + " ");
        if(cancelled){
            segmentation.put("User cancelled", "true");
        }
        else {
            segmentation.put("User cancelled", "false");
        }
        printMapV2(segmentation);
        Countly.sharedInstance().recordEvent("Conversion", segmentation, 1);
    }

    /**
     * The path is escaped; the extension is recorded as given.
     */
    public void eventCantShare(String to_ext, String to_path){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("File Path", escape(to_path));
        segmentation.put("File Extension", to_ext);
        Countly.sharedInstance().recordEvent("No apps to share file", segmentation, 1);
        eventBadExperience("Cant share");
    }

    /**
     * Mirrors eventCantShare for the case where no app can open the output file.
     */
    public void eventCantOpen(String to_ext, String to_path){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("File Path", escape(to_path));
        segmentation.put("File Extension", to_ext);
        Countly.sharedInstance().recordEvent("No apps to open file", segmentation, 1);
        eventBadExperience("Cant open");
    }

    /**
     * Records which output extension was showing when the rate button was clicked.
     */
    public void eventRate(String to_ext){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("File Extension", to_ext);
        Countly.sharedInstance().recordEvent("Rate button clicked", segmentation, 1);
    }

    /**
     * Shared sink for the error events above; only the reason is recorded, with apostrophes
     * removed.
     */
    public void eventBadExperience(String reason){
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("Reason", escape(reason));
        Countly.sharedInstance().recordEvent("Bad Experience", segmentation, 1);
    }


    /**
     * Removes every apostrophe rather than quoting it, e.g. "can't" becomes "cant"; a null input
     * throws.
     */
    public String escape(String input){
        return input.replace("'", "");
    }


    public String getSeconds(long startTime){
        // startTime is in epoch milliseconds; integer division truncates toward zero, so 4999 ms
        // elapsed gives 0 and 5000 ms gives 5.
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        return "" + seconds;
    }

    /**
     * Maps elapsed whole seconds to a label; each bucket includes its lower bound and excludes its
     * upper one.
     */
    public String getTimeBucket(long startTime){
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);

        String label = "";

        // Any negative value from a startTime in the future also lands here.
        if(seconds < 5){
            label = "0-5 seconds";
        }
        else if(seconds < 10){
            // Exactly 5 seconds falls here, not in the first bucket.
            label = "5-10 seconds";
        }
        else if(seconds < 30){
            label = "10-30 seconds";
        }
        else if(seconds < 60){
            label = "30-60 seconds";
        }
        else if(seconds < 120){
            label = "1-2 minutes";
        }
        else if(seconds < 240){
            label = "2-4 minutes";
        }
        else if(seconds < 600){
            // 240 up to 599 seconds, e.g. 300 seconds gives "4-10 minutes".
            label = "4-10 minutes";
        }
        else if(seconds < 1200){
            label = "10-20 minutes";
        }
        else if(seconds < 3600){
            label = "20-60 minutes";
        }
        else {
            // Reached from 3600 seconds upward.
            label = "> 1 hour";
        }
        return label;
    }
}

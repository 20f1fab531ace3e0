/*
 * Validates the chosen source and output format before any conversion starts, and records each
 * refusal and each accepted category with Analytics. The spinner is filled from FORMATS in
 * onCreate. convert reads that selection together with the typed path, and on success it hands
 * ConversionActivity the source and a bare output name.
 */
package com.syronia.ebookconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

/**
 * The launcher: takes a file path on the device or an http(s) URL and an output format, checks the
 * input, and opens ConversionActivity.
 */
public class MainActivity extends Activity {
    /**
     * Lowercase on purpose: convert compares these with a lowercased source extension.
     */
    static final String[] FORMATS = {"epub", "fb2", "docx", "odt", "html", "txt", "rtf", "jpg", "png",
            "mp4", "mp3", "3gp", "3g2", "avi", "flv", "mkv", "ogv", "webm", "wmv", "m4a", "oga", "wav", "wma", "aac", "flac"};
    Analytics analytics;
    EditText filePath;
    Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // begin gets this activity before onStart runs, because onStart and onStop report to the
        // same Analytics object.
        analytics = new Analytics();
        analytics.begin(this);
        setContentView(R.layout.activity_main);
        filePath = (EditText) findViewById(R.id.filePath);
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, FORMATS));
    }

    @Override
    public void onStart() {
        analytics.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        analytics.onStop();
        super.onStop();
    }

    /**
     * The checks run in order and each one returns early after a toast, so at most one message is
     * shown.
     */
    public void convert(View v) {
        // Trimmed, so a path made only of spaces counts as empty.
        String from = filePath.getText().toString().trim();
        String toExt = (String) spinner.getSelectedItem();
        File fromFile = new File(from);
        if (from.isEmpty()) {
            say(R.string.select_a_file);
            return;
        }
        // File.length() is 0 for a missing file too.
        if (FileUtils.isLocal(from) && fromFile.length() == 0) {
            analytics.eventZeroSize(fromFile);
            say(R.string.this_file_appears_to_be_empty);
            return;
        }
        // Lowercased so that "Book.EPUB" to "epub" is refused like "book.epub".
        String fromExt = FileUtils.getExt(from).toLowerCase();
        if (fromExt.equals(toExt)) {
            analytics.eventIllegalConversion(fromExt, toExt);
            say(R.string.this_type_of_conversion_is_not_possible_);
            return;
        }
        analytics.eventChoseCategory(FileUtils.getCategoryType(toExt));
        Intent intent = new Intent(this, ConversionActivity.class);
        intent.putExtra("fromFilePath", from);
        // Only a file name with no folder: "/sdcard/book.pdf" to "epub" gives "book.epub".
        intent.putExtra("toFilePath", FileUtils.getBaseName(from) + "." + toExt);
        startActivity(intent);
    }

    /**
     * Takes a string resource id, not text.
     */
    private void say(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

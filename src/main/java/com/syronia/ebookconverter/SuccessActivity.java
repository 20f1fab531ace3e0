/*
 * Presents the finished output file after a conversion. onCreate reads toFilePath and the optional
 * multizip and oldExt extras, then fills in the name, path and zip note. The Open and Share taps
 * build implicit intents whose MIME type comes from the output extension. When no installed app
 * can take an intent, the tap is reported to analytics and explained in a toast.
 */
package com.syronia.ebookconverter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows a finished conversion: the output file's name and path, what a zip holds, and Open, Share
 * and Convert another.
 */
public class SuccessActivity extends Activity {
    Analytics analytics;
    File toFile;
    String toExt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new Analytics();
        setContentView(R.layout.activity_success);

        Bundle extras = getIntent().getExtras();
        // toFilePath must be present; new File(null) throws a NullPointerException.
        toFile = new File(extras.getString("toFilePath"));
        // Lowercased because MimeTypeMap looks extensions up in lowercase; an unknown one gives a
        // null type.
        toExt = FileUtils.getExt(toFile.getName()).toLowerCase();
        ((TextView) findViewById(R.id.mainFilename)).setText(toFile.getName());
        ((TextView) findViewById(R.id.mainFilepath)).setText(toFile.getAbsolutePath());
        // Only then is textView6 replaced, with zip_contains filled with the requested extension,
        // e.g. "png".
        if (extras.getBoolean("multizip")) {
            ((TextView) findViewById(R.id.textView6)).setText(getString(R.string.zip_contains, extras.getString("oldExt")));
        }
    }

    public void tapOpen(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(toFile), MimeTypeMap.getSingleton().getMimeTypeFromExtension(toExt));
        // start returns false when no activity resolves, so the failure is recorded instead of
        // crashing.
        if (!start(intent)) {
            analytics.eventCantOpen(toExt, toFile.getAbsolutePath());
            Toast.makeText(this, R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_try_looking_for_one_on_the_app_store, Toast.LENGTH_LONG).show();
        }
    }

    public void tapShare(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(toExt));
        // The file goes as an EXTRA_STREAM file Uri with the MIME type found for its extension.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toFile));
        if (!start(intent)) {
            analytics.eventCantShare(toExt, toFile.getAbsolutePath());
            Toast.makeText(this, R.string.you_don_t_have_any_apps_that_can_share, Toast.LENGTH_LONG).show();
        }
    }

    public void tapAnother(View v) {
        // Opens the start screen while this activity stays on the back stack.
        startActivity(new Intent(this, MainActivity.class));
    }

    private boolean start(Intent intent) {
        // resolveActivity finds no handler when nothing installed accepts the intent; checking
        // first avoids ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }
}

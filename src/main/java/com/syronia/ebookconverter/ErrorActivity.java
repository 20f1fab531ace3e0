/*
 * Shows a failed conversion to the user, using the message, techError and fromFilePath extras that
 * ConversionActivity sends. The title is chosen by looking for keywords in the message, and the
 * body is the message with its "Error: " prefixes removed. On resume it clears the conversion
 * notification. It offers a support conversation, or a way back to MainActivity through the retry
 * button or the back key.
 */
package com.syronia.ebookconverter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.helpshift.Helpshift;

import java.io.File;

public class ErrorActivity extends Activity {
    File fromFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        fromFile = new File(extras.getString("fromFilePath"));
        String techError = extras.getString("techError");
        String message = extras.getString("message");
        setContentView(R.layout.activity_error);

        TextView txtMessageTitle = (TextView) findViewById(R.id.messageTitle);
        TextView txtMessageSuggestions = (TextView) findViewById(R.id.messageSuggestions);

        txtMessageTitle.setText(getTitle(message, techError, fromFile));
        txtMessageSuggestions.setText(getSuggestion(message, techError, fromFile));
    }

    /**
     * The checks run in order and a later match replaces an earlier one, so a message containing
     * both "upload" and "download" gets the download title. With no match, the generic conversion
     * error title is used.
     */
    public String getTitle(String message, String techError, File fromFile) {
        String messageTitle = getString(R.string.conversion_error);

        if (message.contains("system time")) {
            messageTitle = "System Time Error";
        }

        if (message.contains("upload")) {
            messageTitle = getString(R.string.upload_error);
        }

        if (message.contains("download") || message.contains("Download")) {
            messageTitle = getString(R.string.download_error);
        }
        return messageTitle;
    }

    @Override
    public void onResume() {
        Log.v("AIC", "RESUME!");
        super.onResume();
        // Built with no converter only so that it can clear the notification left by the failed
        // conversion.
        Notifier notifier = new Notifier((NotificationManager) getSystemService(NOTIFICATION_SERVICE), this, null);
        notifier.cancel();
    }

    public String getSuggestion(String message, String techError, File fromFile) {
        String suggestions = message;

        // replace removes every "Error: ", not just the first; for example "Error: Timeout"
        // becomes "Timeout".
        suggestions = suggestions.replace("Error: ", "");
        return suggestions;
    }

    public void tapSupport(View v) {
        submitIssue();
    }

    public void tapAgain(View v) {
        another();
    }

    public void another() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MainActivity, and super is still called, so the default back handling runs as
        // well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            another();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void submitIssue() {
        Helpshift.showConversation(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.error, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

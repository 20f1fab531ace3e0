/*
 * Runs one file conversion as a chain of background tasks: upload, then insert, then repeated
 * status checks, then download, then a delete step. Each task's onPostExecute reads its string
 * result and either starts the next task or sends the text to error(). A timer polls the
 * converter's percentages and keeps the progress bars, label and notification in step. The shared
 * cancelled flag stops the chain from moving on after the user cancels. On success the conversion
 * is added to a JSON list in shared preferences and SuccessActivity opens; on failure
 * ErrorActivity opens.
 */
package com.syronia.ebookconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.syronia.ebookconverter.converter.CloudConverter;
import com.syronia.ebookconverter.converter.Converter;
import com.syronia.ebookconverter.converter.PandaConverter;
import com.helpshift.Helpshift;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversionActivity extends Activity {
    Context context;
    /**
     * Set by cancel(). Each task checks it before chaining the next one, so work already running
     * may finish, but nothing further starts.
     */
    boolean cancelled = false;
    Converter converter;
    /**
     * fromFile is built from the "fromFilePath" extra even when that value is remote; in that case
     * urlPath also holds the raw string.
     */
    File fromFile, toFile;
    String fromExt, toExt, urlPath;
    TextView conversionDesc, progressText;
    ProgressBar progressBarUploading, progressBarConverting, progressBarDownloading;
    /**
     * Created in UploadTask.onPreExecute and cancelled on success, on error or when the user
     * cancels.
     */
    Timer timer;
    Analytics analytics;
    Notifier notifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new Analytics();
        context = this;
        setContentView(R.layout.activity_conversion);
        Crashlytics.log("Progress2.java starting onCreate");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromFile = new File(extras.getString("fromFilePath"));
            if (!FileUtils.isLocal(extras.getString("fromFilePath"))) {
                urlPath = extras.getString("fromFilePath");
            }
            toFile = new File(extras.getString("toFilePath"));
            // Both extensions are lower-cased so that toExt can be matched against the lowercase
            // media list below; for example "Book.EPUB" gives "epub".
            fromExt = FileUtils.getExt(fromFile.getAbsolutePath()).toLowerCase();
            toExt = FileUtils.getExt(toFile.getAbsolutePath()).toLowerCase();
        } else {
            // Without extras there are no paths to convert, so the activity logs the event and
            // closes before any view is touched.
            analytics.event("Extras are null in Progress 2");
            this.finish();
            return;
        }

        if (fromFile == null || fromExt == null) {
            Crashlytics.log("fromFile null " + fromFile.getAbsolutePath());
            analytics.event("Null fromFile");
            fromFile = null;
            throw new RuntimeException("File or extension is null.");
        }

        conversionDesc = (TextView) findViewById(R.id.conversionDesc);
        progressText = (TextView) findViewById(R.id.progressText);
        progressBarUploading = (ProgressBar) findViewById(R.id.progressBarUploading);
        progressBarConverting = (ProgressBar) findViewById(R.id.progressBarConverting);
        progressBarDownloading = (ProgressBar) findViewById(R.id.progressBarDownloading);
        // Header text such as "EPUB TO MOBI".
        conversionDesc.setText(fromExt.toUpperCase() + " TO " + toExt.toUpperCase());
        progressText.setText("UPLOADING 0%");
        progressBarUploading.setProgress(0);
        progressBarConverting.setProgress(0);
        progressBarDownloading.setProgress(0);

        // The converter and UploadTask both receive this value: the URL when one was given,
        // otherwise the local absolute path.
        String filePath = fromFile.getAbsolutePath();
        if (urlPath != null) {
            Helpshift.leaveBreadCrumb("Converting from URL : " + urlPath);
            filePath = urlPath;
        } else {
            Helpshift.leaveBreadCrumb("Converting local file : " + fromFile.getAbsolutePath());
        }

        // Audio and video targets in this list go to PandaConverter; any other target, for example
        // "mobi", goes to CloudConverter with the same arguments.
        if (FileUtils.isIn(toExt, new String[]{"mp4", "mp3", "3gp", "3g2", "avi", "flv", "mkv", "ogv", "webm", "wmv", "m4a", "oga", "wav", "wma", "m4a", "aac", "flac"})) {
            converter = new PandaConverter(toExt, filePath, FileUtils.getCategoryType(toExt), this);
        } else {
            converter = new CloudConverter(toExt, filePath, FileUtils.getCategoryType(toExt), this);
        }

        Helpshift.leaveBreadCrumb(fromExt + " to " + toExt);
        Helpshift.leaveBreadCrumb("API: " + converter.api);
        // The attempted-conversion event is recorded only when the converter reports local.
        if (converter.local) {
            analytics.eventAttemptedConversion(converter);
        }
        // UploadTask.onPreExecute runs right away and starts the timer. The notifier is assigned
        // on the next line, but the body of updateUi is posted to the UI thread and so runs only
        // after onCreate returns, when the notifier already exists.
        new UploadTask().execute(filePath);
        notifier = new Notifier((NotificationManager) getSystemService(NOTIFICATION_SERVICE), this, converter);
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
     * Called from the timer thread every 20 ms. The work is posted to the UI thread because views
     * may only be changed there. The phase is chosen from the converter's percentages. Below 100
     * uploaded, upload progress is shown. Once fully uploaded and with download under 1, the
     * converting bar creeps up 1 per tick to a cap of 20 (about 0.4 s) and turns 1 degree per
     * tick. Once download is above 1, the converting bar jumps 5 per tick (20 to 100 in 16 ticks)
     * and the download percentage is shown. A download value of exactly 1 matches no branch, so
     * that tick changes nothing.
     */
    public void updateUi() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                int up = converter.getUploadPercentage();

                if (up < 100) {
                    progressText.setText(getString(R.string.UPLOADING) + " " + up + "% ");
                    progressBarUploading.setProgress(up);
                    notifier.uploading(up);
                } else if (up > 99 && converter.getDownloadPercentage() < 1) {
                    progressText.setText(getString(R.string.converting));
                    progressBarUploading.setProgress(100);

                    if (progressBarConverting.getProgress() < 20)
                        progressBarConverting.setProgress(progressBarConverting.getProgress() + 1);
                    progressBarConverting.setRotation((progressBarConverting.getRotation() + 1) % 360);
                    notifier.converting();
                } else if (converter.getDownloadPercentage() > 1) {
                    if (progressBarConverting.getProgress() < 100)
                        progressBarConverting.setProgress(progressBarConverting.getProgress() + 5);
                    progressBarDownloading.setProgress(converter.getDownloadPercentage());
                    progressText.setText(getString(R.string.DOWNLOADING) + " " + converter.getDownloadPercentage() + "%");
                    notifier.downloading(converter.getDownloadProgress());
                }
            }
        });
    }

    /**
     * Runs on the Timer's own thread and only forwards the call to updateUi, which moves the work
     * to the UI thread.
     */
    class UpdateUI extends TimerTask {
        public void run() {
            updateUi();
        }
    }

    /**
     * The timer is stopped first so that no later tick overwrites the finished state. result is
     * the output path with its "Success: " prefix already removed. This activity stays open
     * underneath SuccessActivity.
     */
    private void pushSuccess(String result) {
        timer.cancel();
        notifier.success();
        analytics.eventSuccessfulConversion(converter);
        addToFileList(converter);
        Helpshift.leaveBreadCrumb("success");
        Intent intent = new Intent(ConversionActivity.this, SuccessActivity.class);
        intent.putExtra("toFilePath", result);
        intent.putExtra("fromFilePath", fromFile.getAbsolutePath());
        intent.putExtra("multizip", converter.multizip);
        intent.putExtra("oldExt", converter.oldExt);
        startActivity(intent);
    }

    /**
     * Keeps a preference holding {"files":[{toFilePath, fromFilePath, timestamp}, ...]} and
     * appends one entry per successful conversion, using the converter's paths rather than the
     * activity's own. If the stored text cannot be parsed, or any other JSON step fails, the error
     * is logged and the preference is left as it was.
     */
    private void addToFileList(Converter converter) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_FILE), MODE_PRIVATE);
        String jsonString = settings.getString(getString(R.string.FILE_LIST), "");
        JSONObject filesObj;
        JSONArray files;
        try {
            if (!jsonString.equals("")) {
                filesObj = new JSONObject(jsonString);
                if (filesObj.has("files")) {
                    // getJSONArray returns the array held inside filesObj, so the put below
                    // changes filesObj directly.
                    files = filesObj.getJSONArray("files");
                } else {
                    files = new JSONArray();
                    filesObj.put("files", files);
                }
            } else {
                filesObj = new JSONObject();
                files = new JSONArray();
            }

            JSONObject fileObj = new JSONObject();
            fileObj.put("toFilePath", converter.toFile.getAbsolutePath());
            fileObj.put("fromFilePath", converter.fromFile.getAbsolutePath());
            // The timestamp is stored in whole seconds; for example 12345678 ms becomes 12345.
            fileObj.put("timestamp", System.currentTimeMillis() / 1000L);
            files.put(fileObj);

            // Only in the empty-preference case has the new array not yet been attached to
            // filesObj; in the other two cases it is already held there.
            if (jsonString.equals("")) {
                filesObj.put("files", files);
            }

            String newJsonString = filesObj.toString();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getString(R.string.FILE_LIST), newJsonString);
            // apply() writes to disk in the background and does not report failure.
            editor.apply();

        } catch (Exception e) {
            Log.e("IAC JSON ERROR", e.getMessage());
        }
    }

    /**
     * Passes the user message, the technical detail and the source path to ErrorActivity, then
     * returns true once that activity has been started.
     */
    private boolean pushError(String message, String techError) {
        Intent intent = new Intent(ConversionActivity.this, ErrorActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("techError", techError);
        intent.putExtra("fromFilePath", fromFile.getAbsolutePath());
        startActivity(intent);
        return true;
    }

    /**
     * Called from a layout button and, with a null view, from the menu. The steps run in order:
     * stop the UI updates, ask the converter to cancel in the background, close the screen, and
     * then set the flag that stops any running task from chaining further.
     */
    public void cancel(View v) {
        if (timer != null)
            timer.cancel();
        new CancelTask().execute("Cancel");
        this.finish();
        cancelled = true;
    }

    private void error(String message) {
        Crashlytics.log("Error: " + message);
        String techError = message;
        // A result may have the form "user text----technical detail". For example, "Upload
        // failed----HTTP 500" gives the message "Upload failed" and the techError "HTTP 500".
        // Without the separator, both hold the whole text.
        if (message.contains("----")) {
            techError = message.substring(message.indexOf("----") + 4);
            message = message.substring(0, message.indexOf("----"));
        }

        if (timer != null)
            timer.cancel();
        if (notifier != null) {
            // The static fields are set before notifier.error() is called so that the error
            // notification can read them.
            Notifier.techError = techError;
            Notifier.message = message;
            notifier.error();
        } else {
            Log.v("AIC", "notifier is null cant do error");
        }
        if (fromFile != null) {
            // The failure event is skipped when fromFile is null.
            analytics.eventFailedConversion(converter, false, message, techError);
        }

        Log.v("ERROR", "" + message);

        if (!pushError(message, techError)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setCancelable(false);
            if (message.contains(getString(R.string.you_are_using_an_outdated_version_of_this_app_you_must_upgrade_to_the_latest_version_to_convert_files_))) {
                builder.setNeutralButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // store 2 is the Amazon build
                        if (getResources().getInteger(R.integer.store) == 2) {
                            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getString(R.string.package_str)));
                        } else {
                            intent.setData(Uri.parse("market://details?id=" + getString(R.string.package_str)));
                        }
                        startActivity(intent);
                        dialog.cancel();
                        finish();
                    }
                });
            }

            if (message.contains("Error")) {
                builder.setNeutralButton("Help", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Helpshift.showFAQs(ConversionActivity.this);
                    }
                });
            }

            if (message.contains(getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_))) {
                builder.setNeutralButton("Get OI File Manager", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (getResources().getInteger(R.integer.store) == 2) {
                            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=org.openintents.filemanager"));
                        } else {
                            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=org.openintents.filemanager"));
                        }
                        startActivity(intent);
                        dialog.cancel();
                        finish();
                    }
                });
            }
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (fromFile != null) {
                        new CancelTask().execute("Cancel");
                    }
                    dialog.cancel();
                    finish();
                }
            });

            Crashlytics.log("About to show alert");

            AlertDialog alert = builder.create();
            if (!((Activity) context).isFinishing()) {
                alert.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversion, menu);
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
        } else if (id == R.id.action_cancel) {
            // Reuses the button handler, which ignores its view argument.
            cancel(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the notification before and after the converter's cancel call, which runs in the
     * background. The user-cancelled failure event is recorded whatever text that call returns.
     */
    private class CancelTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.v("cancelling", "cancelling");
            notifier.cancel();
        }

        protected String doInBackground(String... s) {
            return converter.cancel();
        }

        protected void onPostExecute(String result) {
            analytics.eventFailedConversion(converter, true, "User cancelled.", "");
            Log.v("Done cancelling", "" + result);
            if (result == null || result.contains("Cancelled")) {
                Log.v("Cancel Complete!", "" + result);
            }
            notifier.cancel();
        }
    }

    /**
     * Runs converter.delete() in the background after every download attempt, successful or not;
     * the result is only logged.
     */
    private class DeleteTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.v("deleting", "from s3");
        }

        protected String doInBackground(String... s) {
            return converter.delete();
        }

        protected void onPostExecute(String result) {
            Log.v("Done deleting", "" + result);
        }
    }

    /**
     * Expects the text "Success: <output path>". The prefix is removed before pushSuccess, and any
     * other text goes to error(). DeleteTask runs afterwards in both cases, and success is not
     * shown if the user has cancelled.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... s) {
            return converter.download(s[0]);
        }

        protected void onPostExecute(String result) {
            Log.v("Download result", "" + result);
            if (result.contains("Success: ")) {
                Log.v("Complete!", "" + result);
                if (!cancelled) {
                    pushSuccess(result.replace("Success: ", ""));
                }
            } else {
                Log.v("Error!", "" + result);
                error(result);
            }
            new DeleteTask().execute(result);
        }
    }

    /**
     * Polls the conversion. "In Progress: X" starts another CheckTask with X straight away, with
     * no delay in this code. Any other text containing "http" is taken as the download URL.
     * Everything else is an error. The in-progress test comes first, so an in-progress text that
     * contains a URL keeps polling.
     */
    private class CheckTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... s) {
            return converter.check(s[0]);
        }

        protected void onPostExecute(String result) {
            Log.v("Check task result", "" + result);
            if (result.contains("In Progress: ")) {
                Log.v("Still converting!", "" + result);
                if (!cancelled) {
                    new CheckTask().execute(result.replace("In Progress: ", ""));
                }
            } else if (result.contains("http")) {
                Log.v("Complete! ", "Download URL: " + result);
                if (!cancelled) {
                    new DownloadTask().execute(result);
                }
            } else {
                Log.v("Error!", "" + result);
                Helpshift.leaveBreadCrumb("check error: " + result);
                error(result);
            }
        }
    }

    /**
     * Registers the uploaded file, using the URL from UploadTask, with the converter. A null
     * result becomes the "no response" message and text containing "Error" is reported as it is.
     * Any other result is handed to CheckTask.
     */
    private class InsertTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... s) {
            return converter.insert(s[0]);
        }

        protected void onPostExecute(String result) {
            Log.v("Insert task result", "" + result);
            if (result == null || result.contains("Error")) {
                Helpshift.leaveBreadCrumb("insert error: " + result);
                error(result == null ? getString(R.string.no_response_from_server_please_check_your_internet_connection_and_try_again_) : result);
            } else if (!cancelled) {
                new CheckTask().execute(result);
            }
        }
    }

    private class UploadTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            // The first UI tick comes after 500 ms, then one every 20 ms until the timer is
            // cancelled.
            timer = new Timer();
            timer.schedule(new UpdateUI(), 500, 20);
        }

        protected String doInBackground(String... s) {
            return converter.upload();
        }

        protected void onPostExecute(String result) {
            Log.v("Upload task result", "" + result);
            // The upload counts as successful only if the result contains "http"; that URL is
            // passed on to InsertTask.
            if (!result.contains("http")) {
                Helpshift.leaveBreadCrumb("upload error: " + result);
                error(result);
            } else if (!cancelled) {
                new InsertTask().execute(result);
            }
        }
    }

}

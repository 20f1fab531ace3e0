/*
 * Runs one remote conversion, step by step, and reports every outcome as a string; none of these
 * steps throws. The caller chains the steps: upload's URL goes to insert, insert's id goes to
 * check, which is repeated while it answers "In Progress", and check's URL goes to download.
 * upload and insert also store uploadUrl and jobId, which delete and cancel later need. copy
 * writes the volatile percentages while a transfer runs, and the getters read them.
 */
package com.syronia.ebookconverter.converter;

import android.content.Context;
import android.os.Environment;

import com.syronia.ebookconverter.FileUtils;
import com.syronia.ebookconverter.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One conversion through the conversion service at server_url, one blocking step a call. upload
 * answers the stored file's URL, insert a job id, check "In Progress: <id>" or the output's URL,
 * download "Success: <local path>". A failed step answers "Error: <user message>----<technical
 * part>", which never holds "http", so it can't be taken for a URL. The subclasses set the api and
 * the messages that name them.
 */
public abstract class Converter {
    /**
     * download may replace toFile with a .zip sibling, so read it after the download finishes.
     */
    public File fromFile, toFile;
    public String api, oldExt;
    /**
     * Milliseconds at construction; it prefixes the bucket key so that two uploads of the same
     * name get different keys.
     */
    public long startTime;
    public boolean local, multizip = false;

    /**
     * Default 0 here; each subclass must set them in its constructor.
     */
    protected int insertError, convertError, downloadError;
    private final Context context;
    private final String toExt, filePath, categoryType, server;
    private String uploadUrl, jobId;
    /**
     * Volatile so that a reader on another thread sees each new value that copy writes.
     */
    private volatile int uploadPercentage, downloadPercentage;

    public Converter(String toExt, String filePath, String categoryType, Context context) {
        this.toExt = toExt;
        this.filePath = filePath;
        this.categoryType = categoryType;
        this.context = context;
        startTime = System.currentTimeMillis();
        local = FileUtils.isLocal(filePath);
        fromFile = new File(filePath);
        // For "/sdcard/book.pdf" to "epub", this is <external storage>/<DIR_NAME>/book.epub.
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.DIR_NAME));
        toFile = new File(dir, FileUtils.getBaseName(filePath) + "." + toExt);
        // Used with plain concatenation, so server_url must end in "/".
        server = context.getString(R.string.server_url);
    }

    /**
     * A file on the device is stored in the service's bucket; a URL source is not uploaded, the
     * service fetches it itself.
     */
    public String upload() {
        if (!local) {
            // Nothing is sent, so upload progress goes straight to full.
            uploadPercentage = 100;
            return filePath;
        }
        try {
            // For startTime 1000 and "my book.pdf", the key is "bucket/1000-my+book.pdf", since
            // URLEncoder turns a space into "+".
            HttpURLConnection conn = open("PUT", server + "bucket/" + startTime + "-" + encode(fromFile.getName()));
            conn.setDoOutput(true);
            // The body is streamed rather than buffered, and it must be exactly this many bytes.
            conn.setFixedLengthStreamingMode((int) fromFile.length());
            try (InputStream in = new FileInputStream(fromFile); OutputStream out = conn.getOutputStream()) {
                copy(in, out, fromFile.length(), true);
            }
            // Kept for delete; a URL source leaves it null.
            uploadUrl = answer(conn);
            return uploadUrl;
        } catch (Exception e) {
            // Also catches the IOException that answer throws for HTTP 400 and above.
            return error(R.string.there_was_an_error_uploading_your_file_please_try_again_later_, e.toString());
        }
    }

    public String insert(String inputUrl) {
        try {
            // Every value is URL-encoded, e.g. format=epub&category=ebook. The returned id is kept
            // for cancel.
            jobId = answer(open("POST", server + api + "/jobs?input=" + encode(inputUrl) + "&format=" + encode(toExt)
                    + "&category=" + encode(categoryType)));
            return jobId;
        } catch (Exception e) {
            return error(insertError, e.toString());
        }
    }

    /**
     * Waits about a second, then asks for the job's state.
     */
    public String check(String id) {
        String status;
        try {
            // This pause paces a caller that loops on check. An interrupt here becomes an error
            // answer.
            Thread.sleep(1000);
            status = answer(open("GET", server + api + "/jobs/" + id));
        } catch (Exception e) {
            return error(R.string.error_checking_file_conversion_please_try_again_, e.toString());
        }
        // The body is trimmed, so "converting\n" still matches; "finished <url>" gives the URL,
        // and "failed <text>" gives convertError with the text as the technical part.
        if (status.equals("converting")) {
            return "In Progress: " + id;
        } else if (status.startsWith("finished ")) {
            return status.substring("finished ".length());
        } else if (status.startsWith("failed ")) {
            return error(convertError, status.substring("failed ".length()));
        }
        return error(R.string.problem_reading_server_response_check_your_internet_connection_, status);
    }

    /**
     * Several output files come as one zip: toFile then ends in .zip, and oldExt keeps the
     * extension that was asked for.
     */
    public String download(String url) {
        try {
            // Asked for "png" with a URL ending ".zip", toFile becomes "book.zip" and oldExt is
            // "png"; asking for zip itself changes nothing.
            if (url.endsWith(".zip") && !toExt.equals("zip")) {
                multizip = true;
                oldExt = toExt;
                toFile = new File(toFile.getParentFile(), FileUtils.getBaseName(toFile.getPath()) + ".zip");
            }
            HttpURLConnection conn = open("GET", url);
            // Checked before any file is created, so an error status leaves no empty output
            // behind.
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // Creates the DIR_NAME folder on first use; the result is ignored, and a failure shows
            // up when the stream opens.
            toFile.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                // The length is -1 when the server sends none, and then downloadPercentage is
                // never updated.
                copy(in, out, conn.getContentLength(), false);
            }
            return "Success: " + toFile.getAbsolutePath();
        } catch (Exception e) {
            return error(downloadError, e.toString());
        }
    }

    /**
     * Removes the upload from the bucket; a URL source left nothing there.
     */
    public String delete() {
        // Null means nothing was uploaded, either because the source is a URL or because upload
        // failed.
        if (uploadUrl == null) {
            return null;
        }
        try {
            return answer(open("DELETE", uploadUrl));
        } catch (Exception e) {
            // Failures here are returned as plain exception text, without the "Error:" form.
            return e.toString();
        }
    }

    /**
     * Has the service drop the job; before the job exists there is nothing to drop.
     */
    public String cancel() {
        // Null until insert has stored an id, so a cancel made earlier sends no request.
        if (jobId == null) {
            return null;
        }
        try {
            return answer(open("DELETE", server + api + "/jobs/" + jobId));
        } catch (Exception e) {
            return e.toString();
        }
    }

    public int getUploadPercentage() {
        return uploadPercentage;
    }

    public int getDownloadPercentage() {
        return downloadPercentage;
    }

    /**
     * Same value as getDownloadPercentage.
     */
    public int getDownloadProgress() {
        return getDownloadPercentage();
    }

    private HttpURLConnection open(String method, String url) throws IOException {
        // openConnection doesn't connect; the request goes out at the first response or stream
        // call.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        return conn;
    }

    /**
     * The response's body; a failed request throws with its status and body.
     */
    private String answer(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // The error stream can be null, and then the body is left empty.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            copy(in, body, -1, false);
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code + " " + body.toString("UTF-8").trim());
        }
        // Trimmed, so a trailing newline never reaches the string comparisons in check.
        return body.toString("UTF-8").trim();
    }

    /**
     * Percentages are computed in long arithmetic and only when total is known. For total 20000
     * and 8192-byte reads they step 40, 81, 100.
     */
    private void copy(InputStream in, OutputStream out, long total, boolean upload) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            if (total > 0 && upload) {
                uploadPercentage = (int) (done * 100 / total);
            } else if (total > 0) {
                downloadPercentage = (int) (done * 100 / total);
            }
        }
    }

    private String error(int message, String techError) {
        return "Error: " + context.getString(message) + "----" + techError.replace("http", "HTTP");
    }

    private static String encode(String value) throws IOException {
        // Form encoding: a space becomes "+", and "&" becomes "%26".
        return URLEncoder.encode(value, "UTF-8");
    }
}

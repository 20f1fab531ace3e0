/*
 * Drives one status notification through a conversion. Each progress call rebuilds it and posts it
 * under the same id, and repeated identical text is skipped. success, error and cancel end the
 * sequence by setting ended, and after that progress calls are ignored. error reads the static
 * message and techError, so these must be set before error is called.
 */
package com.syronia.ebookconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.syronia.ebookconverter.converter.Converter;

/**
 * The conversion's one notification: the upload percentage, converting, the download percentage,
 * then the success or the failure. error() shows the static message and techError, which
 * ConversionActivity sets first.
 */
public class Notifier {
    /**
     * Every state uses this id and replaces the one before it, so the status bar only ever shows a
     * single entry.
     */
    private static final int ID = 1;
    /**
     * Static, so the values are shared by every Notifier and outlive the activity that set them.
     */
    public static String message, techError;

    private final NotificationManager manager;
    private final Context context;
    private final Converter converter;
    /**
     * The last progress text posted; progress compares against it.
     */
    private String shown;
    // A progress tick that updateUi posted before the timer stopped must not replace the end.
    private boolean ended = false;

    public Notifier(NotificationManager manager, Context context, Converter converter) {
        this.manager = manager;
        this.context = context;
        this.converter = converter;
    }

    public void uploading(int percentage) {
        // For 42 the text is "Uploading 42%", and the bar is at 42 of 100.
        progress(context.getString(R.string.Uploading) + " " + percentage + "%", percentage, false);
    }

    public void converting() {
        // Indeterminate, so the bar animates and the 0 passed here is ignored.
        progress(context.getString(R.string.converting_), 0, true);
    }

    public void downloading(int percentage) {
        progress(context.getString(R.string.Downloading) + " " + percentage + "%", percentage, false);
    }

    public void success() {
        // Reads toFile when the method is called, so after a zip download it shows the .zip name.
        end(context.getString(R.string.conversion_successful_), converter.toFile.getName());
    }

    public void error() {
        // For example "Conversion failed" over "<message> (HTTP 500)".
        end(context.getString(R.string.conversion_failed_), message + " (" + techError + ")");
    }

    public void cancel() {
        // Set before cancelling, so a later progress tick can't post the notification again.
        ended = true;
        manager.cancel(ID);
    }

    /**
     * updateUi calls this every 20 ms: only a changed text is notified again.
     */
    private void progress(String text, int percentage, boolean indeterminate) {
        if (ended || text.equals(shown)) {
            return;
        }
        shown = text;
        // Ongoing, so the user can't swipe it away while work runs.
        manager.notify(ID, builder(context.getString(R.string.app_name), text)
                .setOngoing(true)
                .setProgress(100, percentage, indeterminate)
                .getNotification());
    }

    private void end(String title, String text) {
        ended = true;
        // Not ongoing and auto-cancelled, so the end state can be swiped or tapped away.
        manager.notify(ID, builder(title, text).setAutoCancel(true).getNotification());
    }

    private Notification.Builder builder(String title, String text) {
        return new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text);
    }
}

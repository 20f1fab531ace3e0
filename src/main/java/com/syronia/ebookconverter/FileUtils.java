/*
 * Classifies a source and cuts up its file name: isLocal tells a device path from an http(s) URL,
 * getExt and getBaseName split the last name segment at its last dot, and getCategoryType sorts a
 * target extension through the three lists, so any extension missing from them falls to ebook.
 */
package com.syronia.ebookconverter;

import java.io.File;
import java.util.Arrays;

public class FileUtils {
    /**
     * Lowercase entries only; isIn compares exactly, so "MP3" does not match.
     */
    static final String[] AUDIO = {"mp3", "m4a", "oga", "wav", "wma", "aac", "flac"};
    static final String[] VIDEO = {"mp4", "3gp", "3g2", "avi", "flv", "mkv", "ogv", "webm", "wmv"};
    static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp"};

    /**
     * Anything but an http or https URL is a path on the device.
     */
    public static boolean isLocal(String path) {
        String lower = path.toLowerCase();
        return !(lower.startsWith("http://") || lower.startsWith("https://"));
    }

    /**
     * The text after the last dot of the file's name, or "" when the name has none.
     */
    public static String getExt(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last name segment is searched, so "/sdcard/a.b/book.tar.gz" gives "gz", and
        // "/sdcard/notes" gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The file's name without the extension that getExt gives.
     */
    public static String getBaseName(String path) {
        // The regex drops the last dot and what follows it, so "book.tar.gz" becomes "book.tar".
        return new File(path).getName().replaceFirst("\\.[^.]*$", "");
    }

    public static boolean isIn(String value, String[] list) {
        return Arrays.asList(list).contains(value);
    }

    /**
     * The category that the service converts a target extension in: audio, video, image, or ebook
     * for every other target.
     */
    public static String getCategoryType(String ext) {
        if (isIn(ext, AUDIO)) {
            return "audio";
        } else if (isIn(ext, VIDEO)) {
            return "video";
        } else if (isIn(ext, IMAGE)) {
            return "image";
        }
        return "ebook";
    }
}

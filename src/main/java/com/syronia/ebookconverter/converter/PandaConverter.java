/*
 * Points the shared Converter steps at the panda api for audio and video, with messages about
 * queueing, DRM and the download.
 */
package com.syronia.ebookconverter.converter;

import android.content.Context;

import com.syronia.ebookconverter.R;

/**
 * Converts audio and video through the service's panda api.
 */
public class PandaConverter extends Converter {
    public PandaConverter(String toExt, String filePath, String categoryType, Context context) {
        super(toExt, filePath, categoryType, context);
        // Becomes a path segment: server + "panda/jobs".
        api = "panda";
        insertError = R.string.problem_adding_video_to_queue;
        convertError = R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_;
        downloadError = R.string.download_failed_panda;
    }
}

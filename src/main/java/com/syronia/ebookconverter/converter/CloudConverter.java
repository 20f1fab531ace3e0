/*
 * Points the shared Converter steps at the cloud api path and picks the failure messages that talk
 * about e-books and connections.
 */
package com.syronia.ebookconverter.converter;

import android.content.Context;

import com.syronia.ebookconverter.R;

/**
 * Converts e-books, documents and images through the service's cloud api.
 */
public class CloudConverter extends Converter {
    public CloudConverter(String toExt, String filePath, String categoryType, Context context) {
        super(toExt, filePath, categoryType, context);
        // Becomes a path segment: server + "cloud/jobs".
        api = "cloud";
        // All three must be set, because Converter passes them to getString when a step fails.
        insertError = R.string.no_response_from_server_please_check_your_internet_connection_and_try_again_;
        convertError = R.string.there_was_an_error_converting_your_ebook_input_file_may_be_too_complex_but_trying_again_may_help_;
        downloadError = R.string.download_failed_please_check_your_internet_connection_and_try_again_;
    }
}

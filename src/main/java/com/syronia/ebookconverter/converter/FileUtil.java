/*
 * Gives FileUtils.getExt for a File's path, so "a/b.tar.gz" gives "gz".
 */
package com.syronia.ebookconverter.converter;

import com.syronia.ebookconverter.FileUtils;

import java.io.File;

public class FileUtil {
    public String getExtension(File file) {
        return FileUtils.getExt(file.getPath());
    }
}

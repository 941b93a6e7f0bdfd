/*
 * Filters a directory listing down to readable entries that are either directories or image files,
 * so a file browser can descend into folders and show pictures. Null or unreadable entries are
 * rejected.
 */
package com.qq.buy.show;

import java.io.File;
import java.io.FileFilter;

public class ImageFileFilter implements FileFilter {
    protected static final String JPG_POSTFIX = ".jpg";
    protected static final String JPEG_POSTFIX = ".jpeg";
    protected static final String GIF_POSTFIX = ".gif";
    protected static final String PNG_POSTFIX = ".png";

    @Override
    public boolean accept(File pathname) {
        boolean accept = false;
        if (pathname != null && pathname.canRead()) {
            if (pathname.isDirectory()) {
                accept = true;
            } else {
                // Lower-casing first makes the suffix test case-insensitive, so "A.JPG" matches.
                String checkName = pathname.getName().toLowerCase();
                if (checkName.endsWith(JPG_POSTFIX) || checkName.endsWith(JPEG_POSTFIX)) {
                    accept = true;
                } else if (checkName.endsWith(GIF_POSTFIX) || checkName.endsWith(PNG_POSTFIX)) {
                    accept = true;
                }
            }
        }
        return accept;
    }
}

/*
 * Fetches images over HTTP and stores, reads, checks and deletes them as files in a subdirectory
 * of the directory that SysUtil.getQQBuyDirectoryOnSdcard returns. genFilePath builds the full
 * path that the write, read, delete and isImageSaved methods take, and creates the subdirectory on
 * the way. The methods are static and share no state; failures are logged and come back as null,
 * false or an absent file rather than as exceptions.
 */
package com.qq.buy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageCache {

    private static final String TAG = "ImageCache";

    /**
     * Returns a decoded bitmap only for a 200 response with a stream; any other status, an
     * exception, or data BitmapFactory cannot decode gives null.
     */
    public static Bitmap downloadBitmapFromURL(String imageUrl) {
        InputStream in = null;
        HttpURLConnection conn = null;
        Bitmap bitmap = null;

        try {
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn = HttpUtils.preProcessHttp(conn);

            int statusCode = conn.getResponseCode();
            if (statusCode == 200) {
                in = conn.getInputStream();
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                    return bitmap;
                }
            }
            // Reached for a non-200 status or a null stream, so the log records which status
            // stopped the load.
            Log.w(TAG, "Error " + statusCode + " while retrieving image from "
                    + imageUrl);
        } catch (Exception e) {
            Log.w(TAG, "Error while retrieving image from " + imageUrl, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error while closing inputStream " + imageUrl, e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }

    public static void writeBitmapCache(String fileFullPath, Bitmap imgBitmap) {
        if (!StringUtils.isEmpty(fileFullPath)) {
            File file = null;
            FileOutputStream fOut = null;
            try {
                file = new File(fileFullPath);
                if (!file.exists()) {
                    file.createNewFile();
                }

                fOut = new FileOutputStream(file);
                // A false from compress becomes an IOException so the catch below deletes the file
                // and no partial image stays at that path; PNG is lossless, so the quality of 100
                // does not change the output.
                if (!imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                    throw new IOException("bitmap compress failed");
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "cache file not found exception");
                file.delete();
            } catch (Exception e) {
                Log.e(TAG, "write bitmap cache failed with exception");
                file.delete();
            } finally {
                if (fOut != null) {
                    try {
                        // Errors while flushing or closing are ignored, and the file is not
                        // deleted for them.
                        fOut.flush();
                        fOut.close();
                    } catch (IOException e1) {
                        // do nothing
                    }
                }
            }
        }
    }

    public static Bitmap readBitmapCache(String fileFullPath) {
        Bitmap bitmap = null;

        if (!StringUtils.isEmpty(fileFullPath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(fileFullPath, opts);
        }

        return bitmap;
    }

    public static Bitmap readBitmapCache(String fileFullPath, int targetWidth,
            int targetHeight) {
        Bitmap bitmap = null;

        if (!StringUtils.isEmpty(fileFullPath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileFullPath, opts);
            int imageWidth = opts.outWidth;
            int imageHeight = opts.outHeight;
            int widthRatio = imageWidth / targetWidth;
            int heightRatio = imageHeight / targetHeight;
            opts.inJustDecodeBounds = false;
            // The larger integer ratio wins, so both sides shrink to at least the target: a
            // 1000x600 image for 200x200 gives ratios 5 and 3, so inSampleSize is 5; an image
            // smaller than the target gives 0, which the decoder treats like 1, full size.
            opts.inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
            opts.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(fileFullPath, opts);
        }

        return bitmap;
    }

    public static void deleteBitmapCache(String fileFullPath) {
        if (!StringUtils.isEmpty(fileFullPath)) {
            try {
                File file = new File(fileFullPath);
                // Only a regular file is removed; a directory at that path is left alone.
                if (file != null && file.exists() && file.isFile()) {
                    file.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "cache file delete failed with exception");
            }
        }
    }

    public static boolean isImageSaved(String fileFullPath) {
        boolean ret = false;
        if (!StringUtils.isEmpty(fileFullPath)) {
            File imgFile = new File(fileFullPath);
            // True only when the path names an existing regular file; whether it decodes is not
            // checked.
            if (imgFile != null && imgFile.exists() && imgFile.isFile()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Gives the subdirectory path joined with fileName, e.g. filePath "img" and fileName "a.png"
     * give the base directory path followed by /img/a.png; null when either argument is empty or
     * the subdirectory cannot be used.
     */
    public static String genFilePath(String filePath, String fileName) {
        String ret = null;

        if (!StringUtils.isEmpty(filePath) && !StringUtils.isEmpty(fileName)) {
            try {
                File filePathPre = genDirInSdcard(filePath);
                if (filePathPre != null) {
                    ret = filePathPre.getPath() + File.separator + fileName;
                }
            } catch (Exception e) {
                ret = null;
                Log.w(TAG, e.getMessage(), e);
            }
        }

        return ret;
    }

    private static File genDirInSdcard(String filePath) {
        try {
            File qqbuySdcard = SysUtil.getQQBuyDirectoryOnSdcard();
            if (qqbuySdcard != null) {
                File file = new File(qqbuySdcard.getPath() + File.separator + filePath);
                // The directory is returned if it exists and is writable, or if it was missing and
                // mkdirs created it; otherwise null.
                if ((file.exists() && file.canWrite()) ||
                        (!file.exists() && file.mkdirs())) {
                    return file;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        return null;
    }

}

/*
 * Binds two native calls to the cfileapi library, which loads when the class initializes; after a
 * failed load, calls throw UnsatisfiedLinkError.
 */
package com.qq.buy.jni;

public class CFileApi {

    public static native long getLastAccessTime(String filePath);
    public static native String sign(String key, String xml);

    static {
        try {
            System.loadLibrary("cfileapi");
        } catch (UnsatisfiedLinkError e) {

        }
    }
}

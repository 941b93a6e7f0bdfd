/*
 * Declares the custom login permission name as a string constant.
 */
package com.qq.buy;

public final class Manifest {
    public static final class permission {
        public static final String login="com.qq.buy.permission.login";
    }
}

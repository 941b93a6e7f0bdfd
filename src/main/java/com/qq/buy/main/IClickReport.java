/*
 * Declares one callback that receives a URL string to report.
 */
package com.qq.buy.main;

public interface IClickReport {
    void report(String url);
}

/*
 * Declares one no-argument destroy() callback that implementing classes provide for teardown.
 */
package com.qq.buy.common;

/**
 * 销毁
 */
public interface IDestroy {
    public void destroy();
}

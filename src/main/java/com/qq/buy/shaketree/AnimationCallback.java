package com.qq.buy.shaketree;

/**
 * 礼品摇出来的动画之后的回调
 */
public interface AnimationCallback {

    /**
     * 所有动画就结束的时候回调
     */
    public void finished();
}

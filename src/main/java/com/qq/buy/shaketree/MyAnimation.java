/*
 * Draws the tree frame by frame on a Canvas supplied on each call, taking the bitmaps from
 * TreeCache by resource id. play stores the frame order and timing and draws the current frame;
 * the caller must call it on every redraw, because a frame advances only once more than the set
 * number of milliseconds has passed. At the end of a sequence the callback fires, and a looping
 * sequence then restarts; otherwise frame 0 is drawn until reset.
 */
package com.qq.buy.shaketree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.qq.buy.R;

public class MyAnimation {

	/**
	 * Time of the last frame advance; starting at 0 makes the first call advance at once.
	 */
	private long mLastPlayTime = 0L;
	/**
	 * Position in the orders array, not in frameBitmapIDs.
	 */
	private int mPlayID = 0;
	private int mFrameCount = 0;
	private boolean mIsLoop = false;
	private boolean mIsend = false;
	private int mDuring = 100;

	private AnimationCallback callback;

	public void setCallback(AnimationCallback callback) {
		this.callback = callback;
	}

	// /分别为五帧树，左倾树，中间树，右倾树
	Integer[] frameBitmapIDs = new Integer[] { R.drawable.tree1,
			R.drawable.tree2, R.drawable.tree3, R.drawable.tree4,
			R.drawable.tree5, R.drawable.tree_left, R.drawable.tree_ing,
			R.drawable.tree_right };

	// /单帧
	public void drawFrame(Canvas canvas, Paint paint, int x, int y, int frameID) {
		// frameID indexes frameBitmapIDs directly, so it must be 0 to 7.
		canvas.drawBitmap(TreeCache.getInstantce().getDynamicBM(frameBitmapIDs[frameID]), x, y, paint);
	}

	// /多帧动画
	public void drawAnimation(Canvas canvas, Paint paint, int x, int y, int[] orders) {
		if (!mIsend) {
			Bitmap bm = TreeCache.getInstantce().getDynamicBM(
					frameBitmapIDs[orders[mPlayID]]);
			canvas.drawBitmap(bm, x, y, paint);
			long time = System.currentTimeMillis();
			// Example: with during 100 and a redraw every 16 ms, each frame is shown for about
			// seven redraws before mPlayID moves on.
			if (time - mLastPlayTime > mDuring) {
				mPlayID++;
				mLastPlayTime = time;
				if (mPlayID >= mFrameCount) {
					mIsend = true;
					if (callback != null) {
						// Fires at the end of every pass, looping or not.
						callback.finished();
					}
					if (mIsLoop) {
						mIsend = false;
						mPlayID = 0;
					}
				}
			}
		} else {
			drawFrame(canvas, paint, x, y, 0);
		}
	}

	public void play(Canvas canvas, Paint paint, Boolean isLoop, int[] orders,
			int during, int x, int y) {
		// Settings are replaced on every call, so the sequence is the one passed most recently.
		mDuring = during;
		mFrameCount = orders.length;
		mIsLoop = isLoop;
		drawAnimation(canvas, paint, x, y, orders);
	}

	/**
	 * Needed to replay a non-looping sequence, which otherwise keeps showing frame 0.
	 */
	public void reset() {
		mIsend = false;
		mPlayID = 0;
	}
}

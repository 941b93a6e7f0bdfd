/*
 * Builds a two-stage 3D flip for a ViewFlipper. flipTransition creates two FlipAnimation halves:
 * the outgoing one turns the current child from 0 to 90 degrees, and the incoming one turns the
 * next child from -90 to 0. The incoming half is delayed by one half so it starts as the first
 * ends, and showNext then runs both.
 */
package com.qq.buy.shaketree;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/**
 * 动画工具：ViewFlipper的翻转切换（绕竖直中轴的3D翻转）。
 */
public class AnimationFactory {

	// 半次翻转（转90度）的时间
	private static final int HALF_FLIP_DURATION = 250;

	/**
	 * 翻转方向
	 */
	public enum FlipDirection {
		// 从左向右翻
		LEFT_RIGHT
	}

	/**
	 * 当前页绕中轴转出90度后，下一页从另一侧转入，翻到下一页。
	 */
	public static void flipTransition(ViewFlipper viewFlipper, FlipDirection dir) {
		Animation outFlip = new FlipAnimation(0, 90);
		outFlip.setDuration(HALF_FLIP_DURATION);
		// Accelerating out and decelerating in makes the turn fastest near the edge-on moment and
		// slow at both flat ends.
		outFlip.setInterpolator(new AccelerateInterpolator());

		Animation inFlip = new FlipAnimation(-90, 0);
		inFlip.setDuration(HALF_FLIP_DURATION);
		// Without this offset both halves would run at once and the pages would overlap; the whole
		// flip takes 2 × 250 = 500 ms.
		inFlip.setStartOffset(HALF_FLIP_DURATION);
		inFlip.setInterpolator(new DecelerateInterpolator());

		viewFlipper.setOutAnimation(outFlip);
		viewFlipper.setInAnimation(inFlip);
		viewFlipper.showNext();
	}

	/**
	 * 绕view竖直中轴从fromDegrees转到toDegrees，转过90度以外的一侧不可见。
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private float centerX;
		private float centerY;
		private Camera camera;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// initialize is where the view size becomes known, so the pivot is set to the view's
			// centre here, and the Camera is created here too.
			centerX = width / 2.0f;
			centerY = height / 2.0f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear in time: for the incoming half at interpolatedTime 0.5, degrees = -90 + 90 ×
			// 0.5 = -45.
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			// At ±90 degrees the view is edge-on; making it transparent there hides it at the end
			// of the out half and the start of the in half.
			if (Math.abs(degrees) >= 90) {
				t.setAlpha(0);
			}
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			// Camera rotates about the origin. The matrix therefore moves the centre to the origin
			// first and back afterwards, so the turn is about the vertical centre line.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}

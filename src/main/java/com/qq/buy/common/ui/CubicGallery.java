/*
 * Horizontal paging gallery that lays its children in one row, each a fixed fraction of the view's
 * size, and draws every child itself as a bitmap pushed back along the camera's z axis and faded
 * by its distance from the centred slot. Touch handling intercepts mostly horizontal drags and
 * scrolls the content with the finger, with one-third resistance past either end. On release it
 * animates a Scroller to a neighbouring item. computeScroll drives that animation; once it stops
 * and no drag is active, it derives the selected index from the resting scrollX and reports any
 * change to the listener.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class CubicGallery extends FrameLayout
{
	public static final String TAG = "CubicGallery";

	private Scroller mScroller;

	private boolean mTouchMoving = false;

	/**
	 * -1 means "not recorded". computeScroll only recomputes the selection while mTouchLastX is
	 * negative, and onFingerUp resets both X values to -1.
	 */
	private float mTouchStartX = -1, mTouchStartY = -1, mTouchLastX = -1;

	private int mItemWidth, mItemHeight;

	protected int mCurIndex = 0;

	/**
	 * Fractions of the view's width and height given to each item in onSizeChanged.
	 */
	private double mRatioHroz = 0.65, mRatioVert = 0.95;

	/**
	 * Camera z offset reached by an item a full half-span away from its centred position; larger
	 * values shrink off-centre items more.
	 */
	private float mBackgroundZDistance = 220;

	/**
	 * Alpha subtracted at that same distance, so 150 leaves 105 at the edge of visibility.
	 */
	private int mBackgroundAlpha = 150;

	/**
	 * Touch slop from ViewConfiguration, used both to start intercepting a drag and to decide
	 * whether a release moves to another item.
	 */
	private final int THREAD_MOVE_DISTANCE;

	/**
	 * tan 45° is 1, so a drag counts as horizontal when its vertical travel is less than its
	 * horizontal travel.
	 */
	private final double THREAD_MOVE_TAN;

	private OnItemSelectionChangedListener mSelectListener;

	public interface OnItemSelectionChangedListener
	{
		void onItemSelectionChanged(int fromIndex, int toIndex);
	}

	public CubicGallery(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		ViewConfiguration conf = ViewConfiguration.get(context);
		THREAD_MOVE_DISTANCE = conf.getScaledTouchSlop();
		THREAD_MOVE_TAN = Math.tan(Math.toRadians(45));
		mScroller = new Scroller(context);
	}

	public void setOnItemSelectedListener(OnItemSelectionChangedListener listener)
	{
		mSelectListener = listener;
	}

	/**
	 * Values outside 0..255 are ignored; 255 makes items fully transparent at the edge of their
	 * visible span.
	 */
	public void setUnselectedItemAlpha(final int alpha)
	{
		if (alpha >= 0 && alpha <= 255)
		{
			mBackgroundAlpha = alpha;
			invalidate();
		}
	}

	public void setUnselectedItemZDistance(final int zIndex)
	{
		if (zIndex >= 0)
		{
			mBackgroundZDistance = zIndex;
			invalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int sumWidth = (right - left);
		int sumHeight = (bottom - top);
		int posTop = (sumHeight - mItemHeight) / 2;
		int posBottom = posTop + mItemHeight;
		// Left margin that centres item 0; item n sits n item widths to its right, so scrollX n *
		// mItemWidth centres item n (view 1000, item 650: margin 175).
		int emptyWhenLeft = (sumWidth - mItemWidth) / 2;

		int count = getChildCount();
		for (int index = 0; index < count; ++index)
		{
			View child = getChildAt(index);

			int posLeft = mItemWidth * index + emptyWhenLeft;
			int posRight = posLeft + mItemWidth;
			child.layout(posLeft, posTop, posRight, posBottom);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// onSizeChanged runs during layout before onLayout, so onLayout and drawChild see item
		// sizes for the current view size.
		mItemWidth = (int) (w * mRatioHroz);
		mItemHeight = (int) (h * mRatioVert);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width > 0)
		{
			final int widthSpec = width;
			// With a known width the view is made square, and the height spec passed on is EXACTLY
			// that width.
			final int height = width;
			final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			this.setMeasuredDimension(widthSpec, height);
			super.onMeasure(widthMeasureSpec, heightSpec);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children are not drawn by the default path; each goes through the index-based drawChild
		// below, which draws from its drawing cache.
		int count = getChildCount();
		for (int index = 0; index < count; ++index)
		{
			drawChild(canvas, index);
		}
	}

	protected void drawChild(Canvas canvas, int index)
	{
		if (index < 0 || index >= getChildCount())
		{
			return;
		}

		final int sumWidth = this.getWidth();
		final int emptyWhenLeft = (sumWidth - mItemWidth) / 2;
		// Scroll range in which any part of this item is on screen. For width 1000, item 650 and
		// index 1: leftScroll -175, rightScroll 1475, middle 650 (equal to screenScrollX(1)),
		// scrollLength 825.
		final int leftScroll = mItemWidth * index + emptyWhenLeft - sumWidth;
		final int rightScroll = leftScroll + sumWidth + mItemWidth;

		int curScroll = getScrollX();

		if (curScroll < leftScroll || curScroll > rightScroll)
		{
			return;
		}

		final int middleScroll = (leftScroll + rightScroll) / 2;

		// 可见区域中点到边缘的距离
		final int scrollLength = middleScroll - leftScroll;

		// 当前scrollX到grid居中位置的绝对差
		final int distanceToMiddle = Math.abs(curScroll - middleScroll);

		// 根据当前距离，求得背景view的z轴位置
		float bgZDistance = distanceToMiddle * mBackgroundZDistance / scrollLength;
		// For that item at scrollX 0, distanceToMiddle is 650, so z = 650*220/825 ≈ 173.3 and
		// alpha = 255 - 97500/825 = 255 - 118 = 137. At scrollX 650 this gives z 0 and alpha 255.
		int bgAlpha = 255 - mBackgroundAlpha * distanceToMiddle / scrollLength;

		Camera camera = new Camera();
		// Positive z moves the bitmap away from the camera, so the copy is smaller than the item
		// and is re-centred below.
		camera.translate(0.0f, 0.0f, bgZDistance);
		Matrix matrix = new Matrix();
		camera.getMatrix(matrix);

		View itemView = getChildAt(index);
		Bitmap bitmap = getDrawingCache(itemView);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

		// 找到需要绘图的左上角位置
		int x = screenScrollX(index) + emptyWhenLeft;
		// x is the child's left edge from onLayout; the canvas already carries the -scrollX
		// translation, so no scroll term is added.
		int y = (getHeight() - mItemHeight) / 2;

		// 找到位图中心点
		x += (mItemWidth - newBitmap.getWidth()) / 2;
		y += (mItemHeight - newBitmap.getHeight()) / 2;

		// 绘图alpha值
		Paint paint = new Paint();
		paint.setAlpha(bgAlpha);
		paint.setAntiAlias(true);
		canvas.drawBitmap(newBitmap, x, y, paint);

		newBitmap.recycle();
	}

	private Bitmap getDrawingCache(View view)
	{
		if (view != null)
		{
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache(false);
			return view.getDrawingCache(false);
		}
		return null;
	}

	@Override
	public void computeScroll()
	{
		// While the Scroller runs, scrollX follows it and invalidate schedules the next frame,
		// which calls computeScroll again.
		if (mScroller.computeScrollOffset())
		{
			int curScrollX = mScroller.getCurrX();
			scrollTo(curScrollX, 0);
			invalidate();
		}
		else if (mTouchLastX < 0)
		{
			// When the scroll animation has stopped and no drag is in progress, the selected index
			// comes from the resting position, rounding up once past a third of an item. For item
			// 650 and scrollX 900: 900 / 650 = 1, remainder 250 > 216, so the index is 2 (then
			// clamped).
			int curScrollX = getScrollX();
			// 与第一个Item对齐时的差值
			curScrollX -= screenScrollX(0);
			int newIndex = curScrollX / mItemWidth;
			curScrollX %= mItemWidth;
			if (curScrollX > mItemWidth / 3)
			{
				++newIndex;
			}
			newIndex = reviseScreenIndex(newIndex);
			// The listener is told only when the index actually changes, and receives both the old
			// and the new index.
			if (newIndex != mCurIndex)
			{
				int lastIndex = mCurIndex;
				mCurIndex = newIndex;
				if (mSelectListener != null)
				{
					mSelectListener.onItemSelectionChanged(lastIndex, newIndex);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean handled = false;
		final int action = ev.getAction();
		float curX = ev.getX();
		float curY = ev.getY();

		if ((action == MotionEvent.ACTION_MOVE) && (mTouchMoving))
		{
			// 在Move事件中，如果满足移动标志，则立即返回true，以拦截事件
			handled = true;
		}
		else if (mScroller.isFinished())
		{
			// 在滚动完成状态下，才会处理拦截
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				mTouchStartX = curX;
				mTouchStartY = curY;
				mTouchMoving = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// If no start point was recorded, the first move becomes the start point.
				if (mTouchStartX < 0)
				{
					mTouchStartX = curX;
					mTouchStartY = curY;
				}

				float adx = Math.abs(mTouchStartX - curX);
				// With a slop of 16, a drag of dx 30, dy 20 gives 0.67 < 1 and is intercepted; a
				// drag of dx 30, dy 40 is left to the children.
				if (adx > THREAD_MOVE_DISTANCE)
				{
					float ady = Math.abs(mTouchStartY - curY);
					double tan = (double) ady / adx;
					if (tan < THREAD_MOVE_TAN)
					{
						mTouchMoving = true;
						handled = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouchStartX = -1;
				mTouchStartY = -1;
				mTouchMoving = false;
				break;
			}
		}
		else
		{
			// 仍在滚动中，拦截事件
			return true;
		}
		if (!handled)
		{
			handled = super.onInterceptTouchEvent(ev);
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float curX = event.getX();
		int action = event.getAction();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			// An active animation is stopped so the finger takes over from the current scrollX.
			mTouchLastX = mTouchStartX = curX;
			if (!mScroller.isFinished())
			{
				mScroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			this.moveByFinger(curX);
			break;
		case MotionEvent.ACTION_CANCEL:// 某些系统行为取消了此Touch
		// Cancel is treated like up, so the gallery still snaps to an item.
		case MotionEvent.ACTION_UP:
			this.moveByFinger(curX);
			this.onFingerUp();
			break;
		}
		return true;
	}

	private void moveByFinger(float curFingerX)
	{
		if (mTouchLastX < 0)
		{
			// 尚未记录上次的手指位置，以起始位置代替
			mTouchLastX = mTouchStartX;
		}

		int curSX = this.getScrollX();
		// A finger moving left gives a positive vx, which scrolls towards higher indices.
		int vx = (int) (mTouchLastX - curFingerX);
		boolean needReviseScrollX = false;

		if (vx > 0)
		{
			// With item 650 and three children the maximum scroll is 1300. At 1250 a vx of 80 is
			// cut to 50; at 1300 a vx of 30 becomes a resisted scroll of 10.
			int maxScrollX = screenScrollX(getChildCount() - 1);
			int restScrollX = maxScrollX - curSX;

			if (restScrollX <= 0)
			{
				// 当前已经处在最大位置了
				needReviseScrollX = true;
			}
			else if (restScrollX < vx)
			{
				vx = restScrollX;
			}
		}
		else
		{
			// Leftward moves are cut so that scrollX stops at 0. Once scrollX is at or below 0
			// they are resisted instead, which lets the content overshoot past the first item.
			if (curSX > 0 && curSX < -vx)
			{
				vx = -curSX;
			}
			else if (curSX <= 0)
			{
				// 当前已经处在最小位置了
				needReviseScrollX = true;
			}
		}

		if (needReviseScrollX)
		{
			onReachEdge(vx);
		}
		else
		{
			scrollBy(vx, 0);
		}
		// Updated after every move, so each vx is the distance since the previous event.
		mTouchLastX = curFingerX;
	}

	private void onReachEdge(int deltaX)
	{
		// Truncation toward zero means deltas from -2 to 2 move nothing.
		double d = deltaX / 3.0;
		this.scrollBy((int) d, 0);
	}

	/**
	 * 当手指抬起时，判断屏幕的滚动位置， 并滚动到指定的屏
	 */
	private void onFingerUp()
	{
		// The measure is against the current index's resting position, so a release beyond the
		// slop steps exactly one item however far the finger went. For example, with index 1, item
		// 650 and a release at 700, delta 50 exceeds a slop of 16 and the target is item 2.
		int firstSX = screenScrollX(mCurIndex);
		int curSX = this.getScrollX();
		if (curSX <= 0)
		{
			curSX = 0;
		}
		float deltaX = curSX - firstSX;
		int nextIndex = mCurIndex;

		if (Math.abs(deltaX) > THREAD_MOVE_DISTANCE)
		{
			// 超过滑动判断阀值
			if (deltaX < 0)
			{
				nextIndex--;
			}
			else if (deltaX > 0)
			{
				nextIndex++;
			}
		}
		// mCurIndex is not changed here; computeScroll updates it and notifies the listener after
		// the animation ends.
		nextIndex = reviseScreenIndex(nextIndex);
		this.scrollToScreen(nextIndex);

		mTouchMoving = false;
		// Clearing mTouchLastX lets computeScroll recompute the selection after the snap.
		mTouchLastX = -1;
		mTouchStartX = -1;
	}

	/**
	 * 滚动到指定的Screen
	 * 
	 * @param screenIndex
	 */
	private void scrollToScreen(int screenIndex)
	{
		int startX = this.getScrollX();
		int aimX = screenScrollX(screenIndex);
		int deltaX = aimX - startX;

		// Runs a 250 ms animation from the current scrollX; invalidate makes computeScroll start
		// stepping it.
		mScroller.startScroll(startX, 0, deltaX, 0, 250);
		invalidate();
	}

	private int screenScrollX(int index)
	{
		// With no children the clamp yields -1, giving -mItemWidth.
		index = reviseScreenIndex(index);
		return index * mItemWidth;
	}

	private int reviseScreenIndex(int index)
	{
		if (index < 0)
		{
			index = 0;
		}
		else if (index >= getChildCount())
		{
			index = getChildCount() - 1;
		}
		return index;
	}
}

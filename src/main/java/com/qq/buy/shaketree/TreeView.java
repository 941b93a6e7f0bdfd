/*
 * Draws an animated tree and plays sounds for two gestures, swing and shake. swing and shake set a
 * shared mode that onDraw reads to choose a frame sequence for the animation object; any other
 * mode draws frame 0. Bitmaps go through the TreeCache singleton, which the constructor
 * initialises with the application context and the screen width. The sound pool is released when
 * the view leaves its window and rebuilt when it is attached again.
 */
package com.qq.buy.shaketree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class TreeView extends View {
	
	/**
	 * These fields are static, so the mode and the pause flag are shared by every TreeView
	 * instance.
	 */
	private static int mDo = 0;
	private MyAnimation treeAn;
	private Paint mPaint = null;
	private static boolean pause = false;
	public int treeX;
	public int treeY;
	/**
	 * Frame index sequences passed to the animation's play for mode 1 and mode 2.
	 */
	int[] swingOrders ={0,1,2,1,0,3,4,3,0};
	int[] shakeOrders ={6,5,6,7,5,6,5,6,7,5,0};
	Handler handler = new Handler();
	private int screenWidth;
	SoundPool soundPool;
	int soundHuaId;
	int soundDongId;
	int soundHaHaIds;
	int soundId;
	public TreeView(Context context) {
		super(context);
		long start = System.currentTimeMillis();
		initSoundPool(context);
		long end = System.currentTimeMillis();
		Log.d("TreeView", "TreeView cost time:"+(end - start));
		// The context is cast to Activity, so the view needs an Activity context.
		screenWidth = Util.getScreenWidth(((Activity) getContext()).getWindowManager());
		mPaint = new Paint();
		treeAn = new MyAnimation();
		TreeCache.getInstantce().initContext(App.getApp().getApplicationContext(), screenWidth);
		initTreeBM();
	}

	private void initSoundPool(Context context) {
		// Allows one stream at a time on the ring stream; each load returns the id that playSound
		// later passes to play.
		soundPool = new SoundPool(1, AudioManager.STREAM_RING, 100);
		soundHuaId = soundPool.load(context, R.raw.hua, 1);
		soundDongId = soundPool.load(context, R.raw.dong, 1);
		soundHaHaIds = soundPool.load(context, R.raw.bird1, 1);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (soundPool == null) {
			initSoundPool(getContext());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	// Only the first frame is preloaded into the cache
	public void initTreeBM() {
		Integer frameBitmapIDs[] = { R.drawable.tree1, R.drawable.tree2,
				R.drawable.tree3, R.drawable.tree4, R.drawable.tree5,
				R.drawable.tree_left, R.drawable.tree_ing,
				R.drawable.tree_right };
		for (int i = 0; i<1; i++) {
			readBitMap(getContext(), frameBitmapIDs[i]);
		}
	}
	
	public MyAnimation getTreeAn() {
		return treeAn;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Places the tree so its bottom sits at 485/687 of the view height, since each frame is
		// three quarters of the screen width high; e.g. a height of 1374 and a width of 720 give
		// 970 minus 540, a top margin of 430, and the left offset of one eighth centres the frame
		// horizontally.
		int topMarge = getMeasuredHeight()*485/687-screenWidth*3/4;
		switch (mDo) {
		case 1:
			treeAn.play(canvas, mPaint, false, swingOrders, 100, screenWidth/8, topMarge);
			break;
		case 2:
			treeAn.play(canvas, mPaint, false, shakeOrders, 100, screenWidth/8, topMarge);
			break;
		default:
			treeAn.drawFrame(canvas, mPaint, screenWidth/8, topMarge, 0);
			break;
		}
		super.onDraw(canvas);
		// While the view is not paused, invalidate schedules another draw at once, so the view
		// redraws continuously and the animation keeps advancing.
		if (pause) {
			super.onDraw(canvas);
		} else
			invalidate();
	}

	public void swing() {
		setDo(1);
		playHahaSound();
	}

	public void shake(Vibrator vib) {
		setDo(2);
		// 设置震动,参数是震动的时间.以毫秒为单位
		vib.vibrate(800);
		playHuaSound();
	}

	public void setDo(int whichDo) {
		mDo = whichDo;
		this.invalidate();
	}

	public int getDo() {
		return mDo;
	}

	public void setPause(boolean isPause) {
		pause = isPause;
		this.invalidate();
	}

	public Bitmap readBitMap(Context context, int resId) {
		// If the key is present, getDynamicBM returns the cached bitmap, or decodes it again if it
		// was collected; otherwise this class decodes the bitmap and stores it, and the second
		// lookup returns that entry.
		if (TreeCache.getInstantce().dynamicContains(resId)) {
			return TreeCache.getInstantce().getDynamicBM(resId);
		} else {
				TreeCache.getInstantce().putDynamicBM(resId,
						getBitMap(context, resId));
			return TreeCache.getInstantce().getDynamicBM(resId);
		}
	}
	
	private Bitmap getBitMap(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inInputShareable = true;
		opts.inPurgeable = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
		// Scales to the same square size as the cache does, so frames from either path match.
		bm = Bitmap.createScaledBitmap(bm, screenWidth * 3 / 4, screenWidth * 3 / 4, true);
		try {
			is.close();
		} catch (IOException e) {
		}
		return bm;
	}
	
	public void reset(){
		treeAn.reset();
	}
	
	private void playHahaSound(){
		this.soundId = soundHaHaIds;
		playSound();
	}
	
	private void playHuaSound(){
		this.soundId = soundHuaId;
		playSound();
	}
	
	public void playDongSound(){
		this.soundId = soundDongId;
		playSound();
	}
	
	private void playSound(){
		AudioManager mgr = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_RING);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Plays at the ring stream's current volume as a fraction of its maximum; e.g. 5 of 7
        // gives about 0.71 for both channels.
        float volume = streamVolumeCurrent/streamVolumeMax;
        // The pool is null while the view is detached, so no sound plays then.
        if (soundPool != null) {
            soundPool.play(soundId, volume, volume, 0, 0, 1);
        }
	}

}

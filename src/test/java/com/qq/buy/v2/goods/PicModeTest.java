/*
 * Opens the goods picture viewer with a list of picture URLs and a start index, swipes its
 * ViewPager with synthetic touch events and checks the page counter, then taps the download button
 * and reads the toast that names where the file went. The second test gives one URL that cannot be
 * fetched and checks that each of two taps reports a download error.
 */
package com.qq.buy.v2.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.host.Host;

/** The picture viewer, opened by its Intent: paging with its counter, and saving the shown picture. */
@RunWith(RobolectricTestRunner.class)
public class PicModeTest extends TestSupport {

	@Test
	public void pagesAndSavesThePicture() {
		// the device's storage is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Three pictures served by the test server.
		ArrayList<String> pics = new ArrayList<String>();
		for (String name : Arrays.asList("phone_1", "phone_2", "phone_3")) {
			pics.add(server.url() + "/static/img/" + name + ".png");
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), V2GoodsDetailsPicModeActivity.class);
		i.putStringArrayListExtra("pics", pics);
		// currentNum counts from 0: 1 opens the second picture, shown as "2 / 3".
		i.putExtra("currentNum", 1);
		V2GoodsDetailsPicModeActivity viewer = Host.start(i);
		TextView counter = (TextView) viewer.findViewById(R.id.goods_detail_indication_text);
		assertEquals("2 / 3", counter.getText().toString());
		ViewPager pager = pager(viewer.findViewById(R.id.goods_detail_show_bar));
		// a swipe to the left turns to the next page
		long t = android.os.SystemClock.uptimeMillis();
		// Six events 10 ms apart cover 500 pixels to the left, and the up event 60 ms after the
		// down ends the drag.
		float[] xs = { 300, 200, 100, 0, -100, -200 };
		for (int k = 0; k < xs.length; k++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[k], 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, -200, 100, 0));
		// Lets the page settle and the counter update.
		Host.runUntil(() -> false, 200);
		assertEquals("3 / 3", counter.getText().toString());

		// the shown picture, once the viewer has loaded it
		assertTrue(Host.runUntil(() -> LocalFileCache.get(pics.get(2)).data != null, 5000));
		// Waits another 1.1 seconds before the tap, as the second test does before each of its
		// taps.
		Host.runUntil(() -> false, 1100);
		viewer.findViewById(R.id.goods_detail_op_download).performClick();
		assertTrue(Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已下载到"), 5000));
		// saved under the folder the message names
		String folder = String.valueOf(ShadowToast.getTextOfLatestToast()).substring("已下载到".length());
		// The saved file is named after the URL's last segment.
		assertTrue(new File(folder + "phone_3.png").length() > 0);
	}

	/** A picture that could not be had is reported as not saved, each time. */
	@Test
	public void unreachablePictureIsNotSaved() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), V2GoodsDetailsPicModeActivity.class);
		i.putStringArrayListExtra("pics", new ArrayList<String>(Arrays.asList("http://127.0.0.1:1/img/gone.png")));
		V2GoodsDetailsPicModeActivity viewer = Host.start(i);
		// Two taps check that a failed save still reports on a later tap.
		for (int tap = 0; tap < 2; tap++) {
			Host.runUntil(() -> false, 1100);
			// Reset so the wait below sees only this tap's toast.
			ShadowToast.reset();
			viewer.findViewById(R.id.goods_detail_op_download).performClick();
			assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
			assertEquals("下载错误，请重试！", ShadowToast.getTextOfLatestToast());
		}
	}
}

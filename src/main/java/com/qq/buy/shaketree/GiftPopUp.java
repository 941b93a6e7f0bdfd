/*
 * Shows the prizes from one shake in a popup window. setData rebuilds the list of result rows from
 * prize records and sets the caution text and confirm button according to each record's type.
 * close releases the loaded joke picture and every row's download and bitmap. Button clicks go to
 * the PopUpCallback given to setCallback. A type-9 record whose desc holds comma-separated image
 * URLs is not listed as a row; instead one of its images is loaded in the background onto the
 * second face of a ViewFlipper, and the confirm button flips to that face.
 */
package com.qq.buy.shaketree;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GiftPopUp extends PopupWindow {

	/**
	 * Receives the confirm and cancel clicks; while it is null, the cancel and close buttons do
	 * nothing.
	 */
	private PopUpCallback callback;

	private Button cancelBtn;
	private ImageView closeBtn;
	private Button confirmBtn;
	ImageView jokeIV;
	/**
	 * Last bitmap delivered by ImageLoader, kept so close can recycle it.
	 */
	Bitmap bm;

	protected TextView giftContent;
	/**
	 * Joke-image download; a new one is started only when none exists or the last one has
	 * finished, so at most one runs at a time.
	 */
	ImageLoader imgLoader;
	RegionManager mgr;
	TextView cautionTv;

	private ViewFlipper viewFlipper;

	public void setCallback(PopUpCallback callback) {
		this.callback = callback;
	}

	public GiftPopUp(View contentView, int width, int height) {
		super(contentView, width, height);
		init();
	}

	/**
	 * 中奖结果条目的容器
	 */
	private LinearLayout popupResultContent;
	/**
	 * Rows built by the latest setData, kept so their downloads and bitmaps can be released on the
	 * next setData or on close.
	 */
	private ArrayList<PopupResultItem> popupItems = new ArrayList<PopupResultItem>();

	private void init() {
		// The content view must already hold the ids looked up below, and the application context
		// must be an App.
		mgr = ((App) getContentView().getContext().getApplicationContext())
				.getAddrMgr();

		viewFlipper = (ViewFlipper) getContentView().findViewById(
				R.id.viewFlipper);
		confirmBtn = (Button) getContentView().findViewById(R.id.confirmBtn);
		cancelBtn = (Button) getContentView().findViewById(R.id.cancelBtn);
		closeBtn = (ImageView) getContentView().findViewById(R.id.closeBtn);
		popupResultContent = (LinearLayout) getContentView().findViewById(
				R.id.popupResultContent);
		cautionTv = (TextView) getContentView().findViewById(R.id.cautionTv);
		// Keeps the drawing cache after animations, for the flip between the two faces.
		viewFlipper.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		jokeIV = (ImageView) getContentView().findViewById(R.id.jokeIV);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (callback != null) {
					// Cancel also returns the flipper to its first face so the next showing starts
					// on the prize list; the close icon leaves the face as it is.
					viewFlipper.setDisplayedChild(0);
					callback.cancel();
				}
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (callback != null) {
					callback.cancel();
				}
			}
		});
		getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GiftPopUp.this.shake();
				// Returning true consumes every touch on the content, so each touch replays the
				// shake.
				return true;
			}
		});

	}

	/**
	 * Rows from the previous call are removed and closed first, so each call replaces the list
	 * instead of appending to it.
	 */
	public void setData(List<PopupResultVo> popups) {
		if (null != popupResultContent) {
			popupResultContent.removeAllViews();
		}
		for (PopupResultItem item : popupItems) {
			item.close();
		}
		popupItems.clear();

		// Counts the records that set the caution text; if none do, the text is cleared at the
		// end.
		int flag = 0;

		// Reinstalled on each call because a type-9 record replaces it with the flip action.
		View.OnClickListener confirmListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (callback != null) {
					callback.confirm();
				}
			}
		};
		confirmBtn.setOnClickListener(confirmListener);

		for (PopupResultVo popup : popups) {
			PopupResultItem pri = new PopupResultItem(getContentView()
					.getContext());
			pri.setData(popup);
			// Each type other than 7 and 9 becomes a listed prize that must be claimed; the button
			// text and listener are set per record, so the last record processed decides them.
			if (popup.type != 9 && popup.type != 7) {
				popupResultContent.addView(pri);
				cautionTv.setText("可在”中奖记录“领取奖品哦\n否则奖品无法发放给您!");
				confirmBtn.setText("领取奖品");
				confirmBtn.setOnClickListener(confirmListener);

				flag++;
			} else {
				// A type-9 record without a comma in desc falls to the else branch and is listed
				// like a type-7 row.
				if (popup.type == 9 && popup.desc.contains(",")) {
					boolean found = false;
					String[] imgs = popup.desc.split(",");
					// Takes the first non-empty URL that TreeUtils has not yet recorded, records
					// it, and stops; nothing starts while an earlier download is still running.
					for (String img : imgs) {
						if (!StringUtils.isEmpty(img)
								&& !TreeUtils.alreayChecked(getContentView()
										.getContext(), img)
								&& (imgLoader == null || imgLoader.getStatus() == AsyncTask.Status.FINISHED)) {
							imgLoader = new ImageLoader();
							imgLoader.execute(img);
							TreeUtils.appendImage(
									getContentView().getContext(), img);
							found = true;
							break;
						}
					}
					// When every URL was already seen, one is chosen at random: with three URLs
					// nextInt(3) gives index 0, 1 or 2.
					if (!found && imgs.length > 0
							&& (imgLoader == null || imgLoader.getStatus() == AsyncTask.Status.FINISHED)) {
						imgLoader = new ImageLoader();
						Random r = new Random();
						int seed = r.nextInt(imgs.length);
						imgLoader.execute(imgs[seed]);
					}

					flag++;

					cautionTv
							.setText("只获得成长值不高兴?凡事都有两面，可以翻过来看些有趣的东西哦");
					confirmBtn.setText("轻松一刻");
					// The confirm button now flips to the joke face instead of calling
					// callback.confirm.
					confirmBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AnimationFactory.flipTransition(viewFlipper,
									AnimationFactory.FlipDirection.LEFT_RIGHT);
						}
					});
				} else {
					popupResultContent.addView(pri);
				}
			}

			popupItems.add(pri);
		}
		// Example: a list holding only type-7 records leaves flag at 0, so the caution line is
		// emptied.
		if (flag == 0) {
			cautionTv.setText("");
		}
	}

	/**
	 * Does not dismiss the window; it only frees the bitmap, cancels a running download and closes
	 * the rows.
	 */
	public void close() {
		if (null != bm && !bm.isRecycled()) {
			bm.recycle();
		}
		if (imgLoader != null && imgLoader.getStatus() != AsyncTask.Status.FINISHED) {
			imgLoader.cancel(true);
		}

		for (PopupResultItem item : popupItems) {
			item.close();
		}
		popupItems.clear();
	}

	public void shake() {
		Animation shake = AnimationUtils.loadAnimation(getContentView()
				.getContext(), R.anim.shake);

		// Only the confirm button plays the shake animation.
		confirmBtn.startAnimation(shake);
	}

	/**
	 * Downloads off the UI thread; onPostExecute runs on the UI thread, so setting jokeIV there is
	 * allowed, and a null result leaves the previous image in place.
	 */
	class ImageLoader extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... param) {
			String url = param[0];
			return HttpUtils.getImage(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bm = result;
				jokeIV.setImageBitmap(result);
			}
			super.onPostExecute(result);
		}

	}
}

/*
 * A header panel that shows the user's name, level, growth value and avatar, with a growth bar and
 * a popup card. setData fills the texts and installs a click listener that toggles the card. It
 * then starts a background download of the avatar unless an earlier one succeeded, and animates
 * the growth bar when the growth value changes. The downloaded bitmap and the download task are
 * kept in fields so that close can recycle the bitmap and cancel a running download.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

public class UserInfoPanel extends RelativeLayout {

	private ImageView userImageIv;
	private TextView userNameTv;
	private TextView userLevelTv;
	private TextView levelValueTv;
	private TextView levelContent;
	private BitmapDrawable defaultDrawable;
	private UserInfoCardPopup userCard = null;
	private ImageLoader imgLoader;
	private Context context;
	private OnClickListener ocl;
	/**
	 * The last growth value shown; starting at -1 makes the first setData animate the bar unless
	 * the growth itself is -1.
	 */
	private int growth = -1;
	
	public UserInfoPanel(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public UserInfoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private Bitmap bm;
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.user_info_panel,
				this);
		
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.default_user_image));
		}

		userImageIv = (ImageView) findViewById(R.id.userImageIv);
		userNameTv = (TextView) findViewById(R.id.userNameTv);
		userLevelTv = (TextView) findViewById(R.id.userLevelTv);
		levelValueTv = (TextView) findViewById(R.id.levelValueTv);
		levelContent = (TextView) findViewById(R.id.levelContent);

	}

	public void setData(final UserInfo userInfo) {

		userNameTv.setText(userInfo.name);
		userLevelTv.setText("Lv" + userInfo.level);
		levelValueTv.setText("" + userInfo.growth);

		// The listener is replaced on each setData so the card shows the latest userInfo. The card
		// is built on the first click and reused after that, and a click while it is showing
		// dismisses it.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userCard == null) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(
							R.layout.user_info_card_layout, null);
					userCard = new UserInfoCardPopup(view, Util.dip2px(context,
							156.0f), LayoutParams.WRAP_CONTENT);
					userCard.setFocusable(true);
					// A background is set so that, together with the outside-touchable flag, a
					// touch outside the card dismisses it.
					userCard.setBackgroundDrawable(new BitmapDrawable());
					userCard.setOutsideTouchable(true); // 点击外部关闭。
					userCard.setAnimationStyle(R.style.AnimationPopwindowTop2Bottom);
					userCard.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
						}
					});
				}
				if (userCard.isShowing()) {
					userCard.dismiss();
				} else {
					userCard.setData(userInfo);
					// Drops the card below the avatar, shifted 5 pixels left; getCardXY applies
					// the same shift.
					userCard.showAsDropDown(userImageIv, -5, 0);
				}
			}
		});
		
		// The tag is set only after a successful download, so a failed download is retried on the
		// next setData. A new task starts only when none exists or the last one has finished, so
		// calls made during a download do not start a second one.
		if (!"already".equals(userImageIv.getTag())) {
			if (imgLoader == null || imgLoader.getStatus() == AsyncTask.Status.FINISHED) {
				imgLoader = new ImageLoader();
				imgLoader
						.execute(new String[] { "" + userInfo.qqNum });
			}
		}
		
		if (growth != userInfo.growth) {
			float ratio = 0.0f;
			// The ratio is the fraction of the way to the next level; e.g. growth 30 of 120 gives
			// 0.25 and a 25 dip bar. A zero next value leaves the ratio at 0 rather than producing
			// an infinite or NaN width.
			if (userInfo.nextGrowthValue != 0) {
				ratio = (userInfo.growth * 1.0f) / userInfo.nextGrowthValue;
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(context, 100.0f * ratio), 
			                                                                                                                                     RelativeLayout.LayoutParams.MATCH_PARENT);
			levelContent.setLayoutParams(lp);
		    // Scales only along x, from 0 to full width over 500 ms, with the default pivot at the
		    // left edge, so the bar grows rightward and keeps its full size when the animation
		    // ends.
		    Animation scaleAni = new  ScaleAnimation(0, 1, 1, 1);
		    scaleAni.setDuration(500);
		    scaleAni.setFillAfter(true);
		    levelContent.startAnimation(scaleAni);
		}
		
		growth = userInfo.growth;
	}
	
	public void closeUserCard() {
		if (userCard != null && userCard.isShowing()) {
			userCard.dismiss();
		}
	}
	
	public int[] getCardXY() {
		int[] xy = new int[2];
		userImageIv.getLocationOnScreen(xy);
		xy[0] -= 5;
		return xy;
	}
	
	/**
	 * Returns the existing card refreshed with the data. Before the first click has built one, it
	 * returns a new card that is not stored and has none of the settings the click listener
	 * applies.
	 */
	public UserInfoCardPopup getUserCard(UserInfo userInfo) {
		UserInfoCardPopup popup;
		if (userCard == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.user_info_card_layout, null);
			popup = new UserInfoCardPopup(view, Util.dip2px(context, 156.0f),
					LayoutParams.WRAP_CONTENT);
			popup.setData(userInfo);
		} else {
			userCard.setData(userInfo);
			popup = userCard;
		}
		return popup;
	}
	
	public void close() {
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
		if (imgLoader != null && imgLoader.getStatus() != AsyncTask.Status.FINISHED) {
			imgLoader.cancel(true);
		}
	}
	
	class ImageLoader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			String uin = params[0];
			return HttpUtils.getUserImage(uin);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result keeps the current image and leaves the tag
			// unset, so the next setData tries again.
			if (result != null) {
				bm = result;
				userImageIv.setImageBitmap(Util.toRoundCorner(new BitmapDrawable(result), 6));
			    userImageIv.setTag("already");
			}
			super.onPostExecute(result);
		}
	}
	
}

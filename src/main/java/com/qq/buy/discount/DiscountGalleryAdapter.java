/*
 * Feeds a Gallery with snap-up and group-buy items. setSnapList replaces the list and refreshes;
 * getView inflates or reuses a cell and fills the title, price, discount rate, market price, stock
 * or buyer count and buy button. Images load through AsyncImageLoader, and each ImageView is
 * tagged with its url so imageLoaded applies a result only if the cell still shows that url. The
 * buy button carries its Snap as a tag, and onClick opens the detail screen from it. destroy
 * passes on to the loader.
 */
package com.qq.buy.discount;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity;
import com.qq.buy.snap_up.SnapListResult;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.text.DecimalFormat;
import java.util.List;

public class DiscountGalleryAdapter extends BaseAdapter implements
		IImageLoadedCallBack, View.OnClickListener, IDestroy {

	/**
	 * -2 is ViewGroup.LayoutParams.WRAP_CONTENT; the constructor overwrites both values.
	 */
	private int itemWidth = -2;
	private int itemHeight = -2;
	private List<SnapListResult.Snap> mSnapList = null;
	private AsyncImageLoader mImgLoader = new AsyncImageLoader(true);

	public DiscountGalleryAdapter(int width, int height) {
		super();
		itemWidth = width;
		itemHeight = height;
		Log.d("test", "width=" + width + ", height=" + height);
	}

	public void setSnapList(List<SnapListResult.Snap> snaps) {
		mSnapList = snaps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero items, but getItem and getView index the list directly.
		return mSnapList == null ? 0 : mSnapList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSnapList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		SnapListResult.Snap snap = mSnapList.get(position);
		// A null entry returns the passed view as it is, without filling it.
		if (snap != null) {
			if (v == null) {
				Context context = parent.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				// Inflating with a null root drops the layout params of the XML root, so Gallery
				// params are set explicitly next.
				v = inflater.inflate(R.layout.discount_gallery_item, null);

				Gallery.LayoutParams params;
				params = new Gallery.LayoutParams(itemWidth, itemHeight);
				v.setLayoutParams(params);

				DiscountHolder holder = new DiscountHolder();
				holder.img = (ImageView) v.findViewById(R.id.cmdy_img);
				holder.name = (TextView) v.findViewById(R.id.itemTitle);
				holder.discount = (TextView) v.findViewById(R.id.cmdy_discount);
				holder.price = (TextView) v.findViewById(R.id.cmdy_price);

				holder.marketPrice = (TextView) v
						.findViewById(R.id.market_price);
				// Strike-through is set once when the cell is created and stays on recycled cells.
				holder.marketPrice.getPaint().setStrikeThruText(true);

				holder.marketPriceLabel = (TextView) v
						.findViewById(R.id.label_market_price);
				holder.num = (TextView) v.findViewById(R.id.cmdy_num);
				holder.buy = (TextView) v.findViewById(R.id.submit);

				v.setTag(holder);
				// The listener is attached once; the Snap for each bind goes into the button's tag
				// instead.
				holder.buy.setOnClickListener(this);
			}

			// parseDouble turns a missing or unparsable price into 0.
			double currentPrice = parseDouble(snap.price);
			double regularPrice = parseDouble(snap.marketPrice);

			DiscountHolder holder = (DiscountHolder) v.getTag();
			holder.buy.setTag(snap);
			holder.name.setText(snap.title);
			holder.price.setText(Util.getCurrency(snap.price));

			// 折扣
			double rate = currentPrice / regularPrice * 10;
			try {
				// The pattern gives one decimal and a trailing space: 5.9 becomes "5.9 ", which is
				// why the comparison uses "10.0 ".
				DecimalFormat df = new DecimalFormat("#,##0.0 ");
				String str = df.format(rate);
				// The label is hidden when the market price is not positive (the rate is then
				// infinite or NaN) or when the rate rounds to 10.0. For example, 99.96 over 100
				// gives 9.996, which formats as "10.0 ".
				if (!(regularPrice > 0) || "10.0 ".equals(str)) {
					// 无折扣时隐藏折扣
					holder.discount.setVisibility(View.GONE);
				} else {
					holder.discount.setVisibility(View.VISIBLE);
					holder.discount.setText(str + "折");
				}
			} catch (Exception e) {
				Log.e("error", "error", e);
			}

			// The url tag is set before loading, so a late callback for an earlier item in this
			// reused cell is ignored.
			asyncLoadImage(holder.img, snap.picUrl);

			// 市场价
			if (regularPrice > 0) {
				holder.marketPriceLabel.setVisibility(View.VISIBLE);
				holder.marketPrice.setVisibility(View.VISIBLE);
				holder.marketPrice.setText(Util
						.getCurrency(snap.marketPrice));
			} else {
				// INVISIBLE keeps the space these views take, so the cell layout does not shift.
				holder.marketPriceLabel.setVisibility(View.INVISIBLE);
				holder.marketPrice.setVisibility(View.INVISIBLE);
			}

			// 剩余件数
			if (snap.tabType == 0) {
				holder.num.setText("仅剩:" + snap.inventory + "件");
			} else {
				holder.num.setText(snap.group + "人已购买");
			}

			updateState(holder.buy, snap);
		}
		return v;
	}

	private void asyncLoadImage(ImageView img, String url) {
		if (img == null || url == null) {
			return;
		}

		img.setTag(url);

		Drawable drawable = mImgLoader.loadDrawable(url, img,
				DiscountGalleryAdapter.this);
		if (drawable != null) {
			img.setImageDrawable(drawable);
		}
	}

	private void updateState(TextView action, SnapListResult.Snap snap) {
		// Status 2 shows the "starting soon" label in orange and stays enabled, status 3 shows the
		// "ended" label and disables the button, and every other status shows the "go now" label.
		switch (snap.currentStatus) {
		case 2:
			if (snap.tabType == 1) {
				action.setText("即将开团");
			} else {
				action.setText("即将开抢");
			}

			action.setBackgroundResource(R.drawable.orange_btn);
			action.setEnabled(true);
			break;
		case 3:
			if (snap.tabType == 1) {
				action.setText("团购结束");
			} else {
				action.setText("抢光了");
			}

			action.setBackgroundResource(R.drawable.pp_red_btn);
			action.setEnabled(false);
			break;
		default:
			if (snap.tabType == 1) {
				action.setText("马上去团");
			} else {
				action.setText("马上去抢");
			}

			action.setBackgroundResource(R.drawable.pp_red_btn);
			action.setEnabled(true);
			break;
		}
		// Padding is set after the background because setting a background can replace the view's
		// padding with the drawable's own.
		action.setPadding(20, 5, 20, 5);
	}

	@Override
	public void onClick(View v) {
		Object data = v.getTag();

		// instanceof already fails for null, so the Snap cast only runs on a tagged buy button.
		if (data != null && data instanceof SnapListResult.Snap) {
			SnapListResult.Snap snap = (SnapListResult.Snap) data;
			Context context = v.getContext();
			Intent intent = new Intent(context, PPSnapGoodsDetailsActivity.class);
			intent.putExtra("itemCode", snap.commodityId);
			// The status is sent as a String by concatenation, while the prices are passed as
			// stored.
			intent.putExtra("ppGoodsSnapStatus", snap.currentStatus + "");
			intent.putExtra("ppGoodsSnapPrice", snap.price);
			intent.putExtra("ppGoodsMarketPrice", snap.marketPrice);
			context.startActivity(intent);
		}
	}

	/**
	 * Returns 0 for null or unparsable text, because Double.parseDouble throws in both cases and
	 * the exception is caught.
	 */
	private double parseDouble(String str) {
		double value = 0;
		try {
			value = Double.parseDouble(str);
		} catch (Exception e) {
			Log.e("DiscountHomeActivity", e.getMessage(), e);
		}

		return value;
	}

	/**
	 * @see com.qq.buy.util.IImageLoadedCallBack#imageLoaded(android.widget.ImageView,
	 *      android.graphics.drawable.Drawable, java.lang.String)
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		if (imageView == null) {
			return;
		}

		Object obj = imageView.getTag();

		if (obj == null) {
			return;
		}

		// The cast relies on asyncLoadImage being the only code that tags these ImageViews, always
		// with a String url.
		String oldUrl = (String) obj;

		// The cell may have been recycled to another item since the load started, so only a
		// matching url is applied.
		if (oldUrl.equals(imageUrl)) {
			if (imageDrawable == null) {
				// A failed load shows the loading200 placeholder.
				imageView.setImageResource(R.drawable.loading200);
			} else {
				imageView.setImageDrawable(imageDrawable);
			}
		}
	}

	/**
	 * Cached in the cell's tag, so findViewById runs once per inflated cell and not on every bind.
	 */
	static class DiscountHolder {
		ImageView img;
		TextView name;
		TextView discount;
		TextView price;

		TextView marketPriceLabel;
		TextView marketPrice;

		TextView num;

		TextView buy;
	}

	@Override
	public void destroy() {
		// Forwards to the loader's destroy.
		if (mImgLoader != null) {
			mImgLoader.destroy();
		}
	}
}

/*
 * Shows the title and price block of a goods detail page: a main price with its label, a
 * struck-through secondary price, collapsible promotion text with a countdown, and a PP section of
 * member-tier prices. setSkuInfo and setPrice decide which prices fill the two slots. The private
 * setters restyle the main label for promotion or plain display, and setExtrPPPrice copies
 * fixed-size price lists into named views. Clicking the whole layout, once enabled through an
 * arrow setter, toggles the promotion text and the PP section together with the arrow image.
 */
package com.qq.buy.goods;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.UserInfo;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.List;
import java.util.Locale;

/**
 * 商品详情页SKU和价格
 */
public class GoodsDetailsTitle extends LinearLayout implements View.OnClickListener {

	private RelativeLayout proPriceRL;//拼拼三种价格
	private TextView detailsTitle;
	private TextView detailsPrice;
	private TextView marketPrice;
	private TextView detailsPriceLabel;
	private TextView marketPriceLabel;
	private TextView integralTV;
	private TextView promView;//活动型商品文案描述
	private TextView countDownView;//活动剩余时间
	private ImageView arrowView;//下拉箭头

	public GoodsDetailsTitle(Context context) {
		super(context);
		init(context, null, null);
	}

	public GoodsDetailsTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}

	private void init(Context context, Object attrs, Object defStyle) {
		LayoutInflater
				.from(context)
				.inflate(R.layout.goods_details_title, this);
		setOrientation(VERTICAL);
		// Padding values are in pixels, as View.setPadding takes them.
		setPadding(20, 20, 20, 20);
		detailsTitle = (TextView) findViewById(R.id.detailsTitle);
		detailsPrice = (TextView) findViewById(R.id.detailsPrice);
		marketPrice = (TextView) findViewById(R.id.marketPrice);
		detailsPriceLabel = (TextView) findViewById(R.id.detailsPriceLabel);
		marketPriceLabel = (TextView) findViewById(R.id.marketPriceLabel);
		// Adds strike-through to the paint's existing flags.
		marketPrice.setPaintFlags(marketPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		integralTV = (TextView) findViewById(R.id.integralTV);
		arrowView = (ImageView) findViewById(R.id.arrow_down);
		promView = (TextView) findViewById(R.id.cmdy_prom_str);
		countDownView = (TextView) findViewById(R.id.count_down);
		proPriceRL = (RelativeLayout)findViewById(R.id.proPriceRL);
	}

	/**
	 * 根据sku信息设置文字
	 * @param title 商品标题
	 * @param priceLabel 价格类型
	 * @param currentPrice 现价
	 * @param priceDesc 其它价格类型
	 * @param originPrice 原价
     * @param isPromType 是否是活动型商品
     */
	public void setSkuInfo(String title, String priceLabel, String currentPrice, String priceDesc, String originPrice, boolean isPromType) {
		detailsTitle.setText(title);
		// isPromType picks the main price style: false shows priceLabel as given, while true
		// applies the promotion tag and bold price. The secondary slot appears only when
		// originPrice is non-empty; otherwise it is hidden but keeps its space.
		if (!isPromType) {
			setQQBuyPrice(priceLabel, currentPrice);
		} else {
			setPromPrice(currentPrice);
		}

		if (!StringUtils.isEmpty(originPrice)) {
			setPrice2Visible(true);
			setMarketPrice(priceDesc, originPrice);

		} else {
			setPrice2Visible(false);
		}
	}

	/**
	 * 设置标题
	 * @param tt
	 */
	public void setTitle(String tt) {
		detailsTitle.setText(tt);
	}

	/**
	 * 设置价格
	 * @param prom 活动价
	 * @param pmt Q购价
	 * @param mp 市场价
	 */
	public void setPrice(String prom, String pmt, String mp) {
		detailsPriceLabel.setVisibility(VISIBLE);
		// Promotion price has priority. With prom "59" and pmt "69", the main slot shows 59 as a
		// promotion and the secondary slot shows 69 as the Q购 price; with prom and mp but no pmt,
		// the secondary slot shows the market price instead.
		if (prom != null && prom.length() > 0) {
			setPromPrice(prom);
			setPrice2Visible(true);
			if (pmt != null && pmt.length() > 0) {
				setQQBuyPrice(pmt, true);
			} else {
				setMarketPrice(mp);
			}
			return;
		}

		// Without a promotion, the Q购 price takes the main slot in plain style, and the market
		// price fills the secondary slot only if present.
		if (pmt != null && pmt.length() > 0) {
			setQQBuyPrice(pmt, false);
			if (mp != null && mp.length() > 0) {
				setPrice2Visible(true);
				setMarketPrice(mp);
			} else {
				setPrice2Visible(false);
			}
			return;
		}

		// Reached only when both prom and pmt are null or empty.
		onPriceError();
	}

	/**
	 * 专属于快抢的价格显示，不显示活动条
	 */
	public void setPriceForSnap(String prom, String pmt) {
		// Makes no emptiness checks on prom or pmt; the promotion text and countdown are collapsed
		// through setToggleArrowVisible(false).
		setPromPrice(prom);
		setPrice2Visible(true);
		setQQBuyPrice(pmt, true);
		setToggleArrowVisible(false);
	}

	/**
	 * 箭头是否显示
	 * @param isVisible
	 */
	public void setToggleArrowVisible(boolean isVisible) {
		if (isVisible) {
			arrowView.setVisibility(VISIBLE);
			arrowView.setImageResource(R.drawable.round_arrow_down);
			// The whole layout becomes clickable, routing taps to onClick.
			setOnClickListener(this);
		} else {
			arrowView.setVisibility(GONE);
			setOnClickListener(null);
			// Hiding the arrow also collapses the promotion text and the countdown.
			promView.setVisibility(GONE);
			countDownView.setVisibility(GONE);
		}
	}

	/**
	 * 拼拼详情页价格箭头是否显示
	 * @param isVisible
	 */
	public void setPPToggleArrowVisible(boolean isVisible){
		if(isVisible){
			arrowView.setVisibility(VISIBLE);
			arrowView.setImageResource(R.drawable.round_arrow_down);
			setOnClickListener(this);
		}else{
			arrowView.setVisibility(GONE);
			setOnClickListener(null);
			// Collapses the PP price section along with the arrow.
			proPriceRL.setVisibility(GONE);
		}
	}

	/**
	 * 设置拼拼彩钻价和店铺会员价
	 * @param colorPrice
	 * @param shopVipPrice
     */
	public void setExtrPPPrice(List<String> colorPrice , List<String> shopVipPrice,String qq){
		//拼拼的彩券价格
		if(colorPrice.size() != 6){
			// The colour-price row needs exactly six entries, otherwise it is hidden; only indices
			// 0, 2 and 4 are shown, one in each of the three price views.
			View colorRLView = findViewById(R.id.colorPriceRL);
			colorRLView.setVisibility(GONE);
		}else{
			TextView color1 = (TextView)findViewById(R.id.colorPrice1);
			color1.setText(Util.getCurrency(colorPrice.get(0)));

			TextView color2 = (TextView)findViewById(R.id.colorPrice2);
			color2.setText(Util.getCurrency(colorPrice.get(2)));


			TextView color3 = (TextView)findViewById(R.id.colorPrice3);
			color3.setText(Util.getCurrency(colorPrice.get(4)));

			TextView colorPriceLabel = (TextView)findViewById(R.id.colorPriceLabel);
			colorPriceLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			// getContext() is cast to Activity, so this method needs the view to be hosted with an
			// Activity context, otherwise a ClassCastException is thrown.
			UserInfo userInfo = ((App) ((Activity) getContext()).getApplication()).getUserInfo(qq);
			if(userInfo != null){
				// Levels 1–2 highlight the first price, 3–4 the second, and 5 and up the third, in
				// red label and red text. Level 0 or below, or no user info, leaves all three
				// uncoloured.
				long colorLevel = userInfo.colorLevel;
				if (colorLevel == 1 || colorLevel == 2) {
					TextView ppColorLabel = (TextView)findViewById(R.id.colorPriceLabel1);
					ppColorLabel.setTextColor(getContext().getResources().getColor(R.color.red));
					TextView ppColor= (TextView)findViewById(R.id.colorPrice1);
					ppColor.setText(Html.fromHtml("<font color='#ff0000'>" + Util.getCurrency(colorPrice.get(0)) + "</font>"));
				} else if (colorLevel == 3 || colorLevel == 4) {
					TextView ppColorLabel = (TextView)findViewById(R.id.colorPriceLabel2);
					ppColorLabel.setTextColor(getContext().getResources().getColor(R.color.red));
					TextView ppColor= (TextView)findViewById(R.id.colorPrice2);
					ppColor.setText(Html.fromHtml("<font color='#ff0000'>" + Util.getCurrency(colorPrice.get(2)) + "</font>"));
				} else if (colorLevel >= 5) {
					TextView ppColorLabel = (TextView)findViewById(R.id.colorPriceLabel3);
					ppColorLabel.setTextColor(getContext().getResources().getColor(R.color.red));
					TextView ppColor= (TextView)findViewById(R.id.colorPrice3);
					ppColor.setText(Html.fromHtml("<font color='#ff0000'>" + Util.getCurrency(colorPrice.get(4)) + "</font>"));
				}
			}
		}

		// Exactly four shop-VIP entries fill vipPrice0 to vipPrice3 in order; any other size hides
		// the row.
		if(shopVipPrice.size() != 4){
			View vipRLView = findViewById(R.id.vipPriceRL);
			vipRLView.setVisibility(GONE);
		}else{
			TextView vip0 = (TextView)findViewById(R.id.vipPrice0);
			vip0.setText(Util.getCurrency(shopVipPrice.get(0)));

			TextView vip1 = (TextView)findViewById(R.id.vipPrice1);
			vip1.setText(Util.getCurrency(shopVipPrice.get(1)));

			TextView vip2 = (TextView)findViewById(R.id.vipPrice2);
			vip2.setText(Util.getCurrency(shopVipPrice.get(2)));

			TextView vip3 = (TextView)findViewById(R.id.vipPrice3);
			vip3.setText(Util.getCurrency(shopVipPrice.get(3)));

			TextView vipPriceLabel = (TextView)findViewById(R.id.vipPriceLabel);
			vipPriceLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}

	}

	/**
	 * 只有有促销信息时，才显示
	 * @param pmtStr
	 */
	public void setPromString(String pmtStr) {
		// Null or empty text leaves the previous text in place rather than clearing it; visibility
		// is changed only by onClick and the arrow setters.
		if (pmtStr != null && pmtStr.length() > 0 ) {
			promView.setText(pmtStr);
		}
	}

	/**
	 * 设置活动剩余时间
	 * @param val 剩余秒数
	 */
	public void setRemainTime(int val) {
		// Chooses the coarsest unit above each boundary. For 90061 s the result is days 1 and
		// hours 3661/3600 = 1, shown as "剩余 01天01小时 结束". Exactly 86400 falls to the hour branch as
		// "24小时00分", exactly 3600 shows "60分00秒", and 1 to 60 s uses the almost-over text.
		if (val > 24 * 60 * 60) {
			int dd = val / (24*60*60);
			int hh = val%(24*60*60)/(60*60);
			String remainTime = String.format(Locale.CHINA,"剩余 %1$02d天%2$02d小时 结束", dd, hh);
			countDownView.setText(remainTime);
		} else if (val> 60 * 60) {
			int hh = val / 3600;
			int mm = val%3600/60;
			String remainTime = String.format(Locale.CHINA,"剩余 %1$02d小时%2$02d分 结束", hh, mm);
			countDownView.setText(remainTime);
		} else if (val > 60){
			int mm = val / 60;
			int ss = val%60;
			String remainTime = String.format(Locale.CHINA,"剩余 %1$02d分%2$02d秒 结束", mm, ss);
			countDownView.setText(remainTime);
		} else if (val > 0){
			countDownView.setText(R.string.activity_almost_over);
		} else {
			countDownView.setText(R.string.activity_already_over);
		}
	}

	/**
	 * 设置活动价
	 */
	private void setPromPrice(String prom) {

		// Turns the main label into a white tag on a coloured background and bolds the price;
		// setQQBuyPrice with hasProm false reverses this styling.
		detailsPriceLabel.setBackgroundResource(R.color.cmdy_prom_bg_color);
		detailsPriceLabel.setTextColor(Color.WHITE);
		detailsPriceLabel.setText(R.string.cmdy_prom_type);
		detailsPriceLabel.setPadding(15,5,15,5);
		detailsPrice.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		detailsPrice.setPadding(5,0,0,0);
		detailsPrice.setText(prom);
	}

	/**
	 * 设置Q购价
	 * @param hasProm 是否有活动价
	 */
	private void setQQBuyPrice(String qqBuy, boolean hasProm) {

		if (hasProm) {
			// With a promotion the Q购 price goes to the secondary slot, leaving the main slot's
			// promotion styling untouched.
			marketPriceLabel.setText(R.string.cmdy_qqbuy_price);
			marketPrice.setText(qqBuy);
		} else {
			// Clearing the background, padding and bold, and copying the secondary label's text
			// colours, resets the main slot to plain style.
			detailsPriceLabel.setBackgroundDrawable(null);
			detailsPrice.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			detailsPriceLabel.setPadding(0,0,0,0);
			ColorStateList color = marketPriceLabel.getTextColors();
			detailsPriceLabel.setTextColor(color);
			detailsPriceLabel.setText(R.string.cmdy_qqbuy_price);
			detailsPrice.setText(qqBuy);
		}
	}

	/**
	 * 设置Q购价，通常只有一种价格的情况
	 */
	private void setQQBuyPrice(String labelStr, String qqBuy) {

		// Changes text only, so any earlier promotion styling on the label stays.
		detailsPriceLabel.setText(labelStr);
		detailsPrice.setText(qqBuy);
	}

	/**
	 * 设置市场价
	 * @param market
     */
	private void setMarketPrice(String market) {

		marketPriceLabel.setText(R.string.cmdy_market_price);
		marketPrice.setText(market);
	}

	/**
	 * 设置市场价,名字不一定是市场价
	 * @param market
     */
	private void setMarketPrice(String labelStr, String market) {
		marketPriceLabel.setText(labelStr);
		marketPrice.setText(market);
	}

	/**
	 * 设置市场价是否显示
	 */
	private void setPrice2Visible(boolean isVisible){

		if (isVisible) {
			marketPriceLabel.setVisibility(VISIBLE);
			marketPrice.setVisibility(VISIBLE);
			
		} else {
			// INVISIBLE keeps the secondary slot's space in the layout, so the main price row does
			// not shift.
			marketPriceLabel.setVisibility(INVISIBLE);
			marketPrice.setVisibility(INVISIBLE);
		}
	}

	/**
	 * 出现价格错误了
	 */
	private void onPriceError(){

		// setPrice makes the label visible again.
		detailsPriceLabel.setVisibility(GONE);
		detailsPrice.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Bold error text replaces the price while the label is gone.
		detailsPrice.setText(R.string.cmdy_info_error);
	}

	@Override
	public void onClick(View view) {
		// The promotion toggle and the PP-section toggle run independently on each click. The
		// second block sets the arrow last, so the final image reflects the PP section's new
		// state.
		if(promView.getVisibility() != View.VISIBLE){
			arrowView.setImageResource(R.drawable.round_arrow_up);
			// Empty promotion text stays hidden even though the arrow flips up.
			if(promView.getText().length() > 0)
				promView.setVisibility(View.VISIBLE);
		}else{
			arrowView.setImageResource(R.drawable.round_arrow_down);
			promView.setVisibility(View.GONE);
			// The countdown is hidden here but never shown by onClick.
			countDownView.setVisibility(View.GONE);
		}

		if(proPriceRL.getVisibility() != View.VISIBLE){
			arrowView.setImageResource(R.drawable.round_arrow_up);
			proPriceRL.setVisibility(View.VISIBLE);
		}else{
			arrowView.setImageResource(R.drawable.round_arrow_down);
			proPriceRL.setVisibility(View.GONE);
		}
	}
}

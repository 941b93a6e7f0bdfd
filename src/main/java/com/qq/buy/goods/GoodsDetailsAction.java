/*
 * Builds a vertical goods-details panel from the goods_details_action layout and fills its
 * sections (key properties, good rate and latest comment, shop info with credit icons) from data
 * that callers pass in. The constructors inflate the layout, look up the child views and make this
 * view the click listener of the four section rows. After that the setters can be called in any
 * order, and each one writes only its own views. A click on a row is forwarded to the matching
 * GoodsDetailsCallBack registered through the setters, and a row with no callback does nothing.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.goods.po.CommentPo;
import com.qq.buy.goods.po.SpuPo;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.shop.ShopInfoResult;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.text.DecimalFormat;
import java.util.List;

public class GoodsDetailsAction extends LinearLayout implements View.OnClickListener {
	
	private RelativeLayout details, property, comment, shopinfos;
	private LinearLayout propertyContent;
	private TextView commentName;
	private TextView commentDate;
	private TextView commentContent;
	private ImageView commentArrow;
	private TextView shopNameTv;
	/**
	 * Five slots are filled in init from shop_level_1 to shop_level_5, and addCreditLevel indexes
	 * them by subLevel, so subLevel must stay within 1 to 5.
	 */
	private ImageView[] creditLevels = new ImageView[5];
	private TextView descMatchTv, serviceAttitudeTv, deliverySpeedTv;
	/**
	 * Each callback may stay null, because onClick checks it before calling.
	 */
	private GoodsDetailsCallBack propertiesCallback;
	private GoodsDetailsCallBack detailsCallback;
	private GoodsDetailsCallBack commentsCallback;
	private GoodsDetailsCallBack shopinfosCallBack;

	public GoodsDetailsAction(Context context) {
		super(context);
		init(context, null, null);
	}

	public GoodsDetailsAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}
	
	public void setPropertiesCallback(GoodsDetailsCallBack propertiesCallback) {
		this.propertiesCallback = propertiesCallback;
	}

	public void setDetailsCallback(GoodsDetailsCallBack detailsCallback) {
		this.detailsCallback = detailsCallback;
	}

	public void setCommentsCallback(GoodsDetailsCallBack commentsCallback) {
		this.commentsCallback = commentsCallback;
	}
	
	public void setShopinfosCallBack(GoodsDetailsCallBack shopinfosCallBack) {
        this.shopinfosCallBack = shopinfosCallBack;
    }

	private void init(Context context, Object attrs, Object defStyle) {
		// Inflating with this as the root attaches the layout's children here, so the findViewById
		// lookups below only work after this line.
		LayoutInflater.from(context).inflate(R.layout.goods_details_action, this);
		int color = context.getResources().getColor(R.color.main_bg);
		setBackgroundColor(color);
		setOrientation(LinearLayout.VERTICAL);
		// setPadding takes raw pixels, so the 24 is not scaled by screen density.
		setPadding(0, 24, 0, 0);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		details = (RelativeLayout) findViewById(R.id.details);
		property = (RelativeLayout) findViewById(R.id.property);
		comment = (RelativeLayout) findViewById(R.id.comment);
		shopinfos = (RelativeLayout) findViewById(R.id.shopinfo);

		propertyContent = (LinearLayout) findViewById(R.id.propertyContent);
		commentName = (TextView) findViewById(R.id.commentName);
		commentDate = (TextView) findViewById(R.id.commentDate);
		commentContent = (TextView) findViewById(R.id.commentContent);
		commentArrow = (ImageView) findViewById(R.id.comment_arrow);
		
		shopNameTv = (TextView) findViewById(R.id.shopName);
        creditLevels[0] = (ImageView) findViewById(R.id.shop_level_1);
        creditLevels[1] = (ImageView) findViewById(R.id.shop_level_2);
        creditLevels[2] = (ImageView) findViewById(R.id.shop_level_3);
        creditLevels[3] = (ImageView) findViewById(R.id.shop_level_4);
        creditLevels[4] = (ImageView) findViewById(R.id.shop_level_5);
        descMatchTv = (TextView) findViewById(R.id.descMatch);
        serviceAttitudeTv = (TextView) findViewById(R.id.serviceAttitude);
        deliverySpeedTv = (TextView) findViewById(R.id.deliverySpeed);

		// All four rows share this view as their listener, and onClick tells them apart by view
		// id.
		details.setOnClickListener(this);
		property.setOnClickListener(this);
		comment.setOnClickListener(this);
		shopinfos.setOnClickListener(this);
	}

	public void setProperties(SpuPo spuPo) {
		// An empty description hides the list with INVISIBLE, so the row keeps its height.
		if (StringUtils.isEmpty(spuPo.getKeyAttrDesc()))
			propertyContent.setVisibility(View.INVISIBLE);
		else {
			// The pipe is escaped because split takes a regex, and a bare | would match the empty
			// string and split between every character.
			String[] proArray=spuPo.getKeyAttrDesc().split("\\|");
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Clearing first keeps repeated calls from stacking old rows under new ones.
			propertyContent.removeAllViews();
			for(int i=0;i<proArray.length;i++){
				TextView tv=new TextView(getContext());
				tv.setLayoutParams(lp);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				// Each label takes its drawable state from propertyContent, so the label_selector
				// colours follow the row's pressed state.
				tv.setDuplicateParentStateEnabled(true);
				tv.setTextColor(getContext().getResources().getColorStateList(R.color.label_selector));
				// Each ASCII colon becomes the full-width colon U+FF1A before HTML formatting.
				tv.setText(Util.formatHtml(proArray[i].replaceAll(":", "\uff1a")));
				propertyContent.addView(tv);
			}
		}

	}
	
	public void setPropertiesList(List<String> proList) {
        // List mode hides the good-rate block with GONE, which also frees its space.
        findViewById(R.id.goodRatePost).setVisibility(GONE);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        propertyContent.removeAllViews();
        for(String pro : proList){
            TextView tv=new TextView(getContext());
            tv.setLayoutParams(lp);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setDuplicateParentStateEnabled(true);
            tv.setTextColor(getContext().getResources().getColorStateList(R.color.label_selector));
            tv.setText(pro);
            propertyContent.addView(tv);
        }

    }

	public void setGoodRate(int goodRate) {
		// The number is shown as given with a percent sign, for example 98 shows as 98%, and no
		// range check is made.
		String goodRateStr=goodRate+"%";
		TextView goodRateTV=(TextView)findViewById(R.id.rate);
		goodRateTV.setText(goodRateStr);

	}

	public void setCommentLabel(String commentStr) {
		TextView commentLabel = (TextView)findViewById(R.id.commentLabel);
		commentLabel.setText(commentStr);
	}

	public void setComment(CommentPo comment) {
		// A non-null comment shows the block, and every <br/> is removed from its content before
		// Html.fromHtml parses it.
		if (comment != null) {
		    findViewById(R.id.commentContentOutter).setVisibility(View.VISIBLE);
			commentName.setText(comment.nickName);
			commentDate.setText(comment.time);
			//comment content may contain html tags, so we use html parser to
			//parse the html fragments.
			commentContent.setText(Html.fromHtml(comment.content.replaceAll("<br/>","")));
		} else {
			// With no comment the whole comment block is GONE.
			findViewById(R.id.commentContentOutter).setVisibility(View.GONE);
		}
	}

	public void setCommentArrowInvisible() {
		// The arrow lookup in init may find nothing, hence the null guard.
		if (commentArrow != null){
			commentArrow.setVisibility(View.INVISIBLE);
		}

	}

	public View getPropertyView() {
		return property;
	}
	
	public void setShopInfos(ShopInfoResult shopInfo) {
		shopNameTv.setText(shopInfo.shopName);
		addCreditLevel(shopInfo.sellerLevelCount);
		
		DecimalFormat df = new DecimalFormat("0.0");
		// Each score is divided by 10.0 and shown with one decimal, so a value of 47 shows as 4.7.
		descMatchTv.setText(df.format(shopInfo.goodDescriptionMatch/10.0));
		serviceAttitudeTv.setText(df.format(shopInfo.attitudeOfService/10.0));
		deliverySpeedTv.setText(df.format(shopInfo.speedOfDelivery/10.0));
	}
	
	private void addCreditLevel(int sellerLevelCount) {
		// -1 means no SHOP_LEVEL entry was found above the count.
		int level = -1;
		int length = PPConstants.SHOP_LEVEL.length;
		for(int i = 0; i < length;i ++) {
			// level becomes the index of the first SHOP_LEVEL entry greater than the count.
			if(sellerLevelCount < PPConstants.SHOP_LEVEL[i]) {
				level = i;
				break;
			}
		}

		//not find,then set the last value.
		if(level == -1) {
			// A count at or above every entry gets level equal to the array length.
			level = length;
		}

		// Every five levels form one icon tier. Level 7 gives mainLevel 2 and subLevel 2, so two
		// diamonds are shown. Level 5 gives mainLevel 1 and subLevel 0, which is raised to 5, so
		// five stars are shown. Level 0 gives mainLevel 0 and no icons.
		int mainLevel = (level + 4) / 5;
		int subLevel = level % 5;
		if(mainLevel > 0 && subLevel == 0) {
			subLevel = 5;
		}
		
		int iconId = 0;
		switch (mainLevel) {
        case 1:
            iconId = R.drawable.pp_shop_level_star;
            break;
        case 2:
            iconId = R.drawable.pp_shop_level_diamond;
            break;
        case 3:
            iconId = R.drawable.pp_shop_level_silvery_crown;
            break;
        case 4:
            iconId = R.drawable.pp_shop_level_golden_crown;
            break;
        // A mainLevel of 0 or above 4 leaves iconId at 0, so no icon is changed.
        default:
            break;
        }
		
		// Only the first subLevel icons are touched, and the others keep whatever visibility they
		// already had.
		if(iconId != 0) {
			for(int i = 0; i < subLevel; i ++) {
				creditLevels[i].setVisibility(View.VISIBLE);
				creditLevels[i].setImageResource(iconId);
			}
		}
	}

	public void onClick(View v) {
		// A click is dispatched by row id, and a row with no registered callback ignores it.
		switch (v.getId()) {
		case R.id.details:
			if (detailsCallback != null)
				detailsCallback.handler();
			break;
		case R.id.property:
			if (propertiesCallback != null)
				propertiesCallback.handler();
			break;
		case R.id.comment:
			if (commentsCallback != null)
				commentsCallback.handler();
			break;
		case R.id.shopinfo:
			if(shopinfosCallBack != null) {
			    shopinfosCallBack.handler();
			}
			break;
		}
	}

}

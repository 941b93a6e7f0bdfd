/*
 * Inflates one ordered item's row into this LinearLayout and fills it from either a
 * ConfirmedCmdyPo (setCmdy) or a V2 cmdy (setCmdyV2). The row shows the image, title, quantity,
 * price label, price and an optional red-package selector. The image loads asynchronously and
 * imageLoaded applies it only while the ImageView's tag still equals the loaded URL. When a red
 * package is shown, the selector layout carries a RedPackageHolder tag and its clicks go to the
 * listener given to setOnClickRedPackageListener.
 */
package com.qq.buy.pp.dealfromcart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.pp.dealfromcart.po.ConfirmedCmdyPo;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult;
import com.qq.buy.pp.dealfromcart.po.RedPackage;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.List;

public class PPCartMakeOrderCmdyView extends LinearLayout implements IImageLoadedCallBack,View.OnClickListener{

    private ImageView mImgView;
    private TextView  mNameView;
    private TextView   mNumView;
    private TextView   mPriceLabelView;
    private TextView   mPriceView;

    private View     mRedPkgLayout;
    private TextView   mRedPkgView;


    private OnClickListener mClickRedPackageListener;


    public PPCartMakeOrderCmdyView(Context context, AttributeSet set) {
        super(context, set);
        initView(context);
    }

    public PPCartMakeOrderCmdyView(Context context ) {
        super(context);
        initView(context);
    }

    /**
     * 初始化View
     * 
     * @param context 上下文
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the item layout straight into this LinearLayout, so the findViewById calls
        // below search its own children.
        inflater.inflate(R.layout.pp_cart_confirmed_cmdy_layout, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        mImgView       = (ImageView)findViewById(R.id.cmdy_img);
        mNameView      = (TextView)findViewById(R.id.cmdy_name);
        mNumView       = (TextView)findViewById(R.id.cmdy_num);
        mPriceLabelView= (TextView)findViewById(R.id.cmdy_price_label);
        mPriceView     = (TextView)findViewById(R.id.cmdy_price);
        mRedPkgLayout  = findViewById(R.id.red_pkg_layout);
        // The red-package text view is looked up inside the red-package layout, not across the
        // whole row.
        mRedPkgView    = (TextView)mRedPkgLayout.findViewById(R.id.red_pkg_spinner);
    }

    public void setOnClickRedPackageListener(OnClickListener listener) {
        mClickRedPackageListener = listener;
    }



    /**
     * 显示指定商品的信息
     *
     * @param cmdy 商品信息
     * @param imageLoader 图片加载器
     */
    public void setCmdy(ConfirmedCmdyPo cmdy,AsyncImageLoader imageLoader) {
        if (cmdy != null) {
            // Tagging the ImageView with the URL lets imageLoaded ignore a late image for another
            // URL if the view is refilled with a different item.
            mImgView.setTag(cmdy.imgUrl80x80);
            if(imageLoader!=null) {
                // This view is passed as the callback. A non-null return is shown at once, and a
                // later image arrives through imageLoaded.
                Drawable drawable = imageLoader.loadDrawable(cmdy.imgUrl80x80,mImgView,this);
                if(drawable!=null) {
                    mImgView.setImageDrawable(drawable);
                }
            }

            mNameView.setText(cmdy.itemTitle);
            mNumView.setText(""+cmdy.buyNum);
            // A priceType of 0 leaves the label text untouched, so it keeps whatever the layout or
            // an earlier fill set.
            if (cmdy.priceType != 0) {
                String labelStr = Util.getPriceLabel(cmdy.priceType, cmdy.priceTypeDesc);
                mPriceLabelView.setText(labelStr);
            }
            mPriceView.setText(Util.getCurrency(cmdy.price));

            RedPackage selection = cmdy.getSelectedRedPackage();
            List<RedPackage> list = cmdy.getAvailableRedPackages();
            
            // The selector is hidden and made unclickable only when there is neither a chosen
            // package nor any available one. Otherwise it is shown with a package name.
            if (selection == null && (list==null||list.size()==0)) {
                mRedPkgLayout.setVisibility(GONE);
                mRedPkgLayout.setOnClickListener(null);
            } else {
                if(selection==null) {
                    // Only the display defaults to the first available package. The cmdy's own
                    // selection is not changed here, unlike in setCmdyV2.
                    selection=list.get(0);
                }
                mRedPkgLayout.setVisibility(VISIBLE);
                mRedPkgView.setText(selection.name);

                PPCartMakeOrderActivity.RedPackageHolder redPackageHolder = new PPCartMakeOrderActivity.RedPackageHolder();
                redPackageHolder.cmdyPo = cmdy;
                // The holder keeps the available list, which may be null when only a selection
                // exists.
                redPackageHolder.redPackageList = list;
                mRedPkgLayout.setTag(redPackageHolder);
                mRedPkgLayout.setOnClickListener(this);
            }
        }
    }

    public void setCmdyV2(PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy cmdy,AsyncImageLoader imageLoader) {
        if (cmdy != null) {
            mImgView.setTag(cmdy.imageUrl);
            if(imageLoader!=null) {
                Drawable drawable = imageLoader.loadDrawable(cmdy.imageUrl,mImgView,this);
                if(drawable!=null) {
                    mImgView.setImageDrawable(drawable);
                }
            }

            mNameView.setText(cmdy.itemName);
            mNumView.setText(""+cmdy.itemNum);
            // A blank priceDesc falls back to a fixed unit-price label. Otherwise a colon is
            // appended to the server's description.
            if (StringUtils.isBlank(cmdy.priceDesc)) {
                mPriceLabelView.setText("单价:");
            }else{
                mPriceLabelView.setText(cmdy.priceDesc+":");
            }
            mPriceView.setText(Util.getCurrency(cmdy.price));

            
            if (cmdy.selectedRedPackage == null && (cmdy.redPackageList==null||cmdy.redPackageList.size()==0)) {
                mRedPkgLayout.setVisibility(GONE);
                mRedPkgLayout.setOnClickListener(null);
            } else {
                if(cmdy.selectedRedPackage==null) {
                    // Unlike setCmdy, the first package is written back into the cmdy as its
                    // selection, so later reads of selectedRedPackage see it.
                    cmdy.selectedRedPackage=cmdy.redPackageList.get(0);
                }
                mRedPkgLayout.setVisibility(VISIBLE);
                mRedPkgView.setText(cmdy.selectedRedPackage.favorDesc);

                PPCartMakeOrderV2Activity.RedPackageHolder redPackageHolder = new PPCartMakeOrderV2Activity.RedPackageHolder();
                redPackageHolder.cmdyPo = cmdy;
                redPackageHolder.redPackageList = cmdy.redPackageList;
                mRedPkgLayout.setTag(redPackageHolder);
                mRedPkgLayout.setOnClickListener(this);
            }
        }
    }

    @Override
    public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
        if(imageView!=null&&imageDrawable!=null) {
            Object tag = imageView.getTag();
            // The tag is compared through toString, so the image is applied only while the tag
            // still names that URL. A stale callback for a reused view is ignored.
            if(tag!=null&&tag.toString().equals(imageUrl)) {
                imageView.setImageDrawable(imageDrawable);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set. The listener receives the red-package
        // layout, whose tag is the RedPackageHolder.
        if(mClickRedPackageListener!=null) {
            mClickRedPackageListener.onClick(v);
        }
    }
}

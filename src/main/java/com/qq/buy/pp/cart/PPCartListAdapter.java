/*
 * Backs an expandable cart list where each group is a shop and each child is a commodity, and
 * keeps a selected flag on every shop and commodity plus a cached all-selected flag. setPPCartPo
 * swaps in fresh data while carrying over selection from matching old entries. Checkbox and
 * quantity taps reach onClick through holders stored in view tags, then go to checkShop, checkCmdy
 * or the PPCartCallback; each change rebinds rows via notifyDataSetChanged and notifies the
 * callback. Shops whose sellerUin is null are unavailable: they get a fixed heading and dimmed
 * rows, are left out of selected totals and the all-selected check, and are cleared by
 * setAllSelected. Thumbnails load through an AsyncImageLoader that destroy releases.
 */
package com.qq.buy.pp.cart;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.pp.cart.PPCartJsonResult.PPCartCmdy;
import com.qq.buy.pp.cart.PPCartJsonResult.PPCartShop;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PPCartListAdapter extends BaseExpandableListAdapter implements IImageLoadedCallBack, IDestroy,View.OnClickListener {
    
    /**
     * Null until the first non-null setPPCartPo; group positions index straight into this list.
     */
    private List<PPCartJsonResult.PPCartShop> mShopList;
    
    /**
     * Cached answer for isAllSelected, rewritten by setPPCartPo, setAllSelected, checkShop and
     * checkCmdy.
     */
    private boolean mAllSelected = false;
    
    public PPCartListAdapter() {
        mImageLoader = new AsyncImageLoader(1, true);
    }

    /**
     * A null argument is ignored and the old list stays. Matching relies on indexOf, so it depends
     * on how PPCartShop and PPCartCmdy define equals: if old shop A was selected and the new list
     * holds an equal A, the new A becomes selected, and likewise for each commodity inside it.
     */
    public void setPPCartPo(List<PPCartShop> cartPo) {
        if (cartPo != null) {
            if (mShopList != null && cartPo != null) {
                for (PPCartJsonResult.PPCartShop oldShop : mShopList) {
                    int shopIndex = cartPo.indexOf(oldShop);
                    if (shopIndex >= 0) {
                        PPCartShop newShop = cartPo.get(shopIndex);
                        newShop.selected = oldShop.selected;
                        for (PPCartJsonResult.PPCartCmdy oldCmdy : oldShop.cmdyList) {
                            int cmdyIndex = newShop.cmdyList.indexOf(oldCmdy);
                            if (cmdyIndex >= 0) {
                                PPCartCmdy newCmdy = newShop.cmdyList.get(cmdyIndex);
                                newCmdy.selected = oldCmdy.selected;
                            }
                        }
                    }
                }
            }

            mShopList = cartPo;

            // This pass looks at every shop, unavailable ones included, and an empty list leaves
            // the flag true.
            boolean allSelected = true;
            for (PPCartJsonResult.PPCartShop shop : cartPo) {
                if (!shop.selected) {
                    allSelected = false;
                    break;
                }
            }

            // The callback fires only when the cached flag flips, but the rows are always rebound
            // below.
            boolean changed = mAllSelected != allSelected;
            mAllSelected = allSelected;

            if (changed) {
                if (mCallback != null) {
                    mCallback.onSelectionChanged();
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 
     * @return [商品总数，选中数量，选中总价]
     */
    public int[] getCurrentTotalPrice() {
        // spuNum counts commodity entries in all shops, unavailable ones too, while selectedNum
        // and sumPrice come only from shops with a seller. selectedNum adds quantities, not
        // entries: one selected commodity with newBuyNum 2 and price 1500 adds 2 to selectedNum
        // and 3000 to sumPrice. Only each commodity's own flag is read here, not the shop flag.
        int spuNum = 0;
        int selectedNum = 0;
        int sumPrice = 0;
        if (mShopList == null) {
            return new int[] { spuNum, selectedNum, sumPrice };
        }
        if (mShopList != null) {
            for (PPCartShop shop : mShopList) {
                spuNum += shop.cmdyList.size();
                if(shop.sellerUin==null){
                	continue;
                }
                for (PPCartCmdy cmdy : shop.cmdyList) {
                    if (cmdy.selected) {
                        selectedNum += cmdy.newBuyNum;
                        sumPrice += cmdy.newBuyNum * cmdy.price;
                    }
                }
            }
        }
        return new int[] { spuNum, selectedNum, sumPrice };
    }

    public void setCallback(PPCartCallback callback) {
        mCallback = callback;
    }

    /**
     * Kept as the group row's tag and also as its checkbox's tag, so a checkbox click can find the
     * shop it belongs to.
     */
    static class ShopHolder {
        TextView nameView;

        /**
         * Captured once at inflation so a recycled row can go back to its normal color after
         * showing the unavailable heading.
         */
        ColorStateList defaultNameColor;

        ImageView checkbox;
        
        PPCartShop shopPo;
    }
    
    /**
     * Kept as the child row's tag and, when clickable, as the tag of its checkbox and quantity
     * view; layout is the row root whose background changes with availability.
     */
    static class CmdyHolder {
        TextView nameView;
        
        TextView attrView;
        
        TextView priceLabelView;
        
        TextView priceView;
        
        TextView numView;
        
        TextView numLabelView;
        
        ImageView imgView;
        
        ImageView checkbox;

        PPCartCmdy cmdyPo;

        View layout;
    }

    /**
     * Selected commodities, skipping shops without a seller.
     */
    public List<PPCartCmdy> getSelectedAvailableCmdy() {
        // A selected shop contributes all its commodities without checking each one; otherwise
        // only individually selected commodities are added. Unavailable shops add nothing.
        List<PPCartCmdy> list = new ArrayList<PPCartJsonResult.PPCartCmdy>();
        if(mShopList==null){
        	return list;
        }
        for (PPCartShop shop : mShopList) {
            if(shop.sellerUin==null){
            	continue;
            }
            if (shop.selected) {
                list.addAll(shop.cmdyList);
            } else {
                for (PPCartCmdy cmdy : shop.cmdyList) {
                    if (cmdy.selected) {
                        list.add(cmdy);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Same selection rule as getSelectedAvailableCmdy but with no sellerUin filter, so unavailable
     * shops are included.
     */
    public List<PPCartCmdy> getSelectedCmdy() {
        List<PPCartCmdy> list = new ArrayList<PPCartJsonResult.PPCartCmdy>();
        if(mShopList==null){
        	return list;
        }
        if (mShopList != null) {
            for (PPCartShop shop : mShopList) {
                if (shop.selected) {
                    list.addAll(shop.cmdyList);
                } else {
                    for (PPCartCmdy cmdy : shop.cmdyList) {
                        if (cmdy.selected) {
                            list.add(cmdy);
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Optional; while null, selection changes and quantity taps notify no one.
     */
    private PPCartCallback mCallback;

    private AsyncImageLoader mImageLoader;

    public boolean isAllSelected() {
        return mAllSelected;
    }

    /**
     * Does nothing when there is no list or the flag already has the requested value. Unavailable
     * shops and their commodities are forced to unselected whatever was requested, so selecting
     * all only marks shops that have a seller.
     */
    public void setAllSelected(boolean selected) {
        if (mShopList != null && mAllSelected != selected) {
            mAllSelected = selected;
            for (PPCartJsonResult.PPCartShop shop : mShopList) {
            	if(shop.sellerUin==null){
                	shop.selected=false;
                	for(PPCartCmdy cmdy:shop.cmdyList){
                		cmdy.selected=false;
                	}
                	continue;
                }
            	else {
                    shop.selected = selected;
                    for (PPCartCmdy cmdy : shop.cmdyList) {
                        cmdy.selected = selected;
                    }				
				}
            }
            notifyDataSetChanged();
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
        }
    }

    /**
     * The URL is stored as the view's tag before loading so imageLoaded can tell whether the view
     * still wants this image. A drawable handed back right away is shown now; otherwise the view
     * keeps its current image until the callback delivers one.
     */
    private void asyncLoadImage(ImageView imgView, String url) {
        if (imgView != null && url != null) {
            imgView.setTag(url);
            Drawable drawable = mImageLoader.loadDrawable(url, imgView, this);
            if (drawable != null) {
                imgView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * A recycled view may have been retagged with another URL by the time a load finishes, so
     * results whose URL no longer matches the tag are dropped.
     */
    @Override
    public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
        if (imageView != null && imageDrawable != null) {
            final Object tag = imageView.getTag();
            if (tag != null && tag.equals(imageUrl)) {
                imageView.setImageDrawable(imageDrawable);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return (mShopList == null) ? 0 : mShopList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes the list is set and the position is valid; a null commodity list counts as no
        // children.
        PPCartShop group = mShopList.get(groupPosition);
        return (group.cmdyList == null) ? 0 : group.cmdyList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mShopList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing when the child index is past the end of the shop's
        // list.
        PPCartShop shop = mShopList.get(groupPosition);
        return (shop != null && shop.cmdyList != null && shop.cmdyList.size() > childPosition) ? shop.cmdyList
                .get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // For example group 2, child 5 gives id 205; ids stay distinct only while each shop has
        // fewer than 100 children, since group 1 child 100 and group 2 child 0 would both give
        // 200.
        return groupPosition*100+childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pp_cart_shop_layout, null);
            TextView nameView = (TextView) convertView.findViewById(R.id.shop_name);
            ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox_shop);
            
            ShopHolder holder = new ShopHolder();
            holder.nameView = nameView;
            holder.defaultNameColor = nameView.getTextColors();
            holder.checkbox = checkbox;
            
            convertView.setTag(holder);
        }
        
        ShopHolder holder = (ShopHolder) convertView.getTag();
        // shopPo has to be set before prepareShopHolder, which reads the checkbox state from it.
        holder.shopPo = (PPCartShop) getGroup(groupPosition);
        
        holder = prepareShopHolder(context,holder);
        
        PPCartShop shop = (PPCartShop) getGroup(groupPosition);

        // Unavailable shop: the heading is a fixed notice instead of the shop name, drawn red when
        // the shop or any of its commodities is selected and in the light label color otherwise.
        if(shop.sellerUin==null){
        	holder.nameView.setText("以下商品暂时无法购买");
        	boolean select=false;
    		for (PPCartCmdy cmdy:holder.shopPo.cmdyList){
    			if(cmdy.selected){
    				select=true;
    				break;
    			}
    		}
    		if(holder.shopPo.selected){
    			select=true;
    		}
    			if(select){
        			holder.nameView.setTextColor(App.getApp().getApplicationContext().getResources().getColor(R.color.red));
            	}
            	else {
            		holder.nameView.setTextColor(App.getApp().getApplicationContext().getResources().getColor(R.color.label_light));
				}
        	return convertView;
        }
        // Reset the color because this row may have been recycled from an unavailable heading
        // painted red or grey.
        holder.nameView.setTextColor(holder.defaultNameColor);
        holder.nameView.setText(shop.shopName);
        return convertView;
    }

    /**
     * Binds the group checkbox; storing the holder as its tag is what lets onClick reach checkShop
     * for this shop.
     */
    private ShopHolder prepareShopHolder(Context context,ShopHolder holder) {
        PPCartShop shop = holder.shopPo;
        holder.checkbox.setVisibility(View.VISIBLE);
        check(holder.checkbox, shop.selected, true);
        holder.checkbox.setOnClickListener(this);
        holder.checkbox.setTag(holder);
        
        return holder;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pp_cart_cmdy_layout, null);
            
            CmdyHolder holder = new CmdyHolder();
            holder.layout = convertView;
            holder.imgView = (ImageView) convertView.findViewById(R.id.cmdy_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.cmdy_name);
            holder.attrView = (TextView) convertView.findViewById(R.id.cmdy_desc);
            holder.numLabelView = (TextView) convertView.findViewById(R.id.cmdy_num_label);
            holder.numView = (TextView) convertView.findViewById(R.id.cmdy_num);
            holder.priceLabelView = (TextView) convertView.findViewById(R.id.cmdy_price_label);
            holder.priceView = (TextView) convertView.findViewById(R.id.cmdy_price);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox_cmdy);
            
            convertView.setTag(holder);
        }
        
        CmdyHolder holder = (CmdyHolder) convertView.getTag();
        // cmdyPo must be set before prepareCmdyHolder, which reads cmdyPo.shop to choose the
        // normal or unavailable styling.
        holder.cmdyPo = (PPCartCmdy) getChild(groupPosition,childPosition);
        
        holder = prepareCmdyHolder(context,holder);
        
        PPCartCmdy cmdy = (PPCartCmdy) getChild(groupPosition,childPosition);
        asyncLoadImage(holder.imgView, cmdy.imgUrl80x80);
        holder.nameView.setText(cmdy.itemTitle);
        // Cash-on-delivery commodities show an icon to the right of the attribute text; others
        // clear it so a recycled row doesn't keep it.
        if (cmdy.supportCod) {
            holder.attrView
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cart_cod_icon, 0);
        } else {
            holder.attrView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.attrView.setText(cmdy.itemAttr);
        // With no attribute text only the icon can show, so the 5dp gap between text and icon is
        // dropped.
        if (StringUtils.isBlank(cmdy.itemAttr)) {
            holder.attrView.setCompoundDrawablePadding(0);
        } else {
            holder.attrView.setCompoundDrawablePadding(Util.dip2px(context, 5));
        }
        holder.numView.setText("" + cmdy.newBuyNum);

        // Label and formatted price both come from Util helpers, the label from priceType and
        // priceTypeDesc, the amount from the integer price.
        String priceLabel = Util.getPriceLabel(cmdy.priceType, cmdy.priceTypeDesc);
        holder.priceLabelView.setText(priceLabel);
        String priceStr = Util.getCurrency(cmdy.price);
        holder.priceView.setText(priceStr);
        
        return convertView;
    }

    /**
     * Each property set in one branch is also set in the other, because a holder can be reused for
     * available and unavailable rows alike. Only available rows make the quantity view clickable;
     * unavailable ones clear its listener and tag so onClick returns early.
     */
    private CmdyHolder prepareCmdyHolder(Context context,CmdyHolder holder) {
        Resources res = context.getResources();
    	if (holder.cmdyPo.shop.sellerUin != null) { // 正常商品

            ColorStateList priceSelector = res.getColorStateList(R.color.red_selector);
            ColorStateList labelSelector = res.getColorStateList(R.color.label_selector);
            holder.numView.setTextColor(res.getColorStateList(R.color.label));
            holder.layout.setBackgroundResource(R.drawable.cart_cmdy_background);
            holder.imgView.setAlpha(255);
            holder.nameView.setTextColor(labelSelector);
            holder.numView.setBackgroundResource(R.drawable.small_input_bg);
            holder.numLabelView.setTextColor(labelSelector);
            holder.priceLabelView.setTextColor(labelSelector);
            holder.priceView.setTextColor(priceSelector);
            
            holder.numView.setOnClickListener(this);
            holder.numView.setTag(holder);
        } else { // 无效商品
            ColorStateList invalidLabelColor = res
                    .getColorStateList(R.color.label_light_light_selector);
            holder.layout.setBackgroundResource(R.drawable.cart_invalid_cmdy_background);
            // 150 out of 255 leaves the thumbnail roughly 60 percent opaque.
            holder.imgView.setAlpha(150);
            holder.nameView.setTextColor(invalidLabelColor);
            holder.numLabelView.setTextColor(invalidLabelColor);
            holder.numView.setTextColor(invalidLabelColor);
            holder.numView
                    .setBackgroundResource(0);
            holder.priceLabelView.setTextColor(invalidLabelColor);
            holder.priceView.setTextColor(invalidLabelColor);

            holder.numView.setOnClickListener(null);
            holder.numView.setTag(null);
        }
        

        // The checkbox stays active in both branches, so unavailable commodities can still be
        // toggled.
        holder.checkbox.setVisibility(View.VISIBLE);
        check(holder.checkbox, holder.cmdyPo.selected, false);
        holder.checkbox.setOnClickListener(this);
        holder.checkbox.setTag(holder);

        // Set after both branches since setBackgroundResource may replace the padding with the new
        // background's own.
        holder.numView.setPadding(Util.dip2px(context, 2), 0, Util.dip2px(context, 2), 0);

        return holder;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void destroy() {
        mImageLoader.destroy();
    }

    @Override
    public void onClick(View v) {
        // A null tag marks a view that has nothing to act on, such as the quantity view of an
        // unavailable row.
        Object tag = v.getTag();
        if(tag==null){
        	return;
        }
        switch (v.getId()) {
        case R.id.checkbox_shop:{
        	ShopHolder shopHolder=(ShopHolder)tag;
        	checkShop(shopHolder);
        	break;
        }
        case R.id.checkbox_cmdy:{
        	CmdyHolder holder=(CmdyHolder)tag;
        	// Logs the commodity and its selection state as it was before the toggle.
        	Log.d("PPCartActivity", "check cmdy "+holder.cmdyPo + " "+holder.cmdyPo.selected);
        	checkCmdy(holder);
            break;
        }
        // Quantity edits aren't done here; the callback gets the commodity and is expected to
        // drive the change.
        case R.id.cmdy_num:{
            if(mCallback!=null){
            	CmdyHolder holder=(CmdyHolder)tag;
            	mCallback.onStartModifyCmdyNum(holder.cmdyPo);
            }
        	break;
        }
        }
    }

    /**
     * Toggles the shop and sets every commodity in it to the same state, then recomputes the
     * all-selected flag over shops with a seller. For example, with shops A selected and B not,
     * tapping B selects B and all its items, and the flag becomes true.
     */
    public void checkShop(ShopHolder holder) {
        PPCartShop shop = holder.shopPo;
        
        final boolean newState = !shop.selected;
        shop.selected = newState;
        for (PPCartCmdy cmdy : shop.cmdyList) {
            cmdy.selected = newState;
        }
        
        boolean curAllSelection = true;
        for (PPCartShop s : mShopList) {
            if(s.sellerUin==null){
            	continue;
            }
            if (!s.selected) {
                curAllSelection = false;
                break;
            }
        }
        
        mAllSelected = curAllSelection;
        
        notifyDataSetChanged();
        
        if (mCallback != null) {
            mCallback.onSelectionChanged();
        }
    }

    /**
     * Toggles one commodity, then marks its shop selected only if every commodity there is
     * selected: with three items of which two are selected, tapping the third selects the shop. It
     * reaches the shop through the cmdy.shop back-reference, so that reference must point at the
     * shop listing this commodity.
     */
    public void checkCmdy(CmdyHolder holder) {
    	if(holder==null||holder.cmdyPo==null){
    		return;
    	}
        PPCartCmdy cmdy = holder.cmdyPo;
        final boolean newState = !cmdy.selected;
        cmdy.selected = newState;
        
        PPCartShop parentShop = cmdy.shop;
        
        boolean curShopSelected = true;
        for (PPCartCmdy c : parentShop.cmdyList) {
            if (!c.selected) {
                curShopSelected = false;
                break;
            }
        }
        parentShop.selected = curShopSelected;
        
        boolean curAllSelection = true;
        for (PPCartShop s : mShopList) {
            if(s.sellerUin==null){
            	continue;
            }
            if (!s.selected) {
                curAllSelection = false;
                break;
            }
        }
        
        mAllSelected = curAllSelection;
        
        notifyDataSetChanged();
        
        if (mCallback != null) {
            mCallback.onSelectionChanged();
        }
    }

    /**
     * isShop picks the group or child drawable pair; a null checkbox is left alone.
     */
    private void check(ImageView checkbox, boolean checked, boolean isShop) {
        if (checkbox != null && isShop) {
            if (checked) {
                checkbox.setImageResource(R.drawable.cart_group_checkbox_on);
            } else {
                checkbox.setImageResource(R.drawable.cart_group_checkbox_off);
            }
        } else if (checkbox != null && !isShop) {
            if (checked) {
                checkbox.setImageResource(R.drawable.cart_child_checkbox_on);
            } else {
                checkbox.setImageResource(R.drawable.cart_child_checkbox_off);
            }
        }
    }
}

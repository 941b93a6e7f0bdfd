/*
 * Drives a two-group expandable filter list for the advanced search screen. Group 0 always has
 * four fixed rows: free shipping, cash on delivery, price range and location. These rows are drawn
 * from the public fields freeMail, isCod, minPriceInput/maxPriceInput and location. Group 1
 * appears only when there are properties and lists selChoice first, then unSelChoice. saveProperty
 * moves a PropertySelector between the two lists by name when its chosen index changes, and the
 * row views read them back through getChild. The two price EditTexts write into minPriceInput and
 * maxPriceInput through InputWatcher instances that are detached and reattached each time a row is
 * bound.
 */
package com.qq.buy.pp.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 作用于高级搜索的AdapterView.<br>
 * <br>
 * 在原生属性数据的基础上维护了一份本地属性数据，便于用户做属性筛选.
 * <p>
 * 价格区间的缓存特殊处理
 */
public class PPPropertyListAdapter extends BaseExpandableListAdapter {

    /**
     * Properties that have a chosen value, kept sorted by PropertySelector's own ordering; they
     * fill the start of group 1.
     */
    protected LinkedList<PropertySelector> selChoice = new LinkedList<PropertySelector>();

    /**
     * Properties still at index 0 (no choice); they follow selChoice in group 1 and are re-sorted
     * whenever they are rebuilt or one is moved in from selChoice.
     */
    protected LinkedList<PropertySelector> unSelChoice = new LinkedList<PropertySelector>();


    /**
     * Used to inflate row layouts and to look up the text color lists in showBottomItemView.
     */
    protected Context mContext;

    // 价格区间
    public int minPriceInput = -1;
    /**
     * Both bounds use -1 for an empty field: InputWatcher stores -1 for blank text, and
     * showTopItemView shows an empty box for any value below 0.
     */
    public int maxPriceInput = -1;
    /**
     * One watcher per bound, created once and shared by every recycled price row, so each must be
     * removed before it is added again.
     */
    protected InputWatcher mMinPriceWatcher;
    protected InputWatcher mMaxPriceWatcher;

    // 是否免邮
    public boolean freeMail ;

    // 货到付款
    public boolean isCod;

    // 所在地
    public String location;

    /**
     * 创建一个高级搜索属性条件过滤列表，传入的参数顺序就是Adapter中维护的属性排序.
     * 
     * @param ctx 上下文
     * @param selected 已选属性值
     * @param unSelected 未选属性值
     */
    public PPPropertyListAdapter(Context ctx, List<PropertySelector> selected, List<PPSearchResult.Property> unSelected) {
        this.mContext = ctx;
        // A null list leaves selChoice empty; otherwise the given selector objects are added to
        // the adapter's own list (the same references, not copies) and sorted.
        if (selected != null) {
            for (PropertySelector prop : selected) {
                selChoice.add(prop);
            }
            Collections.sort(selChoice);
        }

        if (unSelected != null) {
            // Each raw Property is wrapped in a new PropertySelector, so unselected entries are
            // objects owned by this adapter.
            for (PPSearchResult.Property prop : unSelected) {
                PropertySelector p = new PropertySelector(prop);
                unSelChoice.add(p);
            }
            Collections.sort(unSelChoice);
        }
        
        // Each watcher keeps the view id it serves so onTextChanged knows which bound to update.
        mMinPriceWatcher = new InputWatcher(R.id.search_filter_price_min);
        mMaxPriceWatcher = new InputWatcher(R.id.search_filter_price_max);
    }

    /**
     * 通过传入的未选属性列表来生成未选列表
     */
    protected void updateUnselectedProperties(List<PPSearchResult.Property> properties) {
        // Clearing first means a null argument leaves group 1 with only selChoice; selChoice
        // itself is not touched.
        unSelChoice.clear();
        if (properties != null) {
            for (PPSearchResult.Property prop : properties) {
                PropertySelector p = new PropertySelector(prop);
                unSelChoice.add(p);
            }
            Collections.sort(unSelChoice);
        }
    }

    /**
     * 保存用户选择的过滤属性值.<br>
     * <br>
     * 如果用户取消了已选的过滤属性，则从已选列表中删除，并加入未选列表中
     * 
     * @param outter 需要保存的属性过滤器
     */
    protected void saveProperty(PropertySelector outter) {
        // Nothing to do for null or when the current index equals the last saved index, meaning
        // the choice did not change.
        if (outter == null)
            return;
        if (outter.getCurIndex() == outter.getLastIndex()) {
            return;
        }
        if (outter.getLastIndex() == 0) { // 如果原本是未选的，那么把它加入到已选中
            // Matching is by name only; the matching entry takes the new index, is saved, and
            // moves to selChoice, which is re-sorted. Removing inside the for-each works only
            // because the loop breaks right after.
            for (PropertySelector prop : unSelChoice) {
                if (prop.name.equals(outter.name)) {
                    prop.setValue(outter.getCurIndex());
                    prop.save();
                    unSelChoice.remove(prop);
                    selChoice.add(prop);
                    Collections.sort(selChoice);
                    break;
                }
            }
        } else {
            // Example: selChoice is [A, B, C] and B is saved. C is dropped from selChoice and not
            // added to unSelChoice. B then moves to unSelChoice if its new index is 0, leaving
            // [A], or keeps its place with the new value.
            for (PropertySelector prop : selChoice) {
                if (prop.name.equals(outter.name)) {
                    int index = selChoice.indexOf(prop);
                    int lastIndex = selChoice.size() - 1;
                    // 将选择序号大于当前index的都删除
                    while (lastIndex > index) {
                        selChoice.remove(lastIndex);
                        lastIndex--;
                    }
                    // 如果当前是取消了（即设为未选），则从已选区移到未选区
                    if (outter.getCurIndex() == 0) {
                        selChoice.remove(prop);
                        unSelChoice.add(prop);
                    } else {
                        prop.setValue(outter.getCurIndex());
                        prop.save();
                    }
                    // unSelChoice is re-sorted on both paths so that a B moved in takes its sorted
                    // place among the unselected entries.
                    Collections.sort(unSelChoice);
                    break;
                }
            }
        }
    }

    /**
     * Looks only in unSelChoice, matching by name, and calls restore on the first match; an entry
     * in selChoice is left as is. outter must not be null because its name is read.
     */
    protected void restoreProperty(PropertySelector outter) {
        for (PropertySelector prop : unSelChoice) {
            if (prop.name.equals(outter.name)) {
                prop.restore();
                return;
            }
        }
    }

    /**
     * 这里第一组是虚拟的属性, 包含:免运费/货到付款/所在地/价格选择;
     * <p>
     * 第二组开始是从Adapater的构造函数中传入的属性排列
     */
    public long getChildId(int groupPosition, int childPosition) {

        // Example: group 1, child 3 gives 13 and group 0, child 2 gives 2; hasStableIds returns
        // true, so the list treats these numbers as row identities.
        return (groupPosition * 10 + childPosition);
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
        // Every child row uses the same inflated layout, so a recycled convertView may come from
        // any row and each branch below resets the visibility of price box, arrow and description.
        if (convertView == null) {
            convertView = getDefaultItemView(false);
        }
        Object tag = convertView.getTag();
        if (tag != null) {
            ViewHolder vh = (ViewHolder) tag;
        	// Only group 0 child 2 shows the price inputs; showTopItemView then changes the arrow
        	// from INVISIBLE to GONE.
        	if(groupPosition==0 && childPosition==2){
        		// 价格区间
        		vh.priceLayout.setVisibility(View.VISIBLE);
        		vh.arrow.setVisibility(View.INVISIBLE);
	        	vh.describe.setVisibility(View.INVISIBLE);
	        	showTopItemView(vh, 2);
        	}else{
        		vh.priceLayout.setVisibility(View.GONE);
        		vh.arrow.setVisibility(View.VISIBLE);
	            vh.describe.setVisibility(View.VISIBLE);
	            // Other rows hide the price box; for group 0 children 0 and 1, showTopItemView
	            // hides the description again after it is made visible here.
	            if(groupPosition==0){
	            	showTopItemView(vh, childPosition);
	            }else{
	            	showBottomItemView(vh, childPosition);
	            }
        	}
        }
        return convertView;
    }

	private void showTopItemView(ViewHolder mHolder, int childPosition) {
		// Detaching both watchers before any setText keeps binding from writing the displayed
		// value back into the price fields, and keeps each watcher attached at most once per
		// EditText.
		if(mHolder.minPriceView!=null){
			// 取消监听
			mHolder.minPriceView.removeTextChangedListener(mMinPriceWatcher);
		}
		if(mHolder.maxPriceView!=null){
			// 取消监听
			mHolder.maxPriceView.removeTextChangedListener(mMaxPriceWatcher);
		}
        if(childPosition==0){
        	// 免运费
        	mHolder.label.setText("免运费");
        	mHolder.describe.setVisibility(View.INVISIBLE);
    		mHolder.arrow.setVisibility(View.VISIBLE);
    		if(freeMail){
    			mHolder.arrow.setImageResource(R.drawable.checkbox_on);
    		}else{
    			mHolder.arrow.setImageResource(R.drawable.checkbox_off);
    		}
        }else if(childPosition==1){
        	// 货到付款
        	mHolder.label.setText("货到付款");
        	mHolder.describe.setVisibility(View.INVISIBLE);
    		mHolder.arrow.setVisibility(View.VISIBLE);
            if(isCod){
            	mHolder.arrow.setImageResource(R.drawable.checkbox_on);
            }else{
            	mHolder.arrow.setImageResource(R.drawable.checkbox_off);
            }
        }else if(childPosition==2){
        	// 价格区间
        	mHolder.label.setText("价格区间");
        	mHolder.describe.setVisibility(View.INVISIBLE);
    		mHolder.arrow.setVisibility(View.GONE);
    		// Example: minPriceInput 100 shows "100"; the default -1 shows an empty box.
    		if (minPriceInput > -1) {
    			mHolder.minPriceView.setText(minPriceInput + "");
    		} else {
    			mHolder.minPriceView.setText("");
    		}
    		if (maxPriceInput > -1) {
    			mHolder.maxPriceView.setText(maxPriceInput + "");
    		} else {
    			mHolder.maxPriceView.setText("");
    		}
    		// Watchers are reattached only after the text is set, so only the user's typing
    		// updates minPriceInput and maxPriceInput.
    		mHolder.minPriceView.addTextChangedListener(mMinPriceWatcher);
    		mHolder.maxPriceView.addTextChangedListener(mMaxPriceWatcher);
        }else if(childPosition==3){
        	// 所在地
        	mHolder.label.setText("所在地");
        	mHolder.describe.setVisibility(View.VISIBLE);
    		mHolder.arrow.setVisibility(View.VISIBLE);
    		mHolder.arrow.setImageResource(R.drawable.item_arrow_selector);
    		// A blank location is shown with the "any region" text instead.
    		if (StringUtils.isBlank(location)) {
    			mHolder.describe.setText("不限地区");
    		} else {
    			mHolder.describe.setText(location);
    		}
        }
	}

	private void showBottomItemView(ViewHolder mHolder, int childPosition) {
		if(mHolder.minPriceView!=null){
			// 取消监听
			mHolder.minPriceView.removeTextChangedListener(mMinPriceWatcher);
		}
		if(mHolder.maxPriceView!=null){
			// 取消监听
			mHolder.maxPriceView.removeTextChangedListener(mMaxPriceWatcher);
		}
        // Real properties live only in group 1, so the row is looked up there; a null result
        // leaves the row's views unchanged.
        Object child = getChild(1, childPosition);
        if (child != null && child instanceof PropertySelector) {
            PropertySelector prop = (PropertySelector) child;
            mHolder.label.setText(prop.name);
            mHolder.arrow.setImageResource(R.drawable.item_arrow_selector);
            String propValue = prop.getValue();
            Resources res = mContext.getResources();
            // Index 0 marks an unselected property and gets the light color; any chosen value is
            // drawn with the dark red selector.
            if(prop.getCurIndex() == 0){
            	ColorStateList mColorStateList = res.getColorStateList(R.color.label_light_light_selector);
            	mHolder.describe.setTextColor(mColorStateList);
            }else{
            	ColorStateList mColorStateList = res.getColorStateList(R.color.dark_red_selector);
            	mHolder.describe.setTextColor(mColorStateList);
            }
            mHolder.describe.setText(propValue);
        }
	}

    /**
     * getChild可能会返回null
     */
    public Object getChild(int groupPosition, int childPosition) {
    	Object result = null;
    	// Group 1 positions walk selChoice first and then unSelChoice. With 2 selected and 3
    	// unselected, childPosition 3 maps to unSelChoice.get(1), and childPosition 5 or more
    	// returns null.
    	if(groupPosition==1){
    		result = null;
    		int topHalf = selChoice.size();
    		if (childPosition < topHalf) {
    			result = selChoice.get(childPosition);
    		} else {
    			int index = childPosition - topHalf;
    			int botHalf = unSelChoice.size();
    			if (index < botHalf) {
    				result = unSelChoice.get(index);
    			}
    		}
    	}else{
    		// Group 0 has no backing objects, so its children are represented by the same boxed
    		// number getChildId returns.
    		result = groupPosition * 10 + childPosition;
    	}        

        return result;
    }
    
	/**
	 * Turns typed price text into an int and stores it in the outer adapter's minPriceInput or
	 * maxPriceInput, chosen by the view id given at construction.
	 */
	class InputWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String priceInputStr = s.toString();
            int priceInput = -1;
            // Blank text stores -1, meaning no bound; any other text is converted with
            // Util.getNum.
            if (!StringUtils.isBlank(priceInputStr)) {
                priceInput = Util.getNum(priceInputStr);
            }
            if (viewId == R.id.search_filter_price_min) {
                minPriceInput = priceInput;
            }
            else if (viewId == R.id.search_filter_price_max) {
                maxPriceInput = priceInput;
            }
        }

        private int viewId;

        public InputWatcher(int id) {
            viewId = id;
        }

    }

    public int getChildrenCount(int groupIndex) {
        if (groupIndex == 0) { // 虚拟属性
            return 4; // 价格区间/免运费/货到付款/所在地
        }
        else if (groupIndex == 1) {// 非虚拟属性
            // Every property, chosen or not, in the order getChild walks them.
            return selChoice.size() + unSelChoice.size();
        }
        return 0;
    }

    public Object getGroup(int groupIndex) {
        return groupIndex;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getDefaultItemView(true);
        }
        Object tag = convertView.getTag();
        if(tag!=null){
        	ViewHolder vh = (ViewHolder) tag;
        	if (groupPosition == 0) {
        		vh.label.setText(R.string.property_filter_1);
        	} else {
        		vh.label.setText(R.string.property_filter_2);
        	}
        	if (isExpanded) {
        		vh.arrow.setImageResource(R.drawable.pp_shop_category_parent_expand);
        	} else {
        		vh.arrow.setImageResource(R.drawable.pp_shop_category_parent_collapse);
        	}
        }
        return convertView;
    }

    public int getGroupCount() {
        int groupNum = 1; // 虚拟属性是固定的!!!
        int propNum = selChoice.size() + unSelChoice.size();
        // 只有当属性数目大于零的情况下，才显示后面的组
        if (propNum > 0) {
            groupNum += 1;
        }
        return groupNum;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        // The ids come from the group*10+child scheme in getChildId.
        return true;
    }

    public long getGroupId(int groupIndex) {
        return groupIndex;
    }

    /**
     * Builds a row and attaches a ViewHolder as its tag; getChildView and getGroupView bind a view
     * only when this tag is present.
     */
    private View getDefaultItemView(boolean isGroup) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View resultView;
        if (isGroup) {
            resultView = inflater.inflate(R.layout.search_prop_filter_group_layout, null);
        }
        else {
            resultView = inflater.inflate(R.layout.search_prop_filter_top_item, null);
        }
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        resultView.setLayoutParams(lp);

        ViewHolder mHolder = new ViewHolder();
        TextView label, describe;
        ImageView arrow;
        // Price views are looked up in the child layout and stay null in the holder when absent;
        // the null checks in the show methods rely on this.
        if (!isGroup) {
            label = (TextView) resultView.findViewById(R.id.label);
            label.setPadding(20, 0, 0, 0);
            arrow = (ImageView) resultView.findViewById(R.id.arrow_right);
            describe = (TextView) resultView.findViewById(R.id.description);
            View priceLayout = resultView.findViewById(R.id.search_filter_price_layout);
            if (priceLayout != null) {
            	mHolder.priceLayout = priceLayout;
            }
            View minPriceView = resultView.findViewById(R.id.search_filter_price_min);
            if(minPriceView!=null){
            	mHolder.minPriceView = (EditText)minPriceView;
            }
            View maxPriceView = resultView.findViewById(R.id.search_filter_price_max);
            if(maxPriceView!=null){
            	mHolder.maxPriceView = (EditText)maxPriceView;
            }
        }
        else {
            label = (TextView) resultView.findViewById(R.id.label);
            arrow = (ImageView) resultView.findViewById(R.id.arrow_right);
            label.setPadding(0, 0, 0, 0);

            // Group rows have no description view.
            describe = null;
        }

        mHolder.label = label;
        mHolder.arrow = arrow;
        mHolder.describe = describe;
        resultView.setTag(mHolder);
        return resultView;
    }

    /**
     * Caches a row's subviews so binding avoids repeated findViewById calls; views not found in
     * the layout stay null.
     */
    static class ViewHolder {
        TextView label;
        ImageView arrow;
        TextView describe;
        View priceLayout;
        EditText minPriceView;
        EditText maxPriceView;
    }

}

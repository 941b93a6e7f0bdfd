/*
 * Binds a list of CartListItem rows to the cart_list_item layout for an Android list, reusing each
 * row's CartViewHolder through the view tag. On each getView the adapter reads the edit flag from
 * ICartCallBack and stores the item's type, commodity type and stock count in the holder. It then
 * calls setViewHolder to set colours, background and visibility, and setCartListItem to fill in
 * the text, in that order because the second reads visibility the first left. Images come from
 * AsyncImageLoader, with imageLoaded as its later callback. In edit mode each valid or invalid row
 * gets a CartButtonListener that sends quantity changes and deletions back through ICartCallBack.
 */
package com.qq.buy.cart;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.util.List;

public class CartAdapter extends BaseAdapter implements IImageLoadedCallBack {
	private Context context;

	/**
	 * Backing list read directly by getCount and getItem, so position is the list index and
	 * getItemId just returns it.
	 */
	private List<CartListItem> datas;

	private LayoutInflater inflater;

	/**
	 * Supplies the edit flag on every getView and receives quantity and delete requests from the
	 * row listeners.
	 */
	private ICartCallBack cartCallBack;

	private AsyncImageLoader asyncImageLoader;

	private BitmapDrawable defaultDrawable;

	/**
	 * Refreshed from cartCallBack at the start of each getView, so switching edit mode takes
	 * effect once the list redraws its rows.
	 */
	private boolean isEdit = false;

	public CartAdapter(final Context context, final ICartCallBack cartCallBack,
			List<CartListItem> datas, AsyncImageLoader asyncImageLoader,
			boolean isCart, BitmapDrawable defaultDrawable) {
		this.context = context;
		this.cartCallBack = cartCallBack;
		this.datas = datas;
		this.inflater = LayoutInflater.from(this.context);
		this.asyncImageLoader = asyncImageLoader;
		this.defaultDrawable = defaultDrawable;
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views plus the item fields the click listener needs (type, cmdType,
	 * cmdTotalNum), so a recycled row can be rebound without repeating the findViewById lookups.
	 */
	static public class CartViewHolder {
		private TextView cmdTitle;
		private TextView cmdStockAttr;
		private TextView cmdPriceTv;
		public TextView cmdNumTv;
		private TextView cmdPrice;
		private ImageView cmdImage;
		public Button cmdNumMinuBtn;
		public Button cmdNumAddBtn;
		public Button cmdDel;
		public TextView cmdNum;
		public EditText cmdEdit;
		public TextView cmdInvalidTv;
		public TextView cmdTypeView;

		public TextView creditIncomeLabel;
		public TextView creditIncome;
		public TextView pkgDiscountLabelView;
		public TextView pkgDiscountView;

		public int type;
		public int cmdType;
		public int cmdTotalNum;
		public View cartItemView;
		public View itemCmdyLayout;
		public TextView inValidTipsLayout;
		public View editLayout;
		protected Resources mRes;

		public CartViewHolder(Context context) {
			mRes = context.getResources();
		}

		/**
		 * Uses the selector colour lists when the row is clickable and the plain label and price
		 * colours otherwise; setViewHolder passes the inverse of the edit flag.
		 */
		private void updateTextColor(boolean clickable) {
			ColorStateList textColor;
			ColorStateList priceColor;
			if (clickable) {
				priceColor = mRes.getColorStateList(R.color.red_selector);
				textColor = mRes.getColorStateList(R.color.label_selector);
			} else {
				priceColor = mRes.getColorStateList(R.color.price_color);
				textColor = mRes.getColorStateList(R.color.label);
			}

			cmdTitle.setTextColor(textColor);
			cmdStockAttr.setTextColor(textColor);
			cmdPriceTv.setTextColor(textColor);
			cmdNumTv.setTextColor(textColor);
			cmdNum.setTextColor(textColor);
			pkgDiscountLabelView.setTextColor(textColor);
			creditIncomeLabel.setTextColor(textColor);
			cmdNumMinuBtn.setTextColor(textColor);
			cmdNumAddBtn.setTextColor(textColor);
			cmdEdit.setTextColor(textColor);
			creditIncome.setTextColor(textColor);

			cmdPrice.setTextColor(priceColor);
			cmdTypeView.setTextColor(priceColor);
			pkgDiscountView.setTextColor(priceColor);
			cmdInvalidTv.setTextColor(priceColor);

		}

		/**
		 * Both VIEW_CART_LIST_TYPE and ISVALID are 1, so the first background is used only for
		 * valid, non-gift items; in edit mode it is a flat colour, otherwise a drawable.
		 */
		private void updateBackgroud(boolean isEdit, int type, int cmdType) {
			int backgroundRes;
			if (isEdit) {
				if (type == Constants.VIEW_CART_LIST_TYPE
						&& cmdType != Constants.CMDY_TYPE_GIFT) {
					backgroundRes = R.color.white;
				} else {
					backgroundRes = R.color.act_bg;
				}
				cartItemView.setBackgroundColor(mRes.getColor(backgroundRes));
			} else {
				int backgourdRes;
				if (type == Constants.VIEW_CART_LIST_TYPE
						&& cmdType != Constants.CMDY_TYPE_GIFT) {
					backgourdRes = R.drawable.cart_cmdy_background;
				} else {
					backgourdRes = R.drawable.cart_invalid_cmdy_background;
				}
				cartItemView.setBackgroundResource(backgourdRes);
			}
		}

		/**
		 * Decides what a row shows. A tips row shows only the tips text. In edit mode a gift shows
		 * its count without editor or delete, an invalid item shows its count and delete, and a
		 * valid item shows the quantity editor and delete. Credit, discount and the invalid label
		 * are hidden in edit mode. Outside edit mode all of these show, except that the invalid
		 * label is hidden for valid items. INVISIBLE keeps the view's space and GONE removes it.
		 */
		protected void setViewHolder(boolean isEdit, int type, int cmdType) {
			updateTextColor(!isEdit);
			updateBackgroud(isEdit, type, cmdType);

			if (type == Constants.ISTIPS) {
				inValidTipsLayout.setVisibility(View.VISIBLE);
				itemCmdyLayout.setVisibility(View.GONE);
			} else {
				inValidTipsLayout.setVisibility(View.GONE);
				itemCmdyLayout.setVisibility(View.VISIBLE);
				if (isEdit) {
					if (cmdType == Constants.CMDY_TYPE_GIFT) {
						cmdNum.setVisibility(View.VISIBLE);
						editLayout.setVisibility(View.INVISIBLE);
						cmdDel.setVisibility(View.INVISIBLE);

					} else {
						if (type == Constants.ISINVALID) {
							cmdNum.setVisibility(View.VISIBLE);
							editLayout.setVisibility(View.INVISIBLE);
						} else {
							cmdNum.setVisibility(View.INVISIBLE);
							editLayout.setVisibility(View.VISIBLE);
						}

						cmdDel.setVisibility(View.VISIBLE);
					}

					creditIncomeLabel.setVisibility(View.INVISIBLE);
					creditIncome.setVisibility(View.INVISIBLE);

					pkgDiscountLabelView.setVisibility(View.INVISIBLE);
					pkgDiscountView.setVisibility(View.INVISIBLE);
					cmdInvalidTv.setVisibility(View.INVISIBLE);
				} else {
					cmdNum.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.INVISIBLE);
					cmdDel.setVisibility(View.INVISIBLE);
					pkgDiscountLabelView.setVisibility(View.VISIBLE);
					pkgDiscountView.setVisibility(View.VISIBLE);

					creditIncomeLabel.setVisibility(View.VISIBLE);
					creditIncome.setVisibility(View.VISIBLE);

					if (type == Constants.ISVALID) {
						cmdInvalidTv.setVisibility(View.INVISIBLE);
					} else {
						cmdInvalidTv.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		/**
		 * A gift always gets the gift label; a collocation main item gets its label only when its
		 * discount is positive. Anything else is given empty text.
		 */
		private void setCmdyType(CartListItem tempItem) {
			int cmdType = tempItem.getCommodityType();

			int strRes = -1;
			switch (cmdType) {
			case Constants.CMDY_TYPE_GIFT:
				strRes = R.string.cmdy_type_gift;
				break;
			case Constants.CMDY_TYPE_COLLOCATIONS:
				if (tempItem.getPkgAndGiftDiscount() > 0) {
					strRes = R.string.cmdy_type_collocations;
				}

				break;
			}

			// Resource ids are positive, so the starting value of -1 marks that no label was
			// chosen.
			if (strRes > 0) {
				cmdTypeView.setText(strRes);
			} else {
				cmdTypeView.setText("");
			}

		}

		/**
		 * Reads the quantity from the edit box and enables each button only if one more step is
		 * allowed. Minus is disabled at exactly 1, and plus is disabled once the count reaches
		 * cmdTotalNum. For example, with stock 5 and "5" typed, plus is disabled and minus stays
		 * enabled.
		 */
		public void changeBtn() {
			int cartNum = Util.getInt(cmdEdit.getText().toString(), 0);
			if (cartNum == 1) {
				cmdNumMinuBtn.setClickable(false);
				cmdNumMinuBtn
						.setBackgroundResource(R.drawable.minus_btn_pressed);

			} else {
				cmdNumMinuBtn.setClickable(true);
				cmdNumMinuBtn.setBackgroundResource(R.drawable.minus_btn);
			}

			// cmdTotalNum is the item's stock count, set in getView before binding.
			if (cartNum >= cmdTotalNum) {
				cmdNumAddBtn.setClickable(false);
				cmdNumAddBtn.setBackgroundResource(R.drawable.plus_btn_pressed);
			} else {
				cmdNumAddBtn.setClickable(true);
				cmdNumAddBtn.setBackgroundResource(R.drawable.plus_btn);
			}
		}

		/**
		 * Relies on type and cmdType having been set by getView. Plus and minus get the listener
		 * only for valid items, and delete gets it for any non-gift item.
		 */
		protected void setEditListener(View.OnClickListener editListener) {
			if (editListener != null) {
				if (type == Constants.ISVALID) {
					cmdNumAddBtn.setOnClickListener(editListener);
					cmdNumMinuBtn.setOnClickListener(editListener);
				}

				if (cmdType != Constants.CMDY_TYPE_GIFT) {
					cmdDel.setOnClickListener(editListener);
				}

			}
		}

		/**
		 * Fills text only for valid and invalid rows; a tips row is left as it is. The item is
		 * stored as the tag of the delete button and the edit layout.
		 */
		protected void setCartListItem(CartListItem tempItem) {
			int type = tempItem.getType();
			int cmdType = tempItem.getCommodityType();
			if (type == Constants.ISVALID || type == Constants.ISINVALID) {
				cmdDel.setTag(tempItem);
				editLayout.setTag(tempItem);

				setCmdyType(tempItem);
				cmdTitle.setText(tempItem.getCommodityTitle());

				// A null or empty stock description shows the stock_attr_empty string instead.
				if (tempItem.getStockAtrrDesc() == null
						|| tempItem.getStockAtrrDesc().length() == 0) {
					cmdStockAttr.setText(R.string.stock_attr_empty);
				} else {
					cmdStockAttr.setText(tempItem.getStockAtrrDesc());
				}

				cmdPrice.setText(Util.getCurrency(tempItem.getCostPrice()));

				int cartNum = tempItem.getNum();
				cmdNum.setText(Integer.toString(cartNum));
				cmdEdit.setText(Integer.toString(cartNum));
				// The add button carries the stock count as its tag.
				cmdNumAddBtn.setTag(tempItem.getStoreNum());

				long cartMoney = tempItem.getCostPrice();

				if (cmdType == Constants.CMDY_TYPE_COLLOCATIONS
						&& tempItem.getPkgAndGiftDiscount() > 0) {
					// The discount is written only if setViewHolder left the label visible, which
					// is not the case in edit mode. It is shown negated, so a discount of 300 is
					// passed to getCurrency as -300.
					if (pkgDiscountLabelView.getVisibility() == View.VISIBLE) {
						int pkgDiscount = tempItem.getPkgAndGiftDiscount();
						pkgDiscountView
								.setText(Util.getCurrency(-pkgDiscount));
						cartMoney -= pkgDiscount;
					}
				} else {
					pkgDiscountLabelView.setVisibility(View.GONE);
					pkgDiscountView.setVisibility(View.GONE);
				}

				// The credit views are shown only for a positive score; zero or less hides both
				// the value and its label.
				if (tempItem.getScore() > 0) {
					creditIncome.setText(Integer.toString(tempItem.getScore()));
				} else {
					creditIncome.setVisibility(View.GONE);
					creditIncomeLabel.setVisibility(View.GONE);
				}
			}

		}

	}

	/**
	 * Looks up every child view once and stores the holder as the view's tag, which getView reads
	 * back when the row is recycled. The count buttons and edit box are found inside
	 * cmdNumOperLayout, which also serves as editLayout.
	 */
	protected CartViewHolder initViewHolder(View convertView) {
		CartViewHolder viewHolder = new CartViewHolder(context);
		viewHolder.cartItemView = convertView;
		viewHolder.itemCmdyLayout = convertView
				.findViewById(R.id.itemCmdyLayout);

		viewHolder.inValidTipsLayout = (TextView) convertView
				.findViewById(R.id.inValidTipsLayout);

		viewHolder.cmdImage = (ImageView) convertView
				.findViewById(R.id.cmdImage);

		viewHolder.cmdTypeView = (TextView) convertView
				.findViewById(R.id.cmdy_type);
		viewHolder.cmdTitle = (TextView) convertView
				.findViewById(R.id.cmdy_name);

		viewHolder.pkgDiscountLabelView = (TextView) convertView
				.findViewById(R.id.cmdy_pkg_discount_label);
		viewHolder.pkgDiscountView = (TextView) convertView
				.findViewById(R.id.cmdy_pkg_discount);

		viewHolder.creditIncome = (TextView) convertView
				.findViewById(R.id.credit_num);
		viewHolder.creditIncomeLabel = (TextView) convertView
				.findViewById(R.id.credit_num_label);

		viewHolder.cmdStockAttr = (TextView) convertView
				.findViewById(R.id.cmdStockAttr);

		viewHolder.cmdPriceTv = (TextView) convertView
				.findViewById(R.id.cmdPriceTv);
		viewHolder.cmdPrice = (TextView) convertView
				.findViewById(R.id.cmdPrice);

		viewHolder.cmdNum = (TextView) convertView.findViewById(R.id.cmdNum);
		viewHolder.cmdNumTv = (TextView) convertView
				.findViewById(R.id.cmdNumTv);

		View operLayout = (LinearLayout) convertView
				.findViewById(R.id.cmdNumOperLayout);
		viewHolder.cmdNumAddBtn = (Button) operLayout
				.findViewById(R.id.cmdAddBtn);
		viewHolder.cmdEdit = (EditText) operLayout
				.findViewById(R.id.cmdNumEdit);
		viewHolder.cmdNumMinuBtn = (Button) operLayout
				.findViewById(R.id.cmdMinusBtn);
		viewHolder.editLayout = operLayout;

		viewHolder.cmdInvalidTv = (TextView) convertView
				.findViewById(R.id.cmdInvalidTv);

		viewHolder.cmdDel = (Button) convertView.findViewById(R.id.cmdDelBtn);
		convertView.setTag(viewHolder);
		return viewHolder;
	}

	/**
	 * A null item skips all binding and returns convertView unchanged. Otherwise the holder fields
	 * are set before setViewHolder and setCartListItem, because setEditListener and changeBtn read
	 * them later.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		CartListItem tempItem = (CartListItem) getItem(position);
		isEdit = cartCallBack.isEdit();
		if (tempItem != null) {
			CartViewHolder viewHolder;
			// Only a new row is inflated and looked up; a recycled row reuses the holder from its
			// tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.cart_list_item, null);
				viewHolder = initViewHolder(convertView);
			} else {
				viewHolder = (CartViewHolder) convertView.getTag();
			}

			viewHolder.type = tempItem.getType();
			viewHolder.cmdType = tempItem.getCommodityType();
			viewHolder.cmdTotalNum = tempItem.getStoreNum();

			viewHolder.setViewHolder(isEdit, tempItem.getType(),
					tempItem.getCommodityType());

			viewHolder.setCartListItem(tempItem);

			if (tempItem.getType() == Constants.ISVALID
					|| tempItem.getType() == Constants.ISINVALID) {

				ImageView cmdyImageView = viewHolder.cmdImage;

				Drawable drawable = asyncImageLoader.loadDrawable(tempItem
						.getLogo(), cmdyImageView, this);
				// A null result from loadDrawable shows the default image; imageLoaded can replace
				// it later.
				if (drawable == null) {
					cmdyImageView.setImageResource(R.drawable.default_image);
				} else {
					cmdyImageView.setImageDrawable(drawable);
				}

				// Each bind in edit mode makes a new listener holding this position and holder;
				// outside edit mode null is passed, which leaves the existing listeners as they
				// are.
				if (isEdit) {
					View.OnClickListener btnListener = new CartButtonListener(
							position, viewHolder, cartCallBack, context);
					viewHolder.setEditListener(btnListener);
				} else {
					viewHolder.setEditListener(null);
				}

			}
		}
		return convertView;
	}

	/**
	 * Callback from AsyncImageLoader; a null drawable is ignored, so the row keeps the image
	 * getView set.
	 */
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}

}

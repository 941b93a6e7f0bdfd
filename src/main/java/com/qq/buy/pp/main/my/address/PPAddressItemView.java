/*
 * Shows one address row by inflating pp_address_info into this LinearLayout: name, mobile and full
 * address text, plus an optional checkbox image. updateAddressInfo fills the texts and tags the
 * row and its edit, delete and info children with the same PPAddressVo. The single listener passed
 * to setOnClickListener can then read getTag() to learn which address was acted on.
 */
package com.qq.buy.pp.main.my.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class PPAddressItemView extends LinearLayout {

	private TextView nickNameView;
	private TextView telephoneView;
	private TextView detailView;
	private ImageView radioButton;
	private boolean radioShow;

	public PPAddressItemView(Context context, PPAddressVo addressVo, boolean showSelector) {
		super(context);
		initAddressItemView(context, addressVo, showSelector);
	}

	private void initAddressItemView(Context context,
			PPAddressVo addressVo, boolean showSelector) {
		this.radioShow = showSelector;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the layout's views directly to the row, so later
		// findViewById calls on the row find them.
		final View rootView = inflater.inflate(R.layout.pp_address_info, this);

		this.nickNameView = (TextView) rootView.findViewById(R.id.nick_name);
		this.telephoneView = (TextView) rootView.findViewById(R.id.mobile_phone);
		this.detailView = (TextView) rootView.findViewById(R.id.address_detail);
		this.radioButton = (ImageView) rootView.findViewById(R.id.address_radio_button);

		// With a null address, the texts and tags stay unset and the checkbox keeps the layout's
		// visibility.
		if (addressVo != null) {
			if (!radioShow) {
				radioButton.setVisibility(View.GONE);
			}
			updateAddressInfo(addressVo);
		}
	}

	/**
	 * The listener goes to the three child areas, not to the row itself, so a click is told apart
	 * by the view's id.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		View editView = findViewById(R.id.edit_address);
		View delView = findViewById(R.id.delete_address);
		View infoView = findViewById(R.id.address_info);
		editView.setOnClickListener(l);
		delView.setOnClickListener(l);
		infoView.setOnClickListener(l);
	}

	/**
	 * Only swaps the checkbox drawable, and only when the selector is shown; super is not called,
	 * so the view's own selected state stays unchanged.
	 */
	public void setSelected(boolean selected) {
		if (radioShow) {
			int resId = R.drawable.address_checkbox_off;
			if (selected) {
				resId = R.drawable.address_checkbox_on;
			}
			radioButton.setImageResource(resId);
		}
	}

	private void setNickName(String addressNickName) {
		this.nickNameView.setText(addressNickName);
		this.nickNameView.invalidate();
	}

	private void setTelephone(String telephone) {
		this.telephoneView.setText(telephone);
		this.telephoneView.invalidate();
	}

	private void setDetailAddress(String detailAddress) {
		this.detailView.setText(detailAddress);
		this.detailView.invalidate();
	}

	/**
	 * addressVo must be non-null; name and mobile may be null when the JSON lacks them, which
	 * leaves those TextViews empty.
	 */
	public void updateAddressInfo(PPAddressVo addressVo) {
		setNickName(addressVo.name);
		setTelephone(addressVo.mobile);
		setDetailAddress(addressVo.addrStr);
		View editView = findViewById(R.id.edit_address);
		View delView = findViewById(R.id.delete_address);
		View infoView = findViewById(R.id.address_info);
		editView.setTag(addressVo);
		delView.setTag(addressVo);
		infoView.setTag(addressVo);
		setTag(addressVo);
	}
}

package com.qq.buy.common.listener;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.qq.buy.bean.Banner;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.main.po.MainBannerJsonResult;
import com.qq.buy.util.StringUtils;
import com.qq.buy.v2.common.model.V2CommonJumpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 滚动Banner的点击：打开被点击的Banner的目标页面。
 * The banner is the tag of the clicked item view. A banner with a jump string goes where the
 * string points, as on the home page; a Banner without one goes by its forward type to the
 * goods or topic page. Other types, whose targets need the raw click url that a Banner does not
 * keep (CommonClickEventUtil checks a web address from it), and a blank jump open nothing.
 */
public class ScrollBannerOnItemClickListener implements AdapterView.OnItemClickListener {
	private Context context;

	public ScrollBannerOnItemClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = view.getTag();
		if (tag instanceof MainBannerJsonResult.MainBanner) {
			goJump(((MainBannerJsonResult.MainBanner) tag).jump);
		} else if (tag instanceof Banner) {
			Banner banner = (Banner) tag;
			if (StringUtils.isNotBlank(banner.getBannerJumpStr())) {
				goJump(banner.getBannerJumpStr());
			} else if (banner.getForwardType() != null) {
				goForward(banner);
			}
		}
	}

	private void goJump(String jump) {
		if (!StringUtils.isBlank(jump)) {
			V2CommonJumpUtils.goActivity(context, jump);
		}
	}

	/**
	 * The extras are the ones CommonClickEventUtil.goActivity gives the same pages.
	 */
	private void goForward(Banner banner) {
		Map<String, String> extData = new HashMap<String, String>();
		switch (banner.getForwardType()) {
		case COMMODITY:
			extData.put("itemCode", banner.commodityParam.getCommodityId());
			extData.put("areaId", banner.commodityParam.getAreaId());
			CommonClickEventUtil.startActivity(context, CommonClickEventUtil.GOODS, extData);
			break;
		case TOPIC:
			extData.put("navigatioin_key", banner.topicParam.key);
			extData.put("navigatioin_value", banner.topicParam.value);
			CommonClickEventUtil.startActivity(context, CommonClickEventUtil.NAV, extData);
			break;
		default:
			break;
		}
	}
}

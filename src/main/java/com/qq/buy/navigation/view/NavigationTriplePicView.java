/*
 * Lays out JSON picture entries three to a row, inflating one row layout per group of three. Each
 * picture is loaded asynchronously through the stub, with pickSuitableImg choosing between the
 * entry's two URLs and getDefaultDrawable160_60 supplying the drawable argument. Entries whose two
 * image URLs are both blank are dropped at parse time. getViews returns null when no entry
 * survives, and otherwise returns one view per group of three, rounded up.
 */
package com.qq.buy.navigation.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.qq.buy.R;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationTriplePicView implements NavigationView {
	private List<NavigationSinglePicData> dataList = new ArrayList<NavigationSinglePicData>();
	private NavigationStub navigationStub;

	NavigationTriplePicView(NavigationStub navigationStub,
			JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		parseData(moduleDataList);
	}

	private void parseData(JSONArray moduleDataList) {
		int length = moduleDataList.length();
		JSONObject jsonObj = null;
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			NavigationSinglePicData data = new NavigationSinglePicData();
			// imageH and imageL are kept side by side so pickSuitableImg can choose one when the
			// row is built.
			data.imageHStr = jsonObj.optString("imageH", "").trim();
			data.imageLStr = jsonObj.optString("imageL", "").trim();
			data.jumpStr = jsonObj.optString("jump", "").trim();

			// 图片都为空的话，不添加
			if (!StringUtils.isBlank(data.imageHStr)
					|| !StringUtils.isBlank(data.imageLStr)) {
				dataList.add(data);
			}
		}
	}

	@Override
	public List<View> getViews() {
		int size = dataList.size();
		List<View> list = null;
		if (size > 0) {
			// 一个view装3个图片，因此size也要除以3
			list = new ArrayList<View>((size + 2) / 3);
			LayoutInflater inflater = (LayoutInflater) navigationStub
					.getContext().getSystemService(
							android.content.Context.LAYOUT_INFLATER_SERVICE);
			// A trailing partial row is shown with its empty places left blank: 7 items give 3
			// rows, the last with item 7 alone.
			for (int i = 0; i < (size + 2) / 3; i++) {
				View view = inflater.inflate(R.layout.nav_triple_pic_layout,
						null);

				// left img
				ImageView imageView = (ImageView) view
						.findViewById(R.id.left_img);
				// Row i reads items i*3 to i*3+2 that are below size; row 1 uses items 3, 4 and 5.
				NavigationSinglePicData dataLeft = dataList.get(i * 3);
				// The left slot of every row is filled: for each row i below (size + 2) / 3, index
				// i*3 is below size.
				navigationStub.asynloadImage(navigationStub.pickSuitableImg(dataLeft.imageHStr,
						dataLeft.imageLStr), imageView, navigationStub.getDefaultDrawable160_60());
				if (!StringUtils.isBlank(dataLeft.jumpStr)) {
					imageView.setOnClickListener(new V2CommonJumpListener(
							navigationStub.getContext(), dataLeft.jumpStr));
				}

				// middle img
				imageView = (ImageView) view.findViewById(R.id.middle_img);
				// A row with a single item hides both the middle and right slots and is added
				// early. INVISIBLE, unlike GONE, keeps the empty slots' space in the row.
				if (i * 3 + 1 >= size) {
					imageView.setVisibility(View.INVISIBLE);
					view.findViewById(R.id.right_img).setVisibility(View.INVISIBLE);
					list.add(view);
					continue;
				}
				NavigationSinglePicData dataMiddle = dataList.get(i * 3 + 1);
				navigationStub.asynloadImage(navigationStub.pickSuitableImg(dataMiddle.imageHStr,
						dataMiddle.imageLStr), imageView, navigationStub.getDefaultDrawable160_60());
				if (!StringUtils.isBlank(dataMiddle.jumpStr)) {
					imageView.setOnClickListener(new V2CommonJumpListener(
							navigationStub.getContext(), dataMiddle.jumpStr));
				}

				// right img
				imageView = (ImageView) view.findViewById(R.id.right_img);
				// A row with two items hides only the right slot; with size 5, row 1 shows items 3
				// and 4.
				if (i * 3 + 2 >= size) {
					imageView.setVisibility(View.INVISIBLE);
					list.add(view);
					continue;
				}
				NavigationSinglePicData dataRight = dataList.get(i * 3 + 2);
				navigationStub.asynloadImage(navigationStub.pickSuitableImg(dataRight.imageHStr,
						dataRight.imageLStr), imageView, navigationStub.getDefaultDrawable160_60());
				if (!StringUtils.isBlank(dataRight.jumpStr)) {
					imageView.setOnClickListener(new V2CommonJumpListener(
							navigationStub.getContext(), dataRight.jumpStr));
				}

				// Only full rows reach this line, because the early exits add their own view
				// before continue, so each row is added once.
				list.add(view);
			}
		}

		return list;
	}

	private class NavigationSinglePicData {
		public String imageHStr = "";
		public String imageLStr = "";
		public String jumpStr = "";
	}
}

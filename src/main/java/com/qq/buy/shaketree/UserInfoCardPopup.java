/*
 * A popup card that shows a user's tree. The constructor looks up the text and icon views in the
 * content view, and setData fills them from a UserInfo. Values are wrapped in font tags and
 * rendered through Html.fromHtml, so each number shows in red between black labels. The previous
 * rank is kept in shared preferences per user number, and the icon shows whether the rank number
 * rose since the last call.
 */
package com.qq.buy.shaketree;

import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qq.buy.R;

public class UserInfoCardPopup extends PopupWindow {

	private TextView treeName = null;
	private TextView treeLevel = null;
	private TextView userRank = null;
	private TextView otherUsersNum = null;
	private TextView treeAge = null;
	private TextView treeHeight = null;
	private TextView treeHeightDesc = null;
	private TextView giftNum = null;
	private ImageView rankIcon = null;
	
	private String treeNameStr = null;
	private String treeLevelStr = null;
	private String userRankStr = null;
	private String otherUsersNumStr = null;
	private String treeAgeStr = null;
	private String treeHeightStr = null;
	private String treeHeightDescStr = null;
	private String giftNumStr = null;
	
	public UserInfoCardPopup(View contentView, int width, int height) {
		super(contentView, width, height);
		init();
	}
	
	private void init() {
 		// The content view must contain each of these ids; a missing id leaves its field null, and
 		// setData would then throw.
 		treeName = (TextView) getContentView().findViewById(R.id.tree_name);
 		treeLevel = (TextView) getContentView().findViewById(R.id.tree_level);
 		userRank = (TextView) getContentView().findViewById(R.id.user_rank);
 		otherUsersNum = (TextView) getContentView().findViewById(R.id.other_users_num);
 		treeAge = (TextView) getContentView().findViewById(R.id.tree_age);
 		treeHeight = (TextView) getContentView().findViewById(R.id.tree_height);
 		treeHeightDesc = (TextView) getContentView().findViewById(R.id.tree_height_desc);
 		giftNum = (TextView) getContentView().findViewById(R.id.gift_num);
 		rankIcon = (ImageView) getContentView().findViewById(R.id.user_rank_state_icon);
	}
	
	public void setData(UserInfo userInfo) {
		  
		// The labels are fixed Chinese strings with the user's values inserted between them.
		treeNameStr = userInfo.name + "的摇钱树";
		treeLevelStr = userInfo.treeInfo.treeLevelName;
		userRankStr = "<font color='black'>排名：第</font>" + 
                              "<font color='red'>" + userInfo.rank + "</font>" +
                              "<font color='black'>名</font>";
		otherUsersNumStr = userInfo.treeInfo.totalUser + "人同你一起摇";
		treeAgeStr = "<font color='black'>树龄：</font>" +
				          "<font color='red'>" + userInfo.treeInfo.age + "</font>" +
				          "<font color='black'>天</font>";
		treeHeightStr = "<font color='black'>高度：</font>" + 
                                     "<font color='red'>" + userInfo.treeInfo.height + "</font>" +
                                     "<font color='black'>米</font>";
		treeHeightDescStr = "经常摇，小树长得快哦";
		giftNumStr = "<font color='black'>产量：</font>" + 
                                "<font color='red'>" + userInfo.treeInfo.throughput + "</font>" +
                                "<font color='black'>个礼包</font>";
		
		treeName.setText(treeNameStr);
		treeLevel.setText(treeLevelStr);
		userRank.setText(Html.fromHtml(userRankStr));
		otherUsersNum.setText(otherUsersNumStr);
		treeAge.setText(Html.fromHtml(treeAgeStr));
		treeHeight.setText(Html.fromHtml(treeHeightStr));
		treeHeightDesc.setText(treeHeightDescStr);
		giftNum.setText(Html.fromHtml(giftNumStr));
		
		// A first-time user has no stored rank, so oldRank is 0 and the up icon is shown. A larger
		// rank number means a lower place, so e.g. old 5 and current 8 shows the down icon, while
		// an equal rank shows the up icon.
		long currRank = userInfo.rank;
		long oldRank = getAndSetRank(userInfo.qqNum + "", currRank);
		
		if(oldRank > 0 && currRank > oldRank) {
			rankIcon.setImageResource(R.drawable.user_info_card_rank_down);
		} else {
			rankIcon.setImageResource(R.drawable.user_info_card_rank_up);
		}
	}
	
	/**
	 * Reads the stored rank and overwrites it with the new one in the same call, so each setData
	 * compares against the rank from the previous call. The preference file is named after the
	 * user number passed in, so there is one file per user, and commit writes synchronously.
	 */
	private long getAndSetRank(String name, long rank) {
		SharedPreferences sps = getContentView().getContext().getSharedPreferences(name, 0);
		
		long returnValue = sps.getLong("rank", 0);
		
		SharedPreferences.Editor editor = sps.edit();
		editor.putLong("rank", rank);
		editor.commit();
		
		return returnValue;
	}
}

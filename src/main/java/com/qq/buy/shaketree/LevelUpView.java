/*
 * Shows a level badge; setLevel picks one of five drawables for levels 1 to 5.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.buy.R;

public class LevelUpView extends RelativeLayout {

	ImageView levelIV;

	public LevelUpView(Context context) {
		super(context);
		init();
	}

	public LevelUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.level_up, this);
		levelIV = (ImageView) findViewById(R.id.levelIV);
	}

	public void setLevel(int level) {
		int imgId = 0;
		// A level outside 1 to 5 leaves imgId at 0, and that value is still passed to
		// setImageResource.
		switch (level) {
		case 1:
			imgId = R.drawable.level1;
			break;
		case 2:
			imgId = R.drawable.level2;
			break;
		case 3:
			imgId = R.drawable.level3;
			break;
		case 4:
			imgId = R.drawable.level4;
			break;
		case 5:
			imgId = R.drawable.level5;
			break;
		}
		this.levelIV.setImageResource(imgId);
	}
}

/*
 * Lets the user choose an automatic or manual image level, stored as the single int pic_mode in
 * the private preferences file pic_info. Zero means automatic, where a disabled seek bar mirrors a
 * level derived from the current network; a value n of 1 or more means manual, with the bar at
 * n−1. Tapping either row toggles the mode, and autoOrManual then redraws both checkboxes and the
 * bar from the stored value.
 */
package com.qq.buy.main.more;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.SysUtil;

public class PicModeActivity extends SubActivity {

	private RelativeLayout autoModeRL;
	private RelativeLayout manualModeRL;
	private ImageView autoModeCB;
	private ImageView manualModeCB;
	private SeekBar seekBar;
	/**
	 * The mode last drawn by autoOrManual; both row click handlers read it to decide which way to
	 * toggle.
	 */
	private boolean isAuto = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.more_pic_mode);
		this.initBackButton();

		initComponents();
	}

	private void initComponents() {
		this.autoModeRL = (RelativeLayout) this.findViewById(R.id.autoModeRL);
		this.manualModeRL = (RelativeLayout) this
				.findViewById(R.id.manualModeRL);
		this.autoModeCB = (ImageView) this.findViewById(R.id.autoModeCB);
		this.manualModeCB = (ImageView) this.findViewById(R.id.manualModeCB);
		this.seekBar = (SeekBar) this.findViewById(R.id.seekBar);
		
		autoOrManual();
		
		this.autoModeRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entering manual mode seeds the level from the network. On WIFI, readNetWorkInfo
				// gives 2, so 3 is stored and the bar shows 2.
				if(isAuto) {
					//默认是自动模式切换到手动模式，自动强制为网络最大加1
					writePicInfo(readNetWorkInfo().intValue()+1);
					autoOrManual();
					seekBar.setProgress(readNetWorkInfo().intValue());
				} else {
					//手动模式切换到自动模式
					writePicInfo(0);
					autoOrManual();
				} 
			}
		});
		
		this.manualModeRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same toggle as the auto row, so tapping either row switches modes.
				if(isAuto) {
					//默认是自动模式切换到手动模式，自动强制为网络最大加1
					writePicInfo(readNetWorkInfo().intValue()+1);
					autoOrManual();
					seekBar.setProgress(readNetWorkInfo().intValue());
				} else {
					//手动模式切换到自动模式
					writePicInfo(0);
					autoOrManual();
				} 
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				//根据手动模式，将模式写进sharedpreferences
				if (fromUser) {
					// Only user drags are saved, so the setProgress calls in autoOrManual never
					// write back. Adding 1 keeps progress 0 apart from the automatic value 0.
					writePicInfo(progress+1);
				}
			}
		});

	}
	
	//读取无图级别
	private void autoOrManual() {
		int pic_mode = readPicInfo();
		// Any value below 1 counts as automatic, including the default 0 when nothing has been
		// stored yet.
		if(pic_mode<1){
			this.autoModeCB.setImageResource(R.drawable.checkbox_on);
			this.manualModeCB.setImageResource(R.drawable.checkbox_off);
			seekBar.setEnabled(false);
			seekBar.setProgress(readNetWorkInfo().intValue());
			isAuto = true;
		}else{
			this.autoModeCB.setImageResource(R.drawable.checkbox_off);
			this.manualModeCB.setImageResource(R.drawable.checkbox_on);
			seekBar.setEnabled(true);
			isAuto = false;
			seekBar.setProgress(pic_mode-1);
		}
	}
	
	//将无图级别写进sharepreferences
	private void writePicInfo(int pic_mode){
		SharedPreferences settings = this.getSharedPreferences("pic_info", MODE_PRIVATE);
		SharedPreferences.Editor PicEditor = settings.edit();
		PicEditor.putInt("pic_mode", pic_mode);
		// commit returns only after the value is saved, so the autoOrManual call that follows
		// reads the new mode.
		PicEditor.commit();
	}
	
	private Integer readPicInfo(){
		SharedPreferences settings = this.getSharedPreferences("pic_info", MODE_PRIVATE);
		return settings.getInt("pic_mode", 0);
	}
	
	/**
	 * Maps the network type to a level: WIFI or unknow gives 2, a type containing 3g gives 1, and
	 * anything else gives 0.
	 */
	private Integer readNetWorkInfo(){
		String netType = SysUtil.getNetType(this);
		if (!"WIFI".equals(netType) && !"unknow".equals(netType)) {
			if (netType.contains("3g")) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 2;
		}
	}

}

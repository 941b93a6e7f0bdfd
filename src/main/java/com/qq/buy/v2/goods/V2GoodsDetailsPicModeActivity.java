/*
 * A full-screen image viewer. onCreate reads the "pics" URL list and "currentNum" from the intent
 * extras and hands them to V2ShowBar, and a V2ShowBarCallback keeps an "n / total" label in step
 * with paging. A single tap on the pager or the back button closes the screen. The download button
 * posts work to App.sWorker: it writes the current image's cached bytes into FILE_PATH under the
 * URL's last path segment, then shows a toast with the outcome.
 */
package com.qq.buy.v2.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.cache.LocalFileCacheInfo;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class V2GoodsDetailsPicModeActivity extends SubActivity {
	
	private ImageView opBack, opDownload;
	
	private V2ShowBar picWindow;
	
	private TextView indicationText;
	
	private ArrayList<String> imageUrlList = new ArrayList<String>();
	
	private int initNum;
	
	/**
	 * A folder on external storage; every downloaded image is written here.
	 */
	private static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/Tencent/QQBuy/download/";  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_goods_detail_pic_mode_layout);
		
		picWindow = (V2ShowBar) findViewById(R.id.goods_detail_show_bar);
		opBack = (ImageView) findViewById(R.id.goods_detail_op_back);
		opDownload =  (ImageView) findViewById(R.id.goods_detail_op_download);
		indicationText = (TextView) findViewById(R.id.goods_detail_indication_text);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The intent must carry a "pics" string list; addAll on a null list throws.
		imageUrlList.addAll(bundle.getStringArrayList("pics"));
		initNum = bundle.getInt("currentNum", 0);
		
		init();
	}

	private void init(){
		picWindow.setImgUrlList(imageUrlList);
		picWindow.setListGuideVisibility(View.GONE);
		picWindow.setCurrentNum(initNum);
		// The label is 1-based, e.g. index 0 of 5 images shows "1 / 5".
		setIndicateNum(indicationText, (picWindow.getCurrentNum() + 1) + " / "	+ imageUrlList.size());
		
		
		picWindow.setCallback(new V2ShowBarCallback() {
			
			@Override
			public void onIndicateTextChanged(final int currentNum) {
				setIndicateNum(indicationText, (currentNum + 1) + " / "	+ imageUrlList.size());
			}
		});
		picWindow.setViewPagerOnClickListener(new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				finish();
				return true;
			}
		});
		
		opBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		opDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns early when Util.isFastDoubleClick(1000) is true or no worker is
				// available.
				if(Util.isFastDoubleClick(1000)||App.sWorker == null){
					return;
				}
				App.sWorker.post(new Runnable() {
					@Override
					public void run() {
						LocalFileCacheInfo info = new LocalFileCacheInfo();
						OutputStream out = null;
						String result = null;
						File file = null;
						try {
							// The page index is read on the worker thread, so it is the page shown
							// when the task runs.
							String url = imageUrlList.get(picWindow.getCurrentNum()).trim();
							int lastIndex = url.lastIndexOf("/");
							// The file name is the text after the last '/', e.g. ".../img/a.jpg"
							// gives "a.jpg".
							String name = url.substring(lastIndex + 1);
							file = new File(FILE_PATH);
							// Creates the folder chain; its result is ignored, so a failure only
							// shows up when the stream is opened.
							file.mkdirs();
							file = new File(FILE_PATH + name);
							// A file with the same name counts as already downloaded and is not
							// overwritten.
							if (file.exists()) {
								result = "已下载到" + FILE_PATH;
							} else {
								// The bytes come from LocalFileCache; when its data is null, an
								// error message is shown and no file is created.
								info = LocalFileCache.get(url);
								if (info.data == null) {
									result = "下载错误，请重试！";
								} else {
									out = new BufferedOutputStream(new FileOutputStream(file));
									out.write(info.data);
									out.close();
									result = "已下载到" + FILE_PATH;
								}
							}
						} catch (Exception e) {
							// The partial file is deleted only if the stream had been opened.
							if (out != null) {
								try {
									out.close();
								} catch (IOException e1) {
								}
								file.delete();
							}
							result = "下载错误,您的存储设备可能有问题，请检查后重试！";
						}
						Toast.makeText(V2GoodsDetailsPicModeActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
public void setIndicateNum(TextView tv, String str) {
        
        Spannable spPrice = new SpannableString(str);
        //前数字的格式
        int end = str.indexOf(' ');
        // Enlarges the text before the first space 1.4×, e.g. "12" in "12 / 30"; with no space,
        // only the first character is enlarged.
        spPrice.setSpan(new RelativeSizeSpan(1.4f), 0, end < 0 ? 1 : end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spPrice.setSpan(new RelativeSizeSpan(1.2f), 1, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        
        tv.setText(spPrice);
    }
}

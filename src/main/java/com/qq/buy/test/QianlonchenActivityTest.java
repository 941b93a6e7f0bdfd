/*
 * Starts a background HTTP fetch on creation and shows its start and result in the text field,
 * while a delayed handler message pops a toast two seconds after the task begins. The button
 * handlers each start another test screen and pass values through extras: free text or "0"/"1"
 * under EXTRA_MESSAGE, an asset URL for WebKitActivity, or an item string and a type for the
 * layout screen.
 */
package com.qq.buy.test;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.web.WebKitActivity;

import java.net.MalformedURLException;

public class QianlonchenActivityTest extends BaseActivity implements
		Handler.Callback, View.OnClickListener, QianlonchenTestControlListener {
	/**
	 * QianlonchenActivityH5Test reads this extra key, and QianlonchenActivityTestShowMsg reads the
	 * same string written out literally.
	 */
	public final static String EXTRA_MESSAGE = "com.qq.buy.test.ActivityMESSAGE";
	private AsyncTask<Integer, Void, String> asyncjob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qianlonchentest1_layout);
		EditText editText = (EditText) findViewById(R.id.editText1);

		// 异步执行操作
		Handler handler = new Handler(this);
		asyncjob = new AoAsyncTask(editText, handler, this);
		// The argument reaches doInBackground, which does not use it.
		asyncjob.execute(1);

	}

	@Override
	public void onClick(View v) {
		Toast.makeText(QianlonchenActivityTest.this, "onClick[" + v.getId()+"]", 2000)
				.show();
	}

	/**
	 * 异步操作类 定义三个泛型类型分别是传入的参数,返回的结果,更新的进度
	 */
	class AoAsyncTask extends AsyncTask<Integer, Void, String> {

		private EditText textView;
		Handler handler;
		Context ctx;

		public AoAsyncTask(EditText textView, Handler handler, Context ctx) {
			super();
			this.textView = textView;
			this.handler = handler;
			this.ctx = ctx;
		}

		@Override
		protected String doInBackground(Integer... params) {

			String bid = "TVaw-JUSPpRTSP11NcqeBF-_kZCDzONW";
			String urlStr = "http://focus.mall.example/focuscpc/focuscpcshow?id="
					+ bid + "&callback=focusCpc1&g_ty=ls";
			// Stays empty if the URL is malformed, so the text field then ends with the colon and
			// nothing after it.
			String response = "";
			try {
				response = HttpUtils.downloadURLByGet(ctx, urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			textView.setText("异步操作执行结束" + ":" + result);

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch, and message code 10 reaches handleMessage
			// 2000 ms later whether or not the fetch has finished.
			textView.setText("开始执行异步线程");

			// 多久以后执行handler
			handler.sendEmptyMessageDelayed(10, 2000);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/** Called when the user clicks the go to New Activity button */
	public void openNewActi(View view) {
		Intent intent = new Intent(this, QianlonchenActivityTestShowMsg.class);
		EditText editText = (EditText) findViewById(R.id.editText1);
		String message = editText.getText().toString();
		intent.putExtra(EXTRA_MESSAGE, message);
		startActivity(intent);
	}

	public void openNewActiH5(View view) {
		Intent intent = new Intent(this, QianlonchenActivityH5Test.class);
		// "0" makes the H5 screen load the bundled asset page with toolbar and bridge, while
		// openPaiPai's "1" loads the remote page without them.
		String message = "0";
		intent.putExtra(EXTRA_MESSAGE,
				message);
		startActivity(intent);
	}
	
	public void openPaiPai(View view) {
		Intent intent = new Intent(this, QianlonchenActivityH5Test.class);
		String message = "1";
		intent.putExtra(EXTRA_MESSAGE,
				message);
		startActivity(intent);
	}
	public void openNewActiH51(View view) {
		Intent intent = new Intent(this, WebKitActivity.class);
		String urlStr = "file:///android_asset/test/qianlonchenTest.html";
		intent.putExtra("url",
				urlStr);
		// The flag is sent as the string "true", not as a boolean.
		intent.putExtra("show_action_bar", "true");
		startActivity(intent);
	}

	public void openLayout(View view) {
		Intent intent = new Intent(this, QianlonchenActivityTestLayout.class);
		// Passed unchanged to the layout screen along with type 1.
		String itemListStr = "5CB50756000000000401000038558B98$颜色:千千阙梦|适用床尺寸:1.2m床$1~";
		int comdysType = 1;
		intent.putExtra("item_list_str",itemListStr);
		intent.putExtra("comdys_type",comdysType);
		startActivity(intent);
	}

	@Override
	public boolean handleMessage(Message msg) {

		int result = msg.what;
		// Shows the message code, which is 10 for the message scheduled in onPreExecute.
		Toast.makeText(QianlonchenActivityTest.this,
				"回调完成[" + msg.what + "]", 2000).show();
		return true;
	}

	@Override
	public void onBtnClick(ImageView button) {
		// Callback from QianlonchenTestControlListener that swaps the tapped image's background.
		button.setBackgroundResource(R.drawable.add_cart_over_new);
	}

}

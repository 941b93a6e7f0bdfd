/*
 * Shows the message from the previous screen along with the result of an HTTP GET run on a
 * background task, and adds success or failure text to it.
 */
package com.qq.buy.test;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.util.HttpUtils;

public class QianlonchenActivityTestShowMsg extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取前一个界面传过来的参数
		Intent intent = getIntent();

		setContentView(R.layout.item_for_cmdy);

		final TextView vi = new TextView(this);
		// Reads the same key as EXTRA_MESSAGE, written out literally.
		final String passed = "前一界面传值:" + intent.getStringExtra("com.qq.buy.test.ActivityMESSAGE");

		
		// 通过http接口服务获取数据, off the main thread, which refuses network
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String message = passed;
				String bid = "TVaw-JUSPpRTSP11NcqeBF-_kZCDzONW";
				String urlStr = "http://focus.mall.example/focuscpc/focuscpcshow?id="
						+ bid + "&callback=focusCpc1&g_ty=ls";
				String response = "";
				message += "\n从http接口服务获取数据：";
				try {
					response = HttpUtils.downloadURLByGet(QianlonchenActivityTestShowMsg.this, urlStr);
					// A non-empty reply adds the success mark, an empty one adds nothing, and any
					// exception adds the failure mark and its message.
					if(response.length()>0)
						message += "[成功!]";
				} catch (Exception e) {
					message += "[失败!]" + e.getMessage();
				}
				return message;
			}

			@Override
			protected void onPostExecute(String message) {
				vi.setText("原生界面：" + message);
			}
		}.execute();
		// Replaces the inflated layout with this TextView, which onPostExecute fills once the
		// fetch returns.
		setContentView(vi);

		Toast.makeText(QianlonchenActivityTestShowMsg.this, "界面加载完成", 2000)
				.show();
	}
}

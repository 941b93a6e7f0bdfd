/*
 * Checks the server for a newer version, then downloads and installs it. checkUpdate and
 * checkUpdateAtStart start an UpdateTask, which fetches and parses the reply on a background
 * thread and saves it with UpdateInfo.writeToSp. On the UI thread the task hands the result to the
 * activity and to the CheckListener. downloadApk streams the package into the update folder on the
 * sd card, one thread at a time. installApk passes the file held in sApkFile to an ACTION_VIEW
 * intent for the package archive type. checkHasUninstallApk sets that same field when a download
 * for the version is already on disk.
 */
package com.qq.buy.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 检查更新，下载并安装新版本。
 * 
 * The check is a GET of {ppServerUrl}update/check.xhtml with versionCode, uk, mk, pgid, type and
 * (manual check only) ptag. The reply read is {errCode:int, data:{flag:int, tips:str, url:str,
 * versionCode:int}}; flag 0 means no update, 1 an optional one, 2 a forced one.
 */
public class UpdateChecker {

	private static final String TAG = "UpdateChecker";

	/** 安装包在QQBuy sdcard目录下的子目录 */
	private static final String APK_DIR = "update";

	/** 正在下载安装包的线程 */
	private static Thread sDownloadThread = null;

	/** 已下载、待安装的安装包 */
	private static File sApkFile = null;

	/**
	 * 启动时检查更新，结果由AutoCheckUpdateListener提示
	 * 
	 * @param userParams uk, mk, pgid, type
	 */
	public UpdateTask checkUpdateAtStart(Activity activity, boolean showErr, int versionCode, String[] userParams) {
		// The version code comes from the caller here, rather than being read from the package as
		// in checkUpdate.
		UpdateTask task = new UpdateTask(activity, new AutoCheckUpdateListener(), showErr, versionCode, userParams);
		task.execute();
		return task;
	}

	/**
	 * 检查更新，结果交给listener
	 * 
	 * @param userParams uk, mk, pgid, type, ptag
	 */
	public UpdateTask checkUpdate(Activity activity, CheckListener listener, boolean showErr, String[] userParams) {
		// -1 is sent if the package info cannot be read.
		int versionCode = -1;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, "getPackageInfo", e);
		}
		UpdateTask task = new UpdateTask(activity, listener, showErr, versionCode, userParams);
		task.execute();
		return task;
	}

	/**
	 * 检查更新的异步任务；失败时结果为null
	 */
	public class UpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
		private final Activity activity;
		private final CheckListener listener;
		private final boolean showErr;
		private final int versionCode;
		private final String[] userParams;

		UpdateTask(Activity activity, CheckListener listener, boolean showErr, int versionCode, String[] userParams) {
			this.activity = activity;
			this.listener = listener;
			this.showErr = showErr;
			this.versionCode = versionCode;
			this.userParams = userParams;
		}

		@Override
		protected UpdateInfo doInBackground(Void... params) {
			UpdateInfo info = null;
			try {
				StringBuilder url = new StringBuilder();
				// userParams must hold at least four entries, each URL-encoded as UTF-8; a fifth
				// entry, when present, is sent as ptag. A null entry makes encode throw, and the
				// catch turns that into a failed check.
				url.append(App.getApp().getEnv().getPpServerUrl()).append("update/check.xhtml?versionCode=")
						.append(versionCode).append("&uk=").append(URLEncoder.encode(userParams[0], "utf-8"))
						.append("&mk=").append(URLEncoder.encode(userParams[1], "utf-8")).append("&pgid=")
						.append(URLEncoder.encode(userParams[2], "utf-8")).append("&type=")
						.append(URLEncoder.encode(userParams[3], "utf-8"));
				if (userParams.length > 4) {
					url.append("&ptag=").append(URLEncoder.encode(userParams[4], "utf-8"));
				}
				JSONObject json = HttpUtils.downloadJsonByGet(activity, url.toString());
				// getInt and getJSONObject throw when errCode or data is missing, and the catch
				// below turns that into a null result. A nonzero errCode also leaves info null and
				// saves nothing.
				if (json != null && json.getInt("errCode") == 0) {
					JSONObject data = json.getJSONObject("data");
					info = new UpdateInfo();
					info.flag = data.optInt("flag", 0);
					info.tips = data.optString("tips", "");
					info.url = data.optString("url", "");
					info.versionCode = data.optInt("versionCode", 0);
					// Only a successful check overwrites the saved result; a failed one leaves the
					// previous result for UpdateInfo.readFromSp.
					info.writeToSp(activity);
				}
			} catch (Exception e) {
				Log.e(TAG, "check update failed", e);
				info = null;
			}
			return info;
		}

		@Override
		protected void onPostExecute(UpdateInfo info) {
			// A finishing activity gets no toast and no callbacks at all.
			if (activity.isFinishing()) {
				return;
			}
			if (info == null && showErr) {
				Toast.makeText(activity, R.string.update_fail, Toast.LENGTH_SHORT).show();
			}
			// The activity hook and then the listener both receive the result, null included.
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).onPostCheckedUpdate(info);
			}
			listener.onPostExecute(activity, info);
		}
	}

	private static File getApkFile(UpdateInfo info) {
		File dir = SysUtil.genDirInSdcard(APK_DIR);
		if (dir == null) {
			return null;
		}
		// Example: versionCode 120 gives update/QQBuy_120.apk. The name depends only on the
		// version, so checkHasUninstallApk finds a finished download for that version by this
		// path.
		return new File(dir, "QQBuy_" + info.versionCode + ".apk");
	}

	/**
	 * 是否已经下载了这个版本、还没有安装的安装包；有则记下待installApk安装
	 */
	public static boolean checkHasUninstallApk(UpdateInfo info, Activity act) {
		File apk = getApkFile(info);
		if (apk != null && apk.isFile()) {
			sApkFile = apk;
			return true;
		}
		return false;
	}

	/**
	 * 安装已下载的安装包
	 */
	public static void installApk(Activity act) {
		if (sApkFile == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(sApkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);
	}

	/**
	 * 在后台线程下载新版本到QQBuy sdcard目录，完成后安装。下载先写到.tmp文件，完成后改名。
	 */
	public static void downloadApk(final UpdateInfo info, final Activity act) {
		// Interrupts any earlier download first, so only one download thread is referenced; the
		// interrupted thread ends its loop at the next check and deletes its tmp file.
		destroyApkDownloadThread();
		final File apk = getApkFile(info);
		if (apk == null) {
			return;
		}
		sDownloadThread = new Thread("apk download") {
			@Override
			public void run() {
				// The thread id in the name keeps two overlapping downloads of the same version
				// from writing to the same tmp file.
				File tmp = new File(apk.getPath() + "." + getId() + ".tmp");
				HttpURLConnection conn = null;
				InputStream in = null;
				OutputStream out = null;
				boolean done = false;
				try {
					conn = HttpUtils.preProcessHttp((HttpURLConnection) new URL(info.url).openConnection());
					in = conn.getInputStream();
					out = new FileOutputStream(tmp);
					byte[] buf = new byte[8192];
					int len;
					// The interrupt flag is checked before each read of up to 8192 bytes.
					while (!isInterrupted() && (len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					// done stays false on an exception or an interrupt. Only a complete stream is
					// renamed to the final name and installed; in any other case the tmp file is
					// deleted.
					done = !isInterrupted();
				} catch (Exception e) {
					Log.e(TAG, "download apk failed: " + info.url, e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (Exception e) {
						Log.e(TAG, "close", e);
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
				if (done && tmp.renameTo(apk)) {
					sApkFile = apk;
					// installApk starts an activity, so it is posted to the UI thread.
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							installApk(act);
						}
					});
				} else {
					tmp.delete();
				}
			}
		};
		sDownloadThread.start();
	}

	/**
	 * 停止正在进行的下载
	 */
	public static void destroyApkDownloadThread() {
		if (sDownloadThread != null) {
			// Only sets the interrupt flag; the thread finishes its own cleanup.
			sDownloadThread.interrupt();
			sDownloadThread = null;
		}
	}
}

package com.qq.buy.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * The "more" screens' endpoints: feedback (main.more.FeedbackActivity) and the new version's
 * package that update.UpdateChecker downloads from the url that update/check.xhtml (HomeApi) gives.
 */
public class SettingsApi {

	static void register(final ShopServer s) {
		final Store st = s.store;

		// Feedback: kept per user ("" when signed out); the reply's msg is shown to the user.
		s.route("", "feedback/commit.xhtml", req -> {
			String text = req.get("c", "").trim();
			if (text.length() == 0) {
				return ShopServer.error(1, "反馈内容为空");
			}
			String uin = req.uin() == null ? "" : req.uin();
			List<String> kept = st.user(uin, "feedback", ArrayList::new);
			synchronized (kept) {
				kept.add(text);
				JSONObject out = ShopServer.ok(null);
				out.put("msg", "感谢您的反馈，这是您的第" + kept.size() + "条意见");
				return out;
			}
		});

		// The package of the newest version: an archive that names its version.
		JSONObject v = st.object("versions");
		s.route("static", "apk/" + v.optString("apk"), req -> {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(buf);
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(("versionCode=" + st.object("versions").optInt("latest")).getBytes("UTF-8"));
			zip.closeEntry();
			zip.close();
			return buf.toByteArray();
		});
	}
}

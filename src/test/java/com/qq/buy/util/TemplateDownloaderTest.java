package com.qq.buy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.qq.buy.App;
import com.qq.buy.cache.TemplateCache;
import com.qq.buy.host.Host;
import com.qq.buy.server.ShopServer;

/** The home's template fetcher (util.TemplateDownloader): its local copy, "not modified" and a server that is gone. */
@RunWith(RobolectricTestRunner.class)
public class TemplateDownloaderTest {

	@Test
	public void keepsACopyAndServesItWhenNotModifiedOrTheServerIsGone() throws Exception {
		ShopServer server = ShopServer.start();
		TemplateDownloader downloader = new TemplateDownloader(RuntimeEnvironment.getApplication());
		JSONObject first = downloader.download("moreTopic_android_v2");
		assertEquals(2, first.getJSONObject("data").getInt("rowsOfScreen"));
		String key = App.getApp().getEnv().getPpTemplateServerUrl() + "template.xhtml?tid=moreTopic_android_v2";
		assertTrue(Host.runUntil(() -> TemplateCache.getLocalJsonStr(key) != null
				&& TemplateCache.getLocalJsonStr(key).contains("rowsOfScreen"), 5000));

		// the second request names the copy's time; the server answers "not modified" (errCode 2) without data
		JSONObject again = downloader.download("moreTopic_android_v2");
		assertEquals(first.toString(), again.toString());

		assertNull(downloader.download("no_such_template"));
		server.stop();
		assertEquals(first.toString(), downloader.download("moreTopic_android_v2").toString());
	}
}

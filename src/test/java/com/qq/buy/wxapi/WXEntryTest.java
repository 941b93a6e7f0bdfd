/*
 * Starts the messaging app's entry screen as that app would, by component name with extras, and
 * follows what it does. A content request (type 3) opens the favourites list, and the tapped row
 * goes back as a response recorded in WXAPIFactory.lastResp; an error code on a share reply
 * decides whether the server gets a report; and the app's start logs a registration. The server's
 * per-user state is seeded through state before each screen opens.
 */
package com.qq.buy.wxapi;

import static com.qq.buy.pp.main.my.Mine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.main.my.favorite.WXToFavListActivity;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;

/** The messaging app's entry: asking for content (a favourite goes back), share replies, registering. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WXEntryTest extends TestSupport {

	/** The entry as the messaging app starts it: by its component, with what it hands over. */
	static Intent fromMessagingApp() {
		return new Intent().setClassName("com.qq.buy", WXEntryActivity.class.getName());
	}

	@Test
	public void requestForContentSendsTheChosenFavouriteBack() {
		signIn("10701");
		// The server's state for user 10701; adding favourite ids here gives the list its two
		// rows.
		List<String> favs = state(server, "10701", "favItems");
		favs.add(JEANS);
		favs.add(NUTS);
		// Cleared so the check below reads only the response sent by this tap.
		WXAPIFactory.lastResp = null;
		// The transaction id must come back unchanged in the response.
		WXEntryActivity entry = Host.start(fromMessagingApp().putExtra(WXAPIFactory.EXTRA_TYPE, 3)
				.putExtra(GetMessageFromWX.EXTRA_TRANSACTION, "tx-1"));
		assertTrue(entry.isFinishing());
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(WXToFavListActivity.class.getName(), next.getComponent().getClassName());

		WXToFavListActivity list = Host.start(next);
		ListView rows = (ListView) list.findViewById(R.id.listview);
		waitRows(rows, 2);
		tapRow(rows, 0);
		GetMessageFromWX.Resp resp = (GetMessageFromWX.Resp) WXAPIFactory.lastResp;
		assertEquals("tx-1", resp.transaction);
		assertEquals("进口坚果礼盒", resp.message.title);
		// The response's extInfo holds the tapped row's favourite id.
		assertEquals(NUTS, ((WXAppExtendObject) resp.message.mediaObject).extInfo);
		assertTrue(list.isFinishing());

		// any other request only closes the entry
		WXEntryActivity other = Host.start(fromMessagingApp().putExtra(WXAPIFactory.EXTRA_TYPE, 4));
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void aSuccessfulShareIsReportedAndAFailedOneIsNot() {
		signIn("10702");
		List<JSONObject> reports = state(server, "message:", "reports");
		// Counting from the current size keeps earlier reports out of the check.
		int before = reports.size();
		// -2 is a failed share, 0 a successful one.
		WXEntryActivity failed = Host.start(fromMessagingApp().putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2));
		assertTrue(failed.isFinishing());
		WXEntryActivity ok = Host.start(fromMessagingApp().putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0));
		assertTrue(ok.isFinishing());
		waitFor("report", () -> reports.size() > before);
		// A short extra wait lets a second report arrive if one were sent, so the exact count
		// below shows only one was.
		Host.runUntil(() -> false, 500);
		assertEquals(before + 1, reports.size());
		assertEquals("10702", reports.get(reports.size() - 1).optString("uin"));
	}

	@Test
	public void appStartRegistersWithTheMessagingApp() {
		// Running pending main-thread work lets the app's start-up registration happen and log.
		shadowOf(Looper.getMainLooper()).idle();
		// The registration logs under the WXAPI tag with the app id it registered.
		assertTrue(ShadowLog.getLogsForTag("WXAPI").stream()
				.anyMatch(l -> l.msg.startsWith("registerApp YOUR_WX_APP_ID")));
	}
}

/*
 * Drives the payment web screen under Robolectric: page builds its start Intent, and navigate
 * pushes chosen URLs through its WebViewClient, after which the test reads the Intents, finishing
 * state and result the screen leaves behind. The success test reaches the success URL plainly,
 * with a token query, and through a load that starts and then fails, and checks which forward
 * screen opens with which extra or, with no forward screen, which result code is set. The other
 * tests check that bad start extras close the page and that a refused pay token shows the server's
 * message without opening anything.
 */
package com.qq.buy.tenpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.deal.MakePPDealResult;
import com.qq.buy.pp.deal.PPDealConfirmRecvResultActivity;
import com.qq.buy.pp.deal.PPDealFinalConfirmActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderResultActivity;

/** The payment page and the payment base's answers. */
@RunWith(RobolectricTestRunner.class)
public class TenpayTest extends TestSupport {

	/**
	 * Builds the payment screen's Intent against the test server's pay page; successUrl is what
	 * the screen compares each navigation with, and a null forward adds no forward_activity extra,
	 * which leaves the screen to answer its caller with a result.
	 */
	static Intent page(String successUrl, String forward) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TenpayWebActivity.class);
		i.putExtra("title", "支付").putExtra("url", server.url() + "/pp/pay/h5Pay.xhtml?token=abc").putExtra("successUrl", successUrl);
		if (forward != null) {
			i.putExtra("forward_activity", forward);
		}
		return i;
	}

	/**
	 * Calls the shown WebView's client directly, as the WebView would for a link, so the test
	 * decides every URL the screen sees without loading any page.
	 */
	static void navigate(TenpayWebActivity web, String url) {
		WebView view = (WebView) web.findViewById(R.id.webView);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Job: reaching the success URL is the payment's success; the forward screen opens with the result or the token. */
	@Test
	public void successUrlForwardsTheResultOrTheToken() {
		String success = server.url() + "/pp/pay/h5PayDone.xhtml";
		TenpayWebActivity web = Host.start(page(success, PPCartMakeOrderResultActivity.class.getName())
				.putStringArrayListExtra("pp_make_order_presents", new ArrayList<String>()));
		// A URL other than the success one must leave the screen open.
		navigate(web, server.url() + "/pp/pay/other.xhtml");
		assertTrue(!web.isFinishing());
		navigate(web, success);
		Intent next = shadowOf(web).getNextStartedActivity();
		// The order-result forward gets tenpay_result "1" on success, and the payment screen
		// finishes itself.
		assertEquals("1", next.getStringExtra("tenpay_result"));
		assertTrue(web.isFinishing());
		// Starting the forwarded Intent shows that the order-result screen reads that extra as a
		// success.
		Host.start(next);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		// With from_type 1 and the receipt-confirm screen as forward, the success URL's token
		// query is passed on as tenpay_token.
		TenpayWebActivity recv = Host.start(page(success, PPDealConfirmRecvResultActivity.class.getName()).putExtra("from_type", 1));
		navigate(recv, success + "?token=T0K3N");
		assertEquals("T0K3N", shadowOf(recv).getNextStartedActivity().getStringExtra("tenpay_token"));
		// a success redirect that starts loading and then fails hands the token on once
		TenpayWebActivity failing = Host.start(page(success, PPDealConfirmRecvResultActivity.class.getName()).putExtra("from_type", 1));
		WebView view = (WebView) failing.findViewById(R.id.webView);
		shadowOf(view).getWebViewClient().onPageStarted(view, success + "?token=T0K3N", null);
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "", success + "?token=T0K3N");
		// Every started Intent is drained, not only the first, so a hand-over from both
		// onPageStarted and onReceivedError would show up as two tokens.
		List<String> tokens = new ArrayList<String>();
		for (Intent started; (started = shadowOf(failing).getNextStartedActivity()) != null;) {
			if (PPDealConfirmRecvResultActivity.class.getName().equals(started.getComponent().getClassName())) {
				tokens.add(started.getStringExtra("tenpay_token"));
			}
		}
		assertEquals(List.of("T0K3N"), tokens);

		// With no forward screen, reaching success sets RESULT_OK for the caller instead of
		// starting anything.
		TenpayWebActivity back = Host.start(page(success, null));
		navigate(back, success);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(back).getResultCode());
	}

	/** Without a valid url or a success URL the page closes at once. */
	@Test
	public void invalidPageClosesAtOnce() {
		// An empty success URL, and a url extra that is not a URL, each make the screen finish
		// while it starts.
		assertTrue(Host.start(page("", null)).isFinishing());
		assertTrue(Host.start(page("http://x/", null).putExtra("url", "not a url")).isFinishing());
	}

	/** A refused pay token shows the server's message; the deal is not paid. */
	@Test
	public void refusedTokenShowsTheMessage() {
		// The confirm screen asks the server for a pay token as this signed-in user; the server
		// refuses it with the message checked below.
		signIn("10051");
		MakePPDealResult r = new MakePPDealResult();
		MakePPDealResult.PPDealResult deal = r.ppDealResult;
		deal.dealCode = "20003-20240101-9";
		deal.sellerUin = 20003;
		deal.dealPayType = "TENPAY";
		Bundle b = new Bundle();
		b.putSerializable("PAY_FINAL_DEAL", deal);
		b.putString("itemName", "进口坚果礼盒");
		b.putInt("itemNum", 1);
		PPDealFinalConfirmActivity done = Host.start(new Intent(RuntimeEnvironment.getApplication(), PPDealFinalConfirmActivity.class).putExtras(b));
		assertEquals("订单不存在", message(waitAlert("订单不存在")));
		// Peek rather than take: nothing queued means no payment screen was opened.
		assertEquals(null, shadowOf(done).peekNextStartedActivity());
	}
}

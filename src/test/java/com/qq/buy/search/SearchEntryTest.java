/*
 * Checks the hot-word grid and keyword entry of SearchActivity under Robolectric. One test reads
 * the words that template t_android_hot_search supplies and follows one of them into its results.
 * Another drives the input through the button and through the keyboard's search action. The last
 * makes the server unreachable, so the built-in words show and a keyword passed in the intent
 * fills the input. Each search started is read from the pp_search_condition extra of the next
 * started intent.
 */
package com.qq.buy.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.search.PPSearchCondition;

/** The search entry: the hot words of template t_android_hot_search, and a typed keyword's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchEntryTest extends TestSupport {

	private static SearchActivity open() {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
	}

	@Test
	public void hotWordFromTheTemplateOpensItsResults() {
		SearchActivity search = open();
		// Template words load asynchronously, so the test waits up to 10 s for one. The built-in
		// 连衣裙 is then absent, because the template's words take the place of the built-in ones.
		assertTrue(Host.runUntil(() -> Host.visibleText(search).contains("牛仔裤"), 10000));
		assertFalse(Host.visibleText(search).contains("连衣裙"));
		GridView grid = (GridView) search.findViewById(R.id.grid_view);
		// Grid cell 1 holds 牛仔裤. Its click starts the results with that keyword and
		// FLAG_ACTIVITY_CLEAR_TOP, and the started results list a matching item.
		grid.getChildAt(1).performClick();

		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals("牛仔裤", ((PPSearchCondition) next.getSerializableExtra("pp_search_condition")).getKeyword());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity results = Host.start(next);
		assertTrue(Host.runUntil(() -> Host.visibleText(results).contains("休闲牛仔裤"), 10000));
	}

	@Test
	public void typedKeywordSearchesByButtonOrKeyboardAndBlankOnlyWarns() {
		SearchActivity search = open();
		EditText input = (EditText) search.findViewById(R.id.search_input);
		View button = search.findViewById(R.id.search_btn);

		// Input of only spaces counts as blank: it gets a toast and starts no activity.
		input.setText("   ");
		button.performClick();
		assertEquals("请输入有效的关键词", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		input.setText("耳机");
		button.performClick();
		assertEquals("耳机", keywordOf(shadowOf(search).getNextStartedActivity()));

		input.setText("坚果");
		// The keyboard's search action starts the same search as the button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("坚果", keywordOf(shadowOf(search).getNextStartedActivity()));
	}

	@Test
	public void withoutTheTemplateTheBuiltInWordsShowAndTheGivenKeywordIsFilledIn() {
		withServerUnreachable(() -> {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
			intent.putExtra("pp_search_keyword", "手机");
			// pp_search_keyword prefills the input. With no template the built-in words show, and
			// the given keyword is among them.
			SearchActivity search = Host.start(intent);
			assertTrue(Host.runUntil(() -> Host.visibleText(search).contains("连衣裙"), 10000));
			List<String> text = Host.visibleText(search);
			assertTrue(text.toString(), text.containsAll(List.of("短裙", "手表", "凉鞋", "T恤", "手机", "情侣装", "短裤")));
			assertEquals("手机", ((TextView) search.findViewById(R.id.search_input)).getText().toString());
		});
	}

	private static String keywordOf(Intent i) {
		return ((PPSearchCondition) i.getSerializableExtra("pp_search_condition")).getKeyword();
	}
}

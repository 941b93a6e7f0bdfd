/*
 * Drives the category screen through Host and the class's shared ShopServer. One test opens the
 * screen from home's bottom bar and goes through a top category and a sub-category to the grid
 * search results. Another checks that the server's tree replaces the first one once its pictures
 * are on storage, and another scales pictures with ImageCacheLoader. The last checks that back
 * closes an open category before the screen, and that the search bar opens search.
 */
package com.qq.buy.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.host.AppStart;
import com.qq.buy.host.Host;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.splash.SplashActivity;
import com.qq.buy.util.ImageCacheLoader;

/** The category tab: its tree, the server's copy kept for the next time, and a tapped sub-category's search. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest extends TestSupport {

	@Test
	public void tabFromHomeShowsTheTreeAndASubCategoryOpensItsItems() {
		// guideSeen lets the start go on to home rather than the guide, so handOver has a home
		// screen to give back.
		guideSeen();
		Activity home = AppStart.handOver(Host.launch(SplashActivity.class));
		home.findViewById(R.id.bottomBarCategoryBtn).performClick();
		NewCategoryListActivity tab = (NewCategoryListActivity) Host.startNext(home);
		assertTrue(Host.visibleText(tab).containsAll(List.of("服装", "数码", "食品")));

		ListView list = (ListView) tab.findViewById(R.id.new_category_list);
		// Row 0 is the first top category, and tapping it opens its sub-list. That text is waited
		// for rather than read at once.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(Host.runUntil(() -> Host.visibleText(tab).contains("裤子"), 5000));
		ListView sub = (ListView) tab.findViewById(R.id.new_category_sub_list);
		// The first cell of the first sub row is clicked directly, and Host.startNext then starts
		// the screen it asked for.
		sub.getChildAt(0).findViewById(R.id.new_category_sub_list_row_cate1).performClick();

		Activity results = Host.startNext(tab);
		assertEquals(PPSearchResultActivity.class, results.getClass());
		// grid cells show the price and the tags
		assertTrue(Host.runUntil(() -> Host.visibleText(results).contains("￥39.00"), 10000));
		// the sub-category's display style 2 asks for the grid, whose switch then offers the list
		assertEquals("列表", ((TextView) results.findViewById(R.id.searchResultBarDisplayStyle)).getText().toString());
		assertTrue(Host.visibleText(results).contains("T恤"));
	}

	@Test
	public void serversTreeIsUsedNextTimeOnceItsPicturesAreStored() {
		// pictures are stored on the sdcard
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the stored copy deleted, the first open uses a tree whose first picture is a bare
		// file name, as the next assertion expects.
		new DynamicCache().delete("category_source_new.json");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewCategoryListActivity.class);
		NewCategoryListActivity first = Host.start(intent);
		assertEquals("cat_clothes.png", first.adapter.getItems().get(0).imgUrl);

		String lastPicture = server.url() + "/static/img/cat_3.png";
		// The server's tree is used only once its pictures are stored, so the test waits on the
		// last one, cat_3.png, before opening the screen again.
		assertTrue(Host.runUntil(() -> CategoryUtil.isImageExist(lastPicture), 10000));
		NewCategoryListActivity second = Host.start(intent);
		// The second open reads the server's stored copy, so the first item's picture is now a
		// full server URL.
		assertEquals(server.url() + "/static/img/cat_1.png", second.adapter.getItems().get(0).imgUrl);
		assertTrue(Host.visibleText(second).containsAll(List.of("服装", "数码", "食品")));
	}

	/** The tab's picture loader (100 x 100) keeps a scaled picture apart from the same file at full size. */
	@Test
	public void pictureLoaderKeepsEachSizeApart() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageCacheLoader loader = new ImageCacheLoader();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		List<Drawable> loaded = new ArrayList<Drawable>();
		// Asks for the 400 x 400 PNG at 100 x 100. The callback collects each drawable, and the
		// first must come back 100 wide.
		loader.loadDrawable(view, png.getPath(), 100, 100, (v, d, path) -> loaded.add(d));
		assertTrue(Host.runUntil(() -> loaded.size() == 1, 5000));
		assertEquals(100, ((BitmapDrawable) loaded.get(0)).getBitmap().getWidth());
		// The full-size call may return the drawable at once, or return null and hand it to the
		// callback, so both paths are accepted. A width of 400 shows the 100-wide copy was not
		// reused.
		Drawable full = loader.loadDrawable(view, png.getPath(), (v, d, path) -> loaded.add(d));
		if (full == null) {
			assertTrue(Host.runUntil(() -> loaded.size() == 2, 5000));
			full = loaded.get(1);
		}
		assertEquals(400, ((BitmapDrawable) full).getBitmap().getWidth());
	}

	@Test
	public void backClosesTheOpenCategoryFirstAndTheSearchBarOpensSearch() {
		NewCategoryListActivity tab = Host.start(new Intent(RuntimeEnvironment.getApplication(), NewCategoryListActivity.class));
		ListView list = (ListView) tab.findViewById(R.id.new_category_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(Host.runUntil(() -> Host.visibleText(tab).contains("耳机"), 5000));
		// Back is pressed only after inAnimating clears. The wait's result is not asserted.
		Host.runUntil(() -> !tab.inAnimating, 3000);
		tab.onBackPressed();
		assertTrue(Host.runUntil(() -> !Host.visibleText(tab).contains("耳机"), 3000));
		// Back closed the open category but left the screen running.
		assertTrue(!tab.isFinishing());

		tab.findViewById(R.id.search_bar).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
	}
}

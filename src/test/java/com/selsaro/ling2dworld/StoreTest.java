/*
 * Drives MainActivity's tabs and DetailActivity against the local store server, reading results
 * from the shown grid, the cache tables and toasts. A grid always counts 4 header entries before
 * its items, so every expected count reads 4 plus the number of items, and the first item sits at
 * position 4. Paging is started by selecting the last position and calling the grid's scroll
 * listener by hand. The listener is taken by reflection from AbsListView's mOnScrollListener
 * field, because setSelection on its own reports no scroll state change. Tests that stop the
 * inherited server check that the caches answer in its place.
 */
package com.selsaro.ling2dworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selsaro.ling2dworld.activity.DetailActivity;
import com.selsaro.ling2dworld.activity.MainActivity;
import com.selsaro.ling2dworld.custom.MyGridView;
import com.selsaro.ling2dworld.db.BaseCacheService;
import com.selsaro.ling2dworld.model.ItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** Categories, the three list tabs with paging, refresh and cache, and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestBase {


	/** Clicks a tab and waits for its grid to hold the header row and count items. */
	private MyGridView showTab(MainActivity main, int tab, int count) {
		// The tab views may not exist yet straight after startup, so the click waits for them.
		TestSupport.waitFor("the tabs", () -> main.findViewById(tab) != null);
		main.findViewById(tab).performClick();
		// Polls for the grid that is shown now until it holds exactly the 4 header entries plus
		// count items.
		TestSupport.waitFor("the tab's items", () -> TestSupport.shownGrid(main) != null
				&& TestSupport.shownGrid(main).getCount() == 4 + count);
		return TestSupport.shownGrid(main);
	}

	private String cateOf(MyGridView grid) {
		// Position 4 is the first item after the header entries; its cate_id tells which category
		// the grid loaded.
		return ((ItemModel) grid.getItemAtPosition(4)).cate_id;
	}

	private void scrollToEnd(MyGridView grid, int state) {
		// Selecting the last item and idling 50 ms lets the layout bring it into view before the
		// state is reported. SCROLL_STATE_IDLE asks for the next page, while a touch scroll at the
		// end hides the load bar.
		grid.setSelection(grid.getCount() - 1);
		TestSupport.idleFor(50);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
		listener.onScrollStateChanged(grid, state);
	}

	private String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theCategoriesReachTheThreeTabs() throws Exception {
		// a fresh cache of the default categories, which the renamed ones don't show
		for (int i = 0; i < 24; i++) {
			// Rows 0 to 11 are cached in category 4 with sort_id 100 down to 89, and rows 12 to 23
			// in category 5 with sort_id 88 down to 77.
			ItemModel item = new ItemModel();
			item.app_id = String.valueOf(900 + i);
			item.cate_id = i < 12 ? "4" : "5";
			item.sort_id = String.valueOf(100 - i);
			item.name = "Cached " + i;
			item.score = "3";
			new BaseCacheService(app).save(item);
		}
		// the game and experience categories under other ids
		restartServer("_id\": \"4\"", "_id\": \"14\"", "_id\": \"5\"", "_id\": \"15\"");
		MainActivity main = TestSupport.startMain();
		// The recommend tab loads category 3.
		assertEquals("3", cateOf(TestSupport.shownGrid(main)));
		assertEquals("14", cateOf(showTab(main, R.id.game, 12)));
		assertEquals(app.getString(R.string.game), text(main, R.id.top_text));
		assertEquals("15", cateOf(showTab(main, R.id.experience, 12)));
		assertEquals(app.getString(R.string.experience), text(main, R.id.top_text));

		// two categories only: the experience tab keeps its own
		restartServer("},\n  {\"sub_cate_id\": \"5\", \"name\": \"Experience\"}", "}");
		MainActivity two = TestSupport.startMain();
		assertEquals("4", cateOf(showTab(two, R.id.game, 12)));
		assertEquals("5", cateOf(showTab(two, R.id.experience, 12)));
	}

	@Test
	public void recommendTabFillsTheBannerAndGridWhichOpenTheDetailScreen() {
		MainActivity main = TestSupport.startMain();
		MyGridView grid = TestSupport.shownGrid(main);
		// five asked for: the first and third go to banner slots 2 and 3
		assertEquals(4 + 3, grid.getCount());
		for (int id : new int[] { R.id.banner_txt1, R.id.banner_txt2, R.id.banner_txt3 }) {
			assertTrue(text(main, id).length() > 0);
		}
		assertTrue(((RatingBar) main.findViewById(R.id.score1)).getRating() > 0);
		// Clicking the first banner starts DetailActivity with that banner's name as the name
		// extra.
		main.findViewById(R.id.banner_pic1).performClick();
		Intent detail = TestSupport.lastStarted();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(text(main, R.id.banner_txt1), detail.getStringExtra("name"));
		ItemModel first = (ItemModel) grid.getItemAtPosition(4);
		// The logo in grid position 4 sends that item's app_id as the id extra.
		grid.getChildAt(4).findViewById(R.id.tj_logo).performClick();
		assertEquals(first.app_id, TestSupport.lastStarted().getStringExtra("id"));
		// the next five on scrolling to the end
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Page two adds five more items: 4 + 3 + 5.
		TestSupport.waitFor("page 2", () -> grid.getCount() == 4 + 3 + 5);
	}

	@Test
	public void gameAndExperienceTabsPageByTwelveUntilAShortPageAndPullingDownRefreshes() {
		MainActivity main = TestSupport.startMain();
		pageRefreshAndPageAgain(main, R.id.game, "4");
		pageRefreshAndPageAgain(main, R.id.experience, "5");
	}

	private void pageRefreshAndPageAgain(MainActivity main, int tab, String cate) {
		MyGridView grid = showTab(main, tab, 12);
		View loadBar = main.findViewById(R.id.load_progress);
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Pages come 12 at a time: 12, then 24, then a short page of 2 makes 26, and that short
		// page marks the end.
		TestSupport.waitFor("page 2", () -> grid.getCount() == 4 + 24);
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor("page 3", () -> grid.getCount() == 4 + 26);
		// The load bar is still shown right after the short page.
		assertEquals(View.VISIBLE, loadBar.getVisibility());
		// the end of the list: no more requests, and the bar goes
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertEquals(View.GONE, loadBar.getVisibility());
		assertEquals(4 + 26, grid.getCount());

		// All 26 items must be cached for the category before the refresh, so that the later pages
		// can come from the cache.
		TestSupport.waitFor("the cache", () -> new BaseCacheService(app).queryAllByCateId(cate).size() == 26);
		grid.setSelection(0);
		TestSupport.idleFor(50);
		View pull = (View) grid.getParent();
		long t = SystemClock.uptimeMillis();
		// Back at the top, a 400-pixel drag down from y 20 to 420 in 20 ms steps is sent to the
		// grid's parent, where the pull gesture is handled.
		float[] ys = { 20, 60, 300, 420, 420 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
		}
		// The refresh leaves only the first page: 4 + 12.
		TestSupport.waitFor("the first page again", () -> grid.getCount() == 4 + 12);
		// the second page from the cache, then the network from the last item shown
		TestSupport.idleFor(500);
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor("page 2 from the cache", () -> grid.getCount() == 4 + 24);
		scrollToEnd(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Waiting for at least 25 rather than exactly 26 means a count that overshoots fails the
		// check below at once instead of running out the timeout.
		TestSupport.waitFor("page 3", () -> grid.getCount() >= 4 + 25);
		assertEquals(4 + 26, grid.getCount());
	}

	@Test
	public void aTabIsServedFromItsCacheWithinTheHourAndOffline() {
		MainActivity main = TestSupport.startMain();
		showTab(main, R.id.experience, 12);
		TestSupport.waitFor("the cache", () -> new BaseCacheService(app).queryAllByCateId("5").size() == 12);
		// With the server stopped, the new screen must fill the tab from the category 5 cache
		// written above.
		server.stop(0);
		main.finish();
		// The toasts are reset so that only the new screens' toasts are checked.
		ShadowToast.reset();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		TestSupport.idleFor(200);
		assertEquals("5", cateOf(showTab(again, R.id.experience, 12)));
		TestSupport.offline();
		ShadowToast.reset();
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		TestSupport.idleFor(200);
		showTab(offline, R.id.experience, 12);
		// Offline, the tab still fills from the cache, and the network toast is shown as well.
		assertEquals(app.getString(R.string.network_not_work), ShadowToast.getTextOfLatestToast());
	}

	private DetailActivity detail(String id, String name) {
		Intent intent = new Intent(app, DetailActivity.class).putExtra("id", id).putExtra("name", name)
				.putExtra("pack", "com.example.frozentour").putExtra("logo", "");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().visible().get();
		// Returns once either the size is filled or a toast appears, so both the loaded and the
		// failed case come back.
		TestSupport.waitFor("the detail", () -> text(detail, R.id.app_size).length() > 0
				|| ShadowToast.getTextOfLatestToast() != null);
		return detail;
	}

	@Test
	public void detailShowsTheAppPagesItsScreenshotsAndComesFromItsCacheWithinTheHour() {
		DetailActivity detail = detail("301", "Frozen Tour");
		assertEquals("Frozen Tour", text(detail, R.id.name));
		assertEquals("268K", text(detail, R.id.app_size));
		assertEquals("7111", text(detail, R.id.download_numner));
		assertEquals("1.7", text(detail, R.id.current_version));
		assertTrue(text(detail, R.id.update_time).matches("2016-07-2\\d"));
		assertEquals(4f, ((RatingBar) detail.findViewById(R.id.score)).getRating(), 0);
		// Five screenshots give five pages: poin4 is shown and poin5 is gone.
		assertEquals(5, detail.viewPager.getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.poin4).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.poin5).getVisibility());
		// Each next click moves one page; at the last page (4) next turns invisible and previous
		// is shown.
		for (int page = 1; page < 5; page++) {
			detail.findViewById(R.id.next).performClick();
			TestSupport.idleFor(500);
			assertEquals(page, detail.viewPager.getCurrentItem());
		}
		assertEquals(View.VISIBLE, detail.findViewById(R.id.previous).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.next).getVisibility());
		detail.findViewById(R.id.previous).performClick();
		TestSupport.idleFor(500);
		assertEquals(3, detail.viewPager.getCurrentItem());
		// Waits until the detail is cached, then stops the server. The second opening must show
		// the same size and five pages with no toast, so it came from the cache.
		TestSupport.waitFor("the cache", () -> new com.selsaro.ling2dworld.db.DetailCacheService(app)
				.queryAllByAppId("301") != null);

		server.stop(0);
		ShadowToast.reset();
		DetailActivity cached = detail("301", "Frozen Tour");
		assertEquals("268K", text(cached, R.id.app_size));
		assertEquals(5, cached.viewPager.getAdapter().getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedRequestShowsTheNetworkToast() {
		server.stop(0);
		// App 302 is not cached, so the failed request leaves the size empty and shows the network
		// toast.
		DetailActivity detail = detail("302", "Any");
		assertEquals(app.getString(R.string.network_not_work), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(detail, R.id.app_size));
	}
}

/*
 * Follows the launcher into the main feed and checks how the splash stops without network or
 * storage. It also checks how the nearby, newest and most-liked feeds page by their cursor, and
 * how a location fix becomes the area names in AppConfig. Each test starts from the main screen
 * opened by the HostTest setup. It then acts through clicks, pulls and list scrolls, settles the
 * host, and reads back row texts and toasts. Other tests reuse tapCard to open a card's detail
 * from the feed by its content.
 */
package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The splash, the main feed and the location. */
public class FeedTest extends HostTest {

	static ListView feed(Activity main) {
		return main.findViewById(android.R.id.list);
	}

	/** The user taps the card with this content in the feed. */
	static void tapCard(Activity main, String content) {
		List<String> rows = texts(feed(main));
		// Every row whose text contains the content is clicked, so a content shared by several
		// rows clicks each of them. The row index also serves as the item id.
		for (int i = 0; i < rows.size(); ++i)
			if (rows.get(i).contains(content))
				feed(main).performItemClick(null, i, i);
	}

	/** The user pulls the feed down to refresh it. */
	static void pullToRefresh(Activity main) {
		SwipeRefreshLayout layout = main.findViewById(R.id.srl_new_frag);
		// No swipe is simulated, so the refresh listener is read from the layout's private field
		// and called directly. The settle then lets the reload finish.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
		HeredHost.settle();
	}

	@Test
	public void splashOpensTheMainFeedWithTheNearbyCardsAndATapOpensADetail() {
		// The app's server URL points at the host's local server and port, so the app's requests
		// in these tests go there.
		assertTrue(AppConfig.ServerURL.endsWith(":" + HeredHost.server().port() + "/cgi-bin/"));
		assertEquals(3, AppConfig.MAX_POST_A_DAY);
		List<String> rows = texts(feed(main));
		assertEquals(4, rows.size());
		// Rows end with the distance from the fix: 262m for the first card and 1.8km for the
		// fourth.
		assertTrue(rows.get(0), rows.get(0).contains("科技园今天的晚霞特别好看") && rows.get(0).endsWith("262m"));
		assertTrue(rows.get(3), rows.get(3).endsWith("1.8km"));

		tapCard(main, "Looking for a badminton partner");
		Activity detail = next();
		assertEquals("Looking for a badminton partner", ((TextView) detail.findViewById(R.id.tv_card_detail_content)).getText().toString());
		assertEquals("深圳市.南山区.科技园", ((TextView) detail.findViewById(R.id.tv_card_detail_location)).getText().toString());
	}

	@Test
	public void splashStopsWithoutNetworkOrStorage() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.app.hered");
		ConnectivityManager manager = (ConnectivityManager) HeredHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the splash shows one toast and starts no activity.
		shadowOf(manager).setActiveNetworkInfo(null);
		start(launcher);
		assertEquals("\u7f51\u7edc\u8fde\u63a5\u672a\u6253\u5f00\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u91cd\u65b0\u8fdb\u5165\u5e94\u7528", HeredHost.toasts().get(0));
		assertNull(HeredHost.next());

		// The device is prepared afresh before the storage case. That launch must finish the
		// splash with a single toast.
		HeredHost.prepareDevice(HeredHost.DEFAULT_LOCATION);
		HeredHost.toasts();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity splash = start(launcher);
		assertTrue(splash.isFinishing());
		assertEquals(1, HeredHost.toasts().size());
		assertNull(HeredHost.next());
	}

	@Test
	public void eachFeedPagesByItsCursorToTheEnd() {
		ListView list = feed(main);
		scrollToEnd(list);
		List<String> rows = texts(list);
		// One scroll to the end appends the second page, taking the nearby feed from 4 rows to 6.
		assertEquals(6, rows.size());
		assertTrue(rows.get(4), rows.get(4).endsWith("2.9km"));
		HeredHost.toasts();
		scrollToEnd(list);
		// The next scroll finds nothing more: the toasts show the request and then the end.
		assertEquals("[正在拉取更多, 没有更多]", HeredHost.toasts().toString());
		scrollToEnd(list);
		assertEquals(6, list.getCount());
		// Once the end is known, scrolling again sends no request and shows no toast.
		assertTrue(HeredHost.toasts().isEmpty());
		// A refresh while a page is pending drops that page's reply.
		pullToRefresh(main);
		refreshWhileAPageIsOnItsWay(list, () -> pullToRefresh(main));

		// Newest: the pinned card heads the first page only.
		click(main, R.id.tv_main_head_new);
		// Switching to the newest feed puts the pinned card first.
		assertTrue(texts(list).get(0).contains("置顶"));
		// A row that showed the pinned card, recycled for an ordinary one, loses the label.
		View pinned = list.getAdapter().getView(0, null, list);
		View recycled = list.getAdapter().getView(1, pinned, list);
		// getView is handed the pinned row as its convertView and must clear the label. Otherwise
		// an ordinary card would still read as pinned.
		assertEquals("", ((TextView) recycled.findViewById(R.id.tv_card_item_list_is_top)).getText().toString());
		// Stopping at the end twice before the reply asks for the next page once.
		HeredHost.toasts();
		stopAtEnd(list, 2);
		HeredHost.settle();
		assertEquals("[正在拉取更多]", HeredHost.toasts().toString());
		// No row appears twice, which is what a second fetch of the same page would cause.
		assertEquals(list.getCount(), distinctRows(list));
		int pages = 0;
		// Paging stops at the end toast or after ten pages. A feed that never ends then fails the
		// checks below instead of looping forever.
		while (!HeredHost.toasts().contains("没有更多") && pages++ < 10)
			scrollToEnd(list);
		rows = texts(list);
		// Across all pages the pinned card appears once, at the head of the first page.
		assertEquals(1, rows.stream().filter(row -> row.contains("置顶")).count());
		assertTrue(rows.size() >= 9);
		assertEquals(rows.size(), distinctRows(list));

		// Most liked: the card with the most likes first, and no pinned card.
		click(main, R.id.tv_main_head_rec);
		rows = texts(list);
		assertTrue(rows.get(0), rows.get(0).contains("深圳湾公园跑步的人好多啊"));
		scrollToEnd(list);
		assertFalse(texts(list).stream().anyMatch(row -> row.contains("置顶")));
		assertTrue(list.getCount() > 4);
	}

	@Test
	public void locationFixBecomesTheAreaNames() {
		assertEquals("SZ", AppConfig.MAIN_AREA_NAME);
		assertEquals("南山区", AppConfig.SECOND_AREA_NAME);
		assertEquals("南山区科技园路", AppConfig.THIRD_AREA_NAME);
		// The default fix's latitude is kept as a double, compared within 1e-9.
		assertEquals(22.5625, AppConfig.MY_POS_LAT, 1e-9);

		pullToRefresh(main);
		assertTrue(texts(feed(main)).get(0).contains("科技园今天的晚霞特别好看"));

		// The fix comes from a system property: latitude, longitude, province, city, district and
		// street, comma separated.
		System.setProperty("hered.location", "39.92,116.46,北京市,北京市,朝阳区,建国路");
		Activity beijing = start("HeredMain");
		assertEquals("BJ", AppConfig.MAIN_AREA_NAME);
		// For this fix, where the province and city fields are the same, the second area name is
		// the district. For the Hunan fix below it is the city.
		assertEquals("朝阳区", AppConfig.SECOND_AREA_NAME);
		assertEquals("正在拉取 北京市朝阳区建国路 附近...", HeredHost.toasts().get(0));
		// The first page loads before the fix; the refresh asks near the fix.
		pullToRefresh(beijing);
		List<String> rows = texts(feed(beijing));
		// The refresh asks near the new fix and gets the two cards there, the nearest 111m away.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("三里屯新开了一家咖啡店") && rows.get(0).endsWith("111m"));
		assertTrue(rows.get(1), rows.get(1).contains("国贸下班高峰地铁太挤了"));

		System.setProperty("hered.location", "28.2,112.9,湖南省,长沙市,岳麓区,麓山路");
		start("HeredMain");
		assertEquals("HN", AppConfig.MAIN_AREA_NAME);
		assertEquals("长沙市", AppConfig.SECOND_AREA_NAME);

		// A fix whose address lacks the province or the city gives no area names.
		for (String fix : new String[] { "22.5,113.9,,深圳市,南山区,科技园路", "22.5,113.9,广东省,,,科技园路" }) {
			System.setProperty("hered.location", fix);
			start("HeredMain");
			assertNull(AppConfig.MAIN_AREA_NAME);
		}

		// The area table both ways.
		for (String name : new String[] { "湖南省", "北京市", "香港特别行政区", "深圳市", "广州市", "贵州省" })
			assertEquals(name, AppConfig.REVERSE_MAIN_AREA(AppConfig.CONVERSE_MAIN_AREA(name)));
		// The province takes GZ and the city gets another code, so both names survive the round
		// trip above.
		assertEquals("GZ", AppConfig.CONVERSE_MAIN_AREA("贵州省"));
		assertFalse(AppConfig.CONVERSE_MAIN_AREA("广州市").equals("GZ"));
		// A name missing from the table passes through unchanged.
		assertEquals("火星", AppConfig.CONVERSE_MAIN_AREA("火星"));
	}
}

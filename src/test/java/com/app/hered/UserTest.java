/*
 * Checks the user page, opened by the HeredUserInfo action with a target name, together with its
 * chat panel and its detail and posted-cards rows. It also pages through a user's posted cards and
 * through the cards a user has liked. Logins go through the shared login helper. Likes are made
 * directly on the server with ask, using the session key from the preferences, before the liked
 * list opens. The paging checks reuse the shared stop-at-end and refresh-while-pending steps.
 */
package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

/** The user page, a user's posted cards and the liked cards. */
public class UserTest extends HostTest {

	@Test
	public void userPageShowsTheUserRenewsTheHeadStampAndSendsAChat() throws Exception {
		login("bob", "bob123");
		Activity user = start(new Intent("HeredUserInfo").putExtra("target", "alice"));
		assertEquals("alice", CardTest.text(user, R.id.tv_user_info_name));
		assertEquals("女", CardTest.text(user, R.id.tv_user_info_sex));
		assertEquals("喜欢拍照和爬山", CardTest.text(user, R.id.tv_user_info_selfdesc));
		assertTrue(CardTest.text(user, R.id.tv_user_info_posted).startsWith("历史足迹  "));
		// Opening the page stores the user's head stamp under the id the server reports for that
		// user.
		assertEquals(1420000000L, AppConfig.GetHeadStamp(ask("here_user_info?Version=1&TargetName=alice").getInt("id")));

		click(user, R.id.btn_user_info_chat);
		assertEquals(View.VISIBLE, user.findViewById(R.id.ll_user_info_chat_panel).getVisibility());
		type(user, R.id.et_send_content_content, "你好alice");
		click(user, R.id.bt_send_content_send);
		String sent = HeredHost.toasts().get(0);
		// Either the message is delivered or the peer is offline; either way the line is saved in
		// the chat table.
		assertTrue(sent, sent.equals("发送成功") || sent.startsWith("对方处于离线状态"));
		assertTrue(chatLines("alice").contains("你好alice"));

		click(user, R.id.ll_user_info_posted);
		assertEquals("alice", next().getIntent().getStringExtra("target"));
	}

	@Test
	public void userPageDetailRowShowsTheProfile() {
		Activity none = start("HeredUserInfo");
		// Without a target, the page finishes at once with an error toast.
		assertTrue(none.isFinishing());
		assertEquals("[获取用户信息错误]", HeredHost.toasts().toString());
		Activity user = start(new Intent("HeredUserInfo").putExtra("target", "bob"));
		click(user, R.id.ll_user_info_detail);
		Activity detail = next();
		// The detail lists label and value pairs in order. The registration time is formatted with
		// the app's own conversion.
		assertEquals("[用户名, bob, 性别, 男, 注册时间, " + AppConfig.ConverUnixTime2Str(1400100000) + ", 城市, 深圳, 邮箱, bob@example.com, 简介, 科技园码农一枚]",
				texts(detail.findViewById(android.R.id.content)).toString());
	}

	@Test
	public void postedCardsPageToTheEndAndOpenADetail() {
		Activity posted = start(new Intent("HeredPostedCard").putExtra("target", "alice"));
		ListView list = posted.findViewById(android.R.id.list);
		List<String> rows = texts(list);
		assertEquals(4, rows.size());
		// Rows show each card's age in days.
		assertTrue(rows.get(0), rows.get(0).contains("天前"));
		HeredHost.toasts();
		// A refresh while the next page is on its way drops that page's reply.
		refreshWhileAPageIsOnItsWay(list, ((PostedActivity) posted)::onRefresh);
		// The pending page's request toast still appears, although its reply is dropped.
		assertEquals("[正在拉取更多]", HeredHost.toasts().toString());
		// Two stops at the end before the reply ask once.
		stopAtEnd(list, 2);
		HeredHost.settle();
		// The double stop asks once; that page is the last, so the end toast follows.
		assertEquals("[正在拉取更多, 没有更多]", HeredHost.toasts().toString());
		scrollToEnd(list);
		assertTrue(HeredHost.toasts().isEmpty());
		list.performItemClick(null, 0, 0);
		assertEquals(CardDetailActivity.class, next().getClass());
	}

	@Test
	public void likedCardsShowTheirAgeAndPage() throws Exception {
		login("carol", "carol123");
		long key = HeredHost.app().getSharedPreferences("hered", 0).getLong("session_key", 0);
		// Cards 5 to 9 are liked directly on the server: five cards, one more than the first page
		// of four shows.
		for (int card = 5; card <= 9; ++card)
			ask("here_opt_card?UserName=carol&SessionKey=" + key + "&CardId=" + card + "&Opt=1");
		Activity liked = start("HeredOptedCard");
		ListView list = liked.findViewById(android.R.id.list);
		assertEquals(4, list.getCount());
		assertTrue(texts(list).get(0), texts(list).get(0).matches(".*\\| \\d+天前 \\|.*"));
		// A refresh while the next page is on its way drops that page's reply.
		refreshWhileAPageIsOnItsWay(list, ((OptedCardActivity) liked)::onRefresh);
		// Two stops at the end before the reply ask once.
		HeredHost.toasts();
		stopAtEnd(list, 2);
		HeredHost.settle();
		assertEquals("[正在拉取更多]", HeredHost.toasts().toString());
		assertTrue(list.getCount() > 4);
		// No row repeats across the two pages.
		assertEquals(list.getCount(), distinctRows(list));
		list.performItemClick(null, 0, 0);
		assertEquals(CardDetailActivity.class, next().getClass());
	}
}

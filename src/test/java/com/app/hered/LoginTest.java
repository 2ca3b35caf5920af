/*
 * Covers login through the login screen, its field checks and the server's answers, and the logout
 * sent when the main screen closes. State is read back from three places: the app's "hered" shared
 * preferences, the chat database in AppConfig, and the server, queried with ask as another client
 * would. The last test closes the main screen and starts it again, showing which lists and head
 * stamps outlive the restart.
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
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** Login, and the logout when the main screen closes. */
public class LoginTest extends HostTest {

	static SharedPreferences prefs() {
		return HeredHost.app().getSharedPreferences("hered", Context.MODE_PRIVATE);
	}

	@Test
	public void loginOpensThePersonalSpaceWithTheChatDatabaseAndTheService() {
		click(main, R.id.ll_main_bottom_user);
		// Tapping the user tab while logged out shows a prompt and opens the login screen, which
		// next returns.
		assertEquals("请先登陆", HeredHost.toasts().get(0));
		Activity login = next();
		type(login, R.id.login_user, "alice");
		type(login, R.id.login_pass, "alice123");
		click(login, R.id.login_submit);
		assertEquals("欢迎您,alice", HeredHost.toasts().get(0));
		assertEquals("alice", prefs().getString("user", null));
		// After a login the preferences keep the user name and a positive session key, but no
		// saved password.
		assertNull(prefs().getString("saved_pass", null));
		assertTrue(prefs().getLong("session_key", 0) > 0);
		assertTrue(AppConfig.db.isOpen());
		assertTrue(chatLines("bob").isEmpty());

		// The login starts the notification service for this user; peek reads the intent without
		// taking it off the queue.
		Intent service = shadowOf(HeredHost.app()).peekNextStartedService();
		assertEquals(NewInfoService.class.getName(), service.getComponent().getClassName());
		assertEquals("alice", service.getStringExtra("user_name"));
		Activity space = next();
		assertEquals("alice", ((TextView) space.findViewById(R.id.tv_space_name)).getText().toString());
	}

	@Test
	public void loginChecksItsFieldsAndTheServersResults() {
		Activity login = start("HeredLogin");
		// Each case gives user, password and expected toast. Local checks come first: empty
		// fields, an 11-character name against the limit of 10, and a 13-character password
		// against 12. Then come the server's unknown-user and wrong-password replies.
		String[][] cases = { { "", "x", "请输入您的用户名" }, { "abcdefghijk", "x", "用户名最长为 10" },
				{ "alice", "", "请输入您的密码" }, { "alice", "abcdefghijklm", "密码最长为 12" },
				{ "nobody", "secret", "没有这个用户" }, { "alice", "wrong", "您的密码错误" } };
		for (String[] c : cases) {
			type(login, R.id.login_user, c[0]);
			type(login, R.id.login_pass, c[1]);
			click(login, R.id.login_submit);
			assertEquals(c[2], HeredHost.toasts().get(0));
		}
		// The refused attempts leave the password field empty.
		assertEquals("", ((EditText) login.findViewById(R.id.login_pass)).getText().toString());
		// The server answers with an error page.
		type(login, R.id.login_pass, "alice123");
		// The server URL is swapped only around the click, so its error page shows as a login
		// failure. The finally block restores the URL even if the click throws.
		whileTheServerFails(() -> click(login, R.id.login_submit));
		assertEquals("[登录失败]", HeredHost.toasts().toString());
		type(login, R.id.login_user, "dave");
		type(login, R.id.login_pass, "dave123");
		click(login, R.id.login_submit);
		// A banned account is refused with its unban date; nothing is stored and no screen opens.
		assertTrue(HeredHost.toasts().get(0).startsWith("您的账号被封禁\n解禁日期：20"));
		assertNull(prefs().getString("user", null));
		assertNull(HeredHost.next());
	}

	@Test
	public void closingTheMainScreenLogsOut() throws Exception {
		login("bob", "bob123");
		// The server marks the user online after the login and offline after the close, which
		// shows that the close sent a logout.
		assertEquals(1, ask("here_user_info?Version=1&TargetName=bob").getInt("online"));
		HeredHost.close(main);
		// Closing the main screen also stops its location client.
		assertFalse(((MainActivity) main).mLocationClient.isStarted());
		assertTrue(HeredHost.toasts().contains("您已成功注销"));
		assertEquals(0, ask("here_user_info?Version=1&TargetName=bob").getInt("online"));
		assertNull(prefs().getString("user", null));
	}

	@Test
	public void viewedAndLikedCardsAndHeadStampsSurviveARestart() throws Exception {
		login("bob", "bob123");
		FeedTest.tapCard(main, "大冲这家面馆味道不错");
		Activity detail = next();
		click(detail, R.id.tv_card_detail_up);
		Intent user = new Intent("HeredUserInfo").putExtra("target", "alice");
		start(user);
		int alice = ask("here_user_info?Version=1&TargetName=alice").getInt("id");
		HeredHost.close(main);

		main = start("HeredMain");
		// After the restart, the viewed and liked lists each hold card 5, the card tapped and
		// liked before.
		assertEquals("[5]", AppConfig.view_list.toString());
		assertEquals("[5]", AppConfig.opt_card_list.toString());
		assertEquals(1420000000L, AppConfig.GetHeadStamp(alice));
		int viewed = ask("here_view_card?Version=1&CardId=5&IsViewed=1").getInt("viewed");
		FeedTest.tapCard(main, "大冲这家面馆味道不错");
		detail = next();
		// The detail shows the view count the server returned when card 5 was marked viewed.
		assertEquals(Integer.toString(viewed), ((TextView) detail.findViewById(R.id.tv_card_detail_viewed)).getText().toString());
	}
}

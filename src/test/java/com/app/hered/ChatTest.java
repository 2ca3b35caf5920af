/*
 * Robolectric tests of the personal space, the chat list, the chat with one user and
 * NewInfoService. Other users send lines to alice through the backend with chosen send times, and
 * the tests compare what the screens show with the rows stored in tbchat. The NewInfoService tests
 * build the service directly and look at its polling thread through reflection, checking that no
 * user means no polling and that a restart leaves a single poller.
 */
package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The personal space, the chat with one user and the new-info service. */
public class ChatTest extends HostTest {

	/**
	 * Every notification posted through the app's NotificationManager, as Robolectric recorded it.
	 */
	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) HeredHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/** The sender, logged in elsewhere, sends these lines to alice with these send times. */
	static void sends(String sender, Object... lines) throws Exception {
		// Test passwords are the user name plus "123". lines alternates content and send time, so
		// an odd count throws ArrayIndexOutOfBoundsException.
		long key = ask("here_login", "UserName=" + sender, "Password=" + sender + "123").getLong("session_key");
		for (int i = 0; i < lines.length; i += 2)
			ask("here_send_chat", "UserName=" + sender, "RecverName=alice", "SessionKey=" + key, "ChatContent=" + lines[i], "SendTime=" + lines[i + 1]);
	}

	@Test
	public void spaceFetchesChatsIntoTheDatabaseNotifiesAndOpensTheLists() throws Exception {
		sends("bob", "hello", System.currentTimeMillis() / 1000);
		// As an earlier process of the app left it: its chat thread ended with the process.
		LoginTest.prefs().edit().putInt("thread_run", 1).commit();
		Activity space = login("alice", "alice123");
		waitFor("bob's line is stored", () -> chatLines("bob").contains("hello"));
		waitFor("a notification", () -> !notifications().isEmpty());
		click(space, R.id.ll_space_posted_cards);
		assertEquals("alice", next().getIntent().getStringExtra("target"));
		click(space, R.id.ll_space_recent_up);
		assertEquals(OptedCardActivity.class, next().getClass());
	}

	@Test
	public void chatShowsTheHistoryInTimeOrderSendsAndDeletes() throws Exception {
		// A fixed calendar time, so the ordering checks do not depend on the clock. "earlier" is
		// sent second but is one second older.
		Calendar ten = Calendar.getInstance();
		ten.set(2001, Calendar.SEPTEMBER, 9, 10, 0, 0);
		long later = ten.getTimeInMillis() / 1000;
		sends("bob", "later", later, "earlier", later - 1);
		sends("carol", "在吗", later + 60);
		// Before any login the chat list refuses itself and finishes, with the toast compared
		// exactly.
		Activity refused = start("HeredChatMain");
		assertTrue(refused.isFinishing());
		assertEquals("\u60a8\u7684\u7528\u6237\u4fe1\u606f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55", HeredHost.toasts().get(0));
		Activity space = login("alice", "alice123");
		waitFor("the lines are stored", () -> chatLines("bob").size() == 2 && chatLines("carol").size() == 1);
		click(space, R.id.ll_space_chat_main);
		ListActivity chats = (ListActivity) next();
		// carol's line is 60 seconds newer than bob's, so carol's row comes first.
		assertEquals("[[0] carol, [1] bob]", texts(chats.getListView()).toString());
		chats.getListView().performItemClick(null, 1, 1);
		Activity chat = next();
		ListView list = chat.findViewById(R.id.chat_detail_listview);
		// The screen orders lines by send time, not by arrival.
		assertEquals("[earlier, later]", lines(list));

		GridView faces = chat.findViewById(R.id.gv_sned_content_face_panel);
		click(chat, R.id.iv_send_content_face);
		// The face panel has one cell per face, and tapping cell 0 inserts the first face name in
		// brackets.
		assertEquals(AppConfig.face_content.size(), faces.getAdapter().getCount());
		faces.performItemClick(null, 0, 0);
		assertEquals("[微笑]", CardTest.text(chat, R.id.et_send_content_content));
		// Empty text, then 120 copies of 长, are each refused with their own toast.
		for (String[] c : new String[][] { { "", "发送内容不能为空" }, { new String(new char[120]).replace('\0', '长'), "您的输入超出120字" } }) {
			type(chat, R.id.et_send_content_content, c[0]);
			click(chat, R.id.bt_send_content_send);
			assertEquals(c[1], HeredHost.toasts().get(0));
		}
		type(chat, R.id.et_send_content_content, "hi bob");
		click(chat, R.id.bt_send_content_send);
		assertEquals("[earlier, later, hi bob]", lines(list));
		// tbchat keeps the order of storage, where "later" came first, while the screen sorts by
		// time.
		assertEquals("[later, earlier, hi bob]", chatLines("bob").toString());

		deleteByLongPress(list, 0);
		assertEquals("[later, hi bob]", lines(list));
		assertEquals("[later, hi bob]", chatLines("bob").toString());

		// A second send after the first one's spinner is cancelled, before its reply: each keeps
		// its own line. Deleting one of the two, sent in the same second, leaves the other.
		type(chat, R.id.et_send_content_content, "one");
		// The spinner is cancelled before the host lets the send's background work finish.
		chat.findViewById(R.id.bt_send_content_send).performClick();
		ShadowDialog.getLatestDialog().cancel();
		type(chat, R.id.et_send_content_content, "two");
		click(chat, R.id.bt_send_content_send);
		assertEquals("[later, hi bob, one, two]", lines(list));
		assertEquals("[later, hi bob, one, two]", chatLines("bob").toString());
		// Position 2 is "one", which was sent in the same second as "two".
		deleteByLongPress(list, 2);
		assertEquals("[later, hi bob, two]", lines(list));
		assertEquals("[later, hi bob, two]", chatLines("bob").toString());

		// A send that gets no reply closes its spinner and says so.
		HeredHost.toasts();
		type(chat, R.id.et_send_content_content, "three");
		whileTheServerFails(() -> click(chat, R.id.bt_send_content_send));
		assertEquals("[发送失败]", HeredHost.toasts().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[later, hi bob, two]", chatLines("bob").toString());

		// Back on the chat list, the newest conversation comes first.
		HeredHost.close(chat);
		// onResume is called directly so that the list queries tbchat again. bob's new lines now
		// make his conversation the newest.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(chats);
		assertEquals("[[0] bob, [1] carol]", texts(chats.getListView()).toString());
	}

	/** The user long-presses the line at this position and confirms its deletion. */
	static void deleteByLongPress(ListView list, int position) {
		// The listener is called with a null view and the position as its id, as the chat's
		// listener does not read them.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the deletion's work finish before the caller reads the list.
		HeredHost.settle();
	}

	/**
	 * Each row is built fresh from the adapter, and its chat_item_tv_content text is joined as
	 * "[a, b]".
	 */
	static String lines(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getCount(); ++i)
			text.append(i == 0 ? "" : ", ")
					.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.chat_item_tv_content)).getText());
		return "[" + text + "]";
	}

	@Test
	public void newInfoServiceStaysStoppedWithoutAUserAndARestartLeavesOnePoller() throws Exception {
		// With no user extras, the service stops itself, and destroying it queues no restart.
		ServiceController<NewInfoService> none = Robolectric.buildService(NewInfoService.class, new Intent()).create().startCommand(0, 1);
		assertTrue(shadowOf(none.get()).isStoppedBySelf());
		none.destroy();
		assertNull(shadowOf(HeredHost.app()).getNextStartedService());

		// Android destroys the polling service, which starts itself again as a new instance.
		long key = ask("here_login", "UserName=carol", "Password=carol123").getLong("session_key");
		// An explicit start carrying the user name and the session key the service polls with.
		Intent start = new Intent(HeredHost.app(), NewInfoService.class).putExtra("user_name", "carol").putExtra("session_key", key);
		ServiceController<NewInfoService> first = Robolectric.buildService(NewInfoService.class, start).create().startCommand(0, 1);
		// The polling thread is read through reflection so its end can be awaited.
		Thread old = ReflectionHelpers.getField(first.get(), "get_thread");
		first.destroy();
		// The start that the destroyed service queued for itself.
		Intent restart = shadowOf(HeredHost.app()).getNextStartedService();
		ServiceController<NewInfoService> again = Robolectric.buildService(NewInfoService.class, restart).create().startCommand(0, 1);
		// The old poller must end within 15 seconds while the new one keeps running, which leaves
		// exactly one.
		old.join(15000);
		assertFalse(old.isAlive());
		assertTrue(ReflectionHelpers.<Thread>getField(again.get(), "get_thread").isAlive());
		again.destroy();
	}

	@Test
	public void newInfoServiceNotifiesAgainAfterALogoutAndASecondLogin() throws Exception {
		login("carol", "carol123");
		HeredHost.close(main);
		// The first login's poller ends on its next poll, refused for the old session.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("$GetNewInfoThread"))
				thread.join(15000);
		// alice comments on carol's card 8 while carol is logged out, giving her new info for the
		// second login.
		long key = ask("here_login", "UserName=alice", "Password=alice123").getLong("session_key");
		ask("here_do_card_comment", "UserName=alice", "CardId=8", "CommentContent=咖啡好喝吗", "SessionKey=" + key, "CardAuthor=carol");
		// Relaunches the app through its launcher intent, and next returns the main screen it
		// starts.
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.app.hered"));
		main = next();
		login("carol", "carol123");
		waitFor("a notification", () -> !notifications().isEmpty());
		String text = notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The notification must carry the comment text.
		assertTrue(text, text.contains("咖啡好喝吗"));
	}
}

package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The card's detail. */
public class CardTest extends HostTest {

	/**
	 * Casts the view to TextView, so an id of another view type throws ClassCastException.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsLiveCountsLikesAndOpensTheRest() throws Exception {
		login("bob", "bob123");
		FeedTest.tapCard(main, "科技园今天的晚霞特别好看");
		Activity detail = next();
		assertEquals("alice", text(detail, R.id.tv_card_detail_name));
		assertEquals(ask("here_view_card?Version=1&CardId=2&IsViewed=1").getInt("viewed"), Integer.parseInt(text(detail, R.id.tv_card_detail_viewed)));
		assertTrue(text(detail, R.id.tv_card_detail_show_comment).startsWith("评论 "));
		int up = Integer.parseInt(text(detail, R.id.tv_card_detail_up));
		click(detail, R.id.tv_card_detail_up);
		// toasts returns only the toasts shown since its last call, so each assertion sees just
		// the toast from the click before it.
		assertEquals("[点赞成功]", HeredHost.toasts().toString());
		assertEquals(up + 1, Integer.parseInt(text(detail, R.id.tv_card_detail_up)));
		assertEquals(up + 1, ask("here_view_card?Version=1&CardId=2&IsViewed=1").getInt("up"));
		click(detail, R.id.tv_card_detail_up);
		assertEquals("[您已点赞过！]", HeredHost.toasts().toString());

		// Back does not leave the screen. It shows a dialog, which is checked by its showing
		// state.
		click(detail, R.id.iv_card_detail_back);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(detail, R.id.tv_card_detail_show_comment);
		assertEquals(FetchCommentActivity.class, next().getClass());
		click(detail, R.id.iv_card_detail_head);
		Activity user = next();
		assertEquals("alice", user.getIntent().getStringExtra("target"));
	}

	@Test
	public void likeAndReportNeedALoginAndTheServerRefusesASecondLike() throws Exception {
		// The detail is opened straight from its extras, with no login, to show the refusals of a
		// logged-out user.
		Intent card = new Intent("HeredCardDetail").putExtra("card_id", 4).putExtra("author", "alice")
				.putExtra("post_time", 1400000000L).putExtra("location", "深圳市.南山区.深圳湾").putExtra("content", "x");
		Activity detail = start(card);
		click(detail, R.id.tv_card_detail_up);
		click(detail, R.id.bt_send_content_send);
		assertEquals("[对不起，登录用户才能操作！, 对不起，您还没有登录，不能发送！]", HeredHost.toasts().toString());

		login("carol", "carol123");
		long key = HeredHost.app().getSharedPreferences("hered", 0).getLong("session_key", 0);
		// carol likes card 4 through the server first, so the app's own like gets the server's
		// refusal, whose wording differs from the second-like toast in the test above.
		assertEquals(1, ask("here_opt_card?UserName=carol&SessionKey=" + key + "&CardId=4&Opt=1").getInt("result"));
		detail = start(card);
		click(detail, R.id.tv_card_detail_up);
		assertEquals("[您已经点赞过了]", HeredHost.toasts().toString());

		click(detail, R.id.tv_card_detail_report);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_card_detail_report_panel).getVisibility());
		// One text too short, 81 copies of 长 (one over the 80 limit), and one valid report. Only
		// the first toast since the last call is compared.
		String[][] cases = { { "太短了", "字数不够" }, { new String(new char[81]).replace('\0', '长'), "您的输入超出80字" },
				{ "这张卡片的内容是广告信息", "发送成功" } };
		for (String[] c : cases) {
			type(detail, R.id.et_send_content_content, c[0]);
			click(detail, R.id.bt_send_content_send);
			assertEquals(c[1], HeredHost.toasts().get(0));
		}
		// The panel is hidden once a report is sent.
		assertEquals(View.GONE, detail.findViewById(R.id.ll_card_detail_report_panel).getVisibility());
	}
}

/*
 * Drives a card's comment screen through the shared HostTest steps: sending comments from the send
 * box, reading the toasts, refreshing and paging the floor list, and tapping rows. The screen
 * opens from the HeredFetchComment action with a card id and the card's author. Each send, refresh
 * and scroll is followed by a settle, so the replies are in the list before the assertions read
 * it.
 */
package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

/** The comments of a card. */
public class CommentTest extends HostTest {

	/**
	 * Opens the screen and settles, so the first page of floors is already listed when this
	 * returns.
	 */
	static Activity comments(int card_id, String author) {
		return start(new Intent("HeredFetchComment").putExtra("card_id", card_id).putExtra("card_author", author));
	}

	static void send(Activity activity, String text) {
		type(activity, R.id.et_send_content_content, text);
		click(activity, R.id.bt_send_content_send);
	}

	@Test
	public void commentsShowFloorsAndTakeAnAnonymousOneWithAFace() {
		Activity page = comments(2, "alice");
		ListView list = page.findViewById(android.R.id.list);
		// A regex checks the first row because its tail after the last separator varies. Each row
		// text starts with its index in brackets.
		assertTrue(texts(list).get(0), texts(list).get(0).matches("\\[0\\] bob \\| 1楼 \\| 晚霞真的很美, 我也看到了 \\| .*"));
		send(page, "好看[微笑]");
		assertEquals("评论成功！,请稍后查看！", HeredHost.toasts().get(0));
		((FetchCommentActivity) page).onRefresh();
		HeredHost.settle();
		List<String> rows = texts(list);
		String last = rows.get(rows.size() - 1);
		// The anonymous comment lands as the last floor, shown as 游客 and numbered by the row
		// count. With five rows it reads 5楼.
		assertTrue(last, last.contains("] 游客 | " + rows.size() + "楼 | 好看[微笑] | "));
		TextView content = list.getAdapter().getView(rows.size() - 1, null, list).findViewById(R.id.tv_comment_item_content);
		// The face code in brackets is drawn as exactly one image span in the row's content view.
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);

		list.performItemClick(null, rows.size() - 1, 0);
		assertEquals("[无法查看匿名用户]", HeredHost.toasts().toString());
		list.performItemClick(null, 0, 0);
		assertEquals("bob", next().getIntent().getStringExtra("target"));
	}

	@Test
	public void commentLengthChecksAndPagesOfFloors() {
		Activity page = comments(6, "bob");
		HeredHost.toasts();
		// Three characters are refused and so are 120, while four are accepted.
		String[][] cases = { { "三个字", "评论字数不能少于4个字" }, { new String(new char[120]).replace('\0', '长'), "您的输入超出120字" },
				{ "四个字呀", "评论成功！,请稍后查看！" } };
		for (String[] c : cases) {
			send(page, c[0]);
			assertEquals(c[1], HeredHost.toasts().get(0));
		}
		page = comments(3, "bob");
		ListView list = page.findViewById(android.R.id.list);
		// Card 3's first page holds four floors, and the paging checks below count from this.
		assertEquals(4, list.getCount());
		// A refresh while the next page is on its way: the list holds the first page alone.
		refreshWhileAPageIsOnItsWay(list, ((FetchCommentActivity) page)::onRefresh);
		// Two stops at the end before the reply ask once.
		HeredHost.toasts();
		stopAtEnd(list, 2);
		HeredHost.settle();
		assertEquals("[正在拉取更多]", HeredHost.toasts().toString());
		assertTrue(list.getCount() > 4);
		assertTrue(texts(list).get(4).contains(" | 5楼 | "));
		// After the next page arrives, the selection sits at index 4, the first floor of the
		// appended page.
		assertEquals(4, list.getSelectedItemPosition());
		while (!HeredHost.toasts().contains("没有更多"))
			scrollToEnd(list);
	}
}

/*
 * Posts cards from the post screen, feeding it a bitmap as the activity result of a photo request.
 * It then checks the toast, whether the screen finishes, and what the server stores. The post
 * helper drives the whole path: open the screen from the bottom bar, deliver the photo, type the
 * text and tap the send label.
 */
package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

/** Posting a card. */
public class PostTest extends HostTest {

	static Activity post(Activity main, String text, String toast) {
		return post(main, 2, text, toast);
	}

	/** Posts with a photo that comes as a bitmap: cropped (request 2) or taken by the camera (3). */
	static Activity post(Activity main, int request, String text, String toast) {
		click(main, R.id.btn_main_bottom_post);
		Activity post = next();
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
		// The result goes straight through the shadow, so no picker or camera runs.
		shadowOf(post).callOnActivityResult(request, Activity.RESULT_OK, photo);
		type(post, R.id.et_post_card_content, text);
		tap(post, "发布");
		assertEquals(toast, HeredHost.toasts().get(0));
		return post;
	}

	@Test
	public void postedCardShowsInTheFeedsTheAuthorsListAndWithItsImage() throws Exception {
		System.setProperty("hered.location", "28.2,112.9,湖南省,长沙市,岳麓区,麓山路");
		main = start("HeredMain");
		login("carol", "carol123");
		click(main, R.id.btn_main_bottom_post);
		Activity post = next();
		tap(post, "发布");
		// Sending without a photo shows one toast and nothing else.
		assertEquals("[请选择图片]", HeredHost.toasts().toString());

		// A text that is too short leaves the screen open for another try.
		assertFalse(post(main, "七个字的内容", "字数不够").isFinishing());
		post(main, new String(new char[120]).replace('\0', '长'), "字数超出120字");
		// A post that gets no reply says so; sent again, it carries its image again.
		post = whileTheServerFails(() -> post(main, "新开的书店环境很安静", "发布失败"));
		tap(post, "发布");
		assertEquals("[发布成功]", HeredHost.toasts().toString());
		assertTrue(post.isFinishing());
		// Index 1 is taken because index 0 of the newest feed is the pinned card.
		JSONObject newest = ask("here_get_ground?Version=1&Value=2147483647&Opt=0").getJSONArray("item_list").getJSONObject(1);
		assertEquals("新开的书店环境很安静", newest.getString("content"));
		assertEquals("HN", newest.getString("main_area"));
		JSONObject mine = ask("here_posted_cards?Version=1&LatestTime=2147483647&TargetName=carol").getJSONArray("item_list").getJSONObject(0);
		assertEquals(newest.getInt("id"), mine.getInt("id"));
		// The image is stored under the author's directory, named from the card's post time, and
		// can be read back by that name.
		URL image = new URL(AppConfig.ImgServerURL + "carol/_" + mine.getLong("post_time") + "_0");
		assertTrue(AppConfig.ReadInputStream(image.openStream()).length() > 0);

		assertTrue(post(main, 3, "第二条卡片的内容在这里", "发布成功").isFinishing());
		post(main, "第三条卡片的内容在这里", "发布成功");
		// Three posts succeeded today, so the fourth is refused, matching MAX_POST_A_DAY of 3.
		post(main, "第四条卡片超过了每日上限", "已超过今日发表上限");
	}
}

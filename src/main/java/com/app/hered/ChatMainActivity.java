package com.app.hered;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The chat list: one row for each user that the logged-in user has chat lines with in tbchat,
 * the most recent conversation first. A tap opens the chat with that user.
 */
public class ChatMainActivity extends ListActivity {
	private ArrayList<String> chat_users;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences shared_data = getSharedPreferences("hered", Context.MODE_PRIVATE);
		String user_name = shared_data.getString("user", null);
		if (user_name == null || user_name.length() <= 0 || shared_data.getLong("session_key", 0) <= 0) {
			AppConfig.PrintInfo(this, "\u60a8\u7684\u7528\u6237\u4fe1\u606f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
			finish();
			return;
		}

		chat_users = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, chat_users);
		setListAdapter(adapter);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is read again each time it comes back to the front, as a chat may have added
		// lines. The adapter is missing when onCreate closed the screen.
		if (adapter != null) {
			chat_users.clear();
			Cursor c = AppConfig.db.rawQuery("SELECT chat_user FROM tbchat GROUP BY chat_user ORDER BY MAX(chat_time) DESC", null);
			while (c.moveToNext())
				chat_users.add(c.getString(0));
			c.close();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent("HeredChatDetail");
		intent.putExtra("chat_name", chat_users.get(position));
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.only_return_return:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
}

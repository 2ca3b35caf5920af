/*
 * Shows one user's profile from the intent's extras on the user_detail layout: name, sex,
 * registration time, city, email and description. Both the action bar's home button and the
 * only_return menu item finish the screen.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The user detail: the profile values that the user page hands over.
 */
public class UserDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);

		// Missing string extras show as empty text. A missing reg_time defaults to 0 and is still
		// formatted, while a missing sex defaults to 0 and shows 女.
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_user_detail_name)).setText(intent.getStringExtra("target"));
		// As on the user page, only sex 1 is male.
		((TextView) findViewById(R.id.tv_user_detail_sex)).setText(intent.getIntExtra("sex", 0) == 1 ? "男" : "女");
		((TextView) findViewById(R.id.tv_user_detail_reg_time)).setText(AppConfig.ConverUnixTime2Str(intent.getLongExtra("reg_time", 0)));
		((TextView) findViewById(R.id.tv_user_detail_city)).setText(intent.getStringExtra("city"));
		((TextView) findViewById(R.id.tv_user_detail_email)).setText(intent.getStringExtra("email"));
		((TextView) findViewById(R.id.tv_user_detail_desc)).setText(intent.getStringExtra("desc"));

		// getActionBar gives null when the theme has no action bar, so the up button is set only
		// when one exists.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, unknown ids included, so no selection falls through to the
		// superclass.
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

/*
 * Shows a paged list of cards from the app server for the signed-in user, whose name and session
 * key come from the "hered" preferences. Each page request is a GET built from the current Index,
 * the session key and the user name. OptedCardTask runs that request off the UI thread and parses
 * the reply into maps appended to the content list, which CardAdapter renders. Later pages are
 * asked for by ListViewListener when scrolling stops at the bottom, and a swipe refresh empties
 * the list and restarts from the first index. fetch_task, Index and has_more are the paging state
 * these paths share, all read and written on the UI thread.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OptedCardActivity extends ListActivity 
	implements OnRefreshListener{
	/**
	 * Read once in onCreate, together with user_name; a key of zero or less, or a missing or empty
	 * name, stops the activity before anything is loaded.
	 */
	private long session_key;
	private String user_name;
	private ListView lv_self;
	private SharedPreferences shared_data;
	private SwipeRefreshLayout srl_opted_card;
	private Editor editor;
	private ProgressDialog progress_dialog;
	
	/**
	 * One map per card, keyed by field name; CardAdapter holds this same list object, so rows
	 * added here appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> content;
	private CardAdapter adapter;
	/**
	 * Index sent with the next page request: 1986 for the first page, restored by onRefresh, then
	 * replaced by the server's next_index after each accepted reply; the scroll listener stops
	 * paging while it is negative.
	 */
	int Index = 1986;
	/**
	 * Set false once a reply brings an empty item_list; only onRefresh sets it back.
	 */
	private boolean has_more = true;
	/** The latest page request, until its reply arrives; a reply to an older one is dropped. */
	private OptedCardTask fetch_task = null;
	/**
	 * Shared by every row's image load, so it is built in onCreate before the adapter draws
	 * anything.
	 */
	private DisplayImageOptions options = null;

	@Override
	public void onCreate(final Bundle savedInstance){
		super.onCreate(savedInstance);
        setContentView(R.layout.opted_card);
        shared_data = getSharedPreferences("hered", Context.MODE_PRIVATE);
        editor = shared_data.edit();
        user_name = shared_data.getString("user", null);
        session_key = shared_data.getLong("session_key", 0);
        // Without a stored user and a positive session key, an error is shown and the activity
        // closes; the else branch keeps the list, refresh layout and adapter from being set up at
        // all.
        if (user_name == null || user_name.length() <= 0 || session_key <= 0){
        	AppConfig.PrintInfo(OptedCardActivity.this, "获取信息错误，请重新查看");
        	finish();
        }else{
            lv_self = getListView();
            lv_self.setOnScrollListener(new ListViewListener());
	        srl_opted_card = (SwipeRefreshLayout) findViewById(R.id.srl_opted_card);
	        srl_opted_card.setColorScheme(R.color.bg_main_head_font_pressed, R.color.bg_white, 
	        		R.color.bg_main_head_font_pressed, R.color.bg_white);
	        // The refresh spinner runs until the first reply's onPostExecute turns it off.
	        srl_opted_card.setRefreshing(true);
	        srl_opted_card.setOnRefreshListener(this);
	        ActionBar actionbar = getActionBar();
	        if (actionbar != null){
	        	actionbar.setHomeButtonEnabled(true);
	        	actionbar.setDisplayHomeAsUpEnabled(true);
	        }
	        // The adapter must exist before any task finishes, because onPostExecute notifies it.
	        content = new ArrayList<HashMap<String, Object>>();
	        adapter = new CardAdapter(OptedCardActivity.this, content);
	        setListAdapter(adapter);
	        options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.ic_launcher) 
			.showImageOnFail(R.drawable.ic_launcher) 	
			.cacheInMemory(true)						
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
	        //加载对话框
	        progress_dialog = new ProgressDialog(this);
	    	progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progress_dialog.setMessage("正在拉取...");
	    	progress_dialog.setIcon(R.drawable.ic_launcher);
	    	progress_dialog.setIndeterminate(false);
	    	progress_dialog.setCancelable(true);
	    	progress_dialog.show();
	        // Each query value is URL-encoded on its own; with session key 42 and user "amy" the
	        // URL ends in "here_opted_card?Index=1986&SessionKey=42&UserName=amy".
	        // UnsupportedEncodingException is a subclass of IOException, so this catch covers it.
	        try{
	        	String request_str = AppConfig.ServerURL + "here_opted_card";
	    		request_str += ("?Index=" + URLEncoder.encode(Integer.toString(Index), "UTF-8"));
				request_str += ("&SessionKey=" + URLEncoder.encode(Long.toString(session_key), "UTF-8"));
				request_str += ("&UserName=" + URLEncoder.encode(user_name, "UTF-8"));
				new OptedCardTask().execute(request_str);
	        }catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

	@Override
	public void onRefresh() {
		// Paging state is reset and the old rows cleared first, so the new first page is not mixed
		// with earlier pages.
		Index = 1986;
		has_more = true;
		content.clear();
		adapter.notifyDataSetChanged();
		srl_opted_card.setRefreshing(true);
		progress_dialog = new ProgressDialog(this);
    	progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progress_dialog.setMessage("正在刷新...");
    	progress_dialog.setIcon(R.drawable.ic_launcher);
    	progress_dialog.setIndeterminate(false);
    	progress_dialog.setCancelable(true);
    	progress_dialog.show();
        try{
        	String request_str = AppConfig.ServerURL + "here_opted_card";
    		request_str += ("?Index=" + URLEncoder.encode(Integer.toString(Index), "UTF-8"));
			request_str += ("&SessionKey=" + URLEncoder.encode(Long.toString(session_key), "UTF-8"));
			request_str += ("&UserName=" + URLEncoder.encode(user_name, "UTF-8"));
			// The new task's onPreExecute makes it fetch_task, so a page reply still in flight
			// from before is dropped when it arrives.
			new OptedCardTask().execute(request_str);
        }catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuChoice(item);
    }
	/**
	 * The home button and the return item both close the screen with the same slide-out animation;
	 * every item, known or not, is reported as handled.
	 */
	private boolean MenuChoice(MenuItem item){
		switch(item.getItemId()){
        case android.R.id.home:
        	finish();
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	break;
        case R.id.only_return_return:
        	finish();
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	break;
        default:
        	break;
        }
        return true;
	}

	@Override
	public void onListItemClick(ListView parent, View v,
            int position, long id) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
		// Values are read back through toString and parsed because the maps hold boxed numbers;
		// every key read here is one onPostExecute puts in each row.
		int card_id = Integer.parseInt(item.get("id").toString());
		// The detail screen is started by an action string and gets the card's fields as extras;
		// "down" and "day" are not passed.
		Intent intent = new Intent("HeredCardDetail");  
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		intent.putExtra("card_id", card_id);
		intent.putExtra("author", item.get("author").toString());
		intent.putExtra("post_time", Long.parseLong(item.get("post_time").toString()));
		intent.putExtra("location", item.get("location").toString());
		intent.putExtra("content", item.get("content").toString());
		intent.putExtra("img_count", Integer.parseInt(item.get("img_count").toString()));
		intent.putExtra("up", Integer.parseInt(item.get("up").toString()));
		intent.putExtra("viewed", Integer.parseInt(item.get("viewed").toString()));
		startActivity(intent);
	}
	
	/**
	 * Binds each content map to a tiny_card_item row; a row's id is just its position.
	 */
	private class CardAdapter extends BaseAdapter {

		private Context context = null;
		private List<HashMap<String, Object>> cardList = null;
		private LayoutInflater inflater = null;

		public CardAdapter(Context context, List<HashMap<String, Object>> cardList) {
			this.context = context;
			this.cardList = cardList;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return cardList.size();
		}

		@Override
		public Object getItem(int position) {
			return cardList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardHolder cardHolder = null;
			// New row views get their child views found once and cached in a CardHolder tag;
			// recycled views reuse that holder.
			if (convertView == null) {
				cardHolder = new CardHolder();
				convertView = inflater.inflate(R.layout.tiny_card_item, null);

				cardHolder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_tiny_card_item_back);
				cardHolder.tv_up = (TextView) convertView
						.findViewById(R.id.tv_tiny_card_item_up);
				cardHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_tiny_card_item_time);
				cardHolder.tv_location = (TextView) convertView
						.findViewById(R.id.tv_tiny_card_item_location);
				cardHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_tiny_card_item_author);

				convertView.setTag(cardHolder);
			} else {
				cardHolder = (CardHolder) convertView.getTag();
			}
			HashMap<String, Object> item = cardList.get(position);
			
			cardHolder.tv_up.setText(item.get("up").toString());
			// "day" is the relative age text built in onPostExecute, not a date.
			cardHolder.tv_time.setText(item.get("day").toString());
			long post_time = Long.parseLong(item.get("post_time").toString());
			
			cardHolder.tv_name.setText(item.get("author").toString());
			cardHolder.tv_location.setText(item.get("location").toString());
			// The image path is the URL-encoded author plus the post time; author "amy" with
			// post_time 1234 gives ImgServerURL + "amy/_1234_0". If encoding fails, target_url
			// stays null and that is what the loader receives.
			String art_img_name = "_" + post_time + "_0";
			String target_url = null;
			try {
				target_url = AppConfig.ImgServerURL
						+ URLEncoder.encode(item.get("author").toString(), "UTF-8") + "/";
				target_url += art_img_name;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Per options, the launcher icon shows while the image loads and if it fails.
			ImageLoader.getInstance().displayImage(target_url, cardHolder.iv_head, options);
			
			return convertView;
		}

		private class CardHolder {
			private ImageView iv_head;
			private TextView tv_up;
			private TextView tv_time;
			private TextView tv_name;
			private TextView tv_location;
		}
	}
	
	/**
	 * Starts the next page fetch once scrolling stops with the last row visible. It skips the
	 * fetch when paging has ended, a page is on its way or no user is known.
	 */
	private class ListViewListener implements OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
	        case OnScrollListener.SCROLL_STATE_FLING:
	        	break;
	        case OnScrollListener.SCROLL_STATE_IDLE:
	        	// Acts only when the last visible position is the list's last row, that is, the
	        	// bottom has been reached.
	        	if (view.getLastVisiblePosition() == (view.getCount() - 1)){
	        		if (Index < 0 || !has_more || fetch_task != null || user_name == null || user_name.length() <= 0){
	        			;
	        		}else{
	        			AppConfig.PrintInfo(getBaseContext(), "正在拉取更多");
	        			try{
	        				String request_str = AppConfig.ServerURL + "here_opted_card";
	        	    		request_str += ("?Index=" + URLEncoder.encode(Integer.toString(Index),"UTF-8"));
	        				request_str += ("&SessionKey=" + URLEncoder.encode(Long.toString(session_key),"UTF-8"));
	        				request_str += ("&UserName=" + URLEncoder.encode(user_name, "UTF-8"));
	        				new OptedCardTask().execute(request_str);
	        			}catch (IOException e) {
	        				e.printStackTrace();
	        			}
	        		}
	        	}
	        	break;
	        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	        	break;
	        default:
	        	break;
	        }
		}
	}
	
	/**
	 * One GET per instance; onPreExecute and onPostExecute run on the UI thread, so fetch_task
	 * needs no locking.
	 */
	private class OptedCardTask extends AsyncTask<String,Void,String> {
		InputStream input_stream = null;
		@Override
		protected void onPreExecute() {
			// Marking this task as the latest blocks scroll-triggered fetches until its
			// onPostExecute clears it.
			fetch_task = this;
		}
		@Override
		protected String doInBackground(String... params) {
			// A null result stands for no stream or a read failure; onPostExecute then only stops
			// the spinners.
			String result = null;
			try {
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if (input_stream == null){
					result = null;
				}else{
					result = AppConfig.ReadInputStream(input_stream);
				}
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// A refresh replaced this request: its page is not wanted.
			if (this != fetch_task)
				return;
			// Cleared before any parsing, so even a rejected or broken reply lets the next scroll
			// fetch again.
			fetch_task = null;
			if (progress_dialog != null)
				progress_dialog.cancel();
			srl_opted_card.setRefreshing(false);
			// Only a reply whose first character is '0' is used; the rest of it is parsed as a
			// JSON object, and any other reply leaves the list unchanged.
			if (result == null || result.length() <= 0 || result.charAt(0) != '0'){
				;
			}else{
				try{
					result = result.substring(1);
					JSONTokener parser = new JSONTokener(result); 
					// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
					JSONObject root = (JSONObject) parser.nextValue();

					// Only status 0 is treated as a page; any other status is ignored.
					char status = (char) root.getInt("status");
					if (status == 0){
						// next_index is stored before the items are read, so an empty page still
						// updates Index.
						Index = root.getInt("next_index");
						JSONArray item_list = root.getJSONArray("item_list");
						if (item_list.length() <= 0){
							AppConfig.PrintInfo(getBaseContext(), "没有更多");
							has_more = false;
						}else{
							for (int i = 0;i < item_list.length();i++){
								JSONObject item_content = item_list.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", item_content.getInt("id"));
								map.put("img_count", item_content.getInt("img_count"));
								map.put("post_time", item_content.getLong("post_time"));
								map.put("viewed", item_content.getInt("viewed"));
								map.put("up", item_content.getInt("up"));
								map.put("down", item_content.getInt("down"));
								map.put("content", item_content.getString("content"));
								map.put("author", item_content.getString("author"));
								long post_seconds = item_content.getLong("post_time");
								long now_seconds = System.currentTimeMillis() / 1000;
								// Age in whole days since post_time, in seconds; 45 days gives 45
								// / 30 = "1月前", and 400 days gives 400 / 365 = "1年前".
								int post_day = (int)((now_seconds - post_seconds) / (24 * 60 * 60));
								// A post_time in the future gives a negative age, which is shown
								// as "0天前".
								if (post_day <= 0) post_day = 0;
								String passed_day;
								if (post_day <= 30) passed_day = Integer.toString(post_day) + "天前";
								else if (post_day<= 365) passed_day = Integer.toString(post_day / 30) + "月前";
								else passed_day = Integer.toString(post_day / 365) + "年前";
								map.put("day", passed_day);
								// Location is built as main.second.third, with the main area first
								// passed through REVERSE_MAIN_AREA.
								String main_area = null;
								String second_area = null;
								String third_area = null;
								String location;
								main_area = item_content.getString("main_area");
								if (main_area != null){
									location = AppConfig.REVERSE_MAIN_AREA(main_area);
								}else{
									location = null;
								}
								second_area = item_content.getString("second_area");
								if (second_area != null){
									location += ("." + second_area);
								}
								third_area = item_content.getString("third_area");
								if (third_area != null){
									location += ("." + third_area);
								}
								map.put("location", location);
								// A row is added only after all its fields are read, so an item
								// that throws leaves no half-filled map behind.
								content.add(map);
							}
							// One notify per page rather than per item.
							adapter.notifyDataSetChanged();
						}
					}
				}catch (JSONException e) {
					// Rows added before the bad item stay, so the adapter must hear of them.
					adapter.notifyDataSetChanged();
					e.printStackTrace();
				}
			}
			
		}	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back closes the screen, and the key is still passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
               finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

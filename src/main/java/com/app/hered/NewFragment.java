/*
 * Shows a pull-to-refresh list of cards fetched from the server in one of three modes held in
 * curr_opt: 1 for nearby cards by area and position, 2 for ground cards paged by post time, and 3
 * for ground cards paged by up count. onCreateView starts the first nearby load. onRefresh and
 * ChangeMethod reset the paging state and clear content before sending a new request, and
 * scrolling to the bottom asks for the next page. Each request runs in a FetchCardTask whose
 * onPostExecute parses the reply, appends rows to the shared content list and moves the mode's
 * cursor (distance, last_refresh_time or rec_value) that the next page request sends. CardAdapter
 * renders content and loads images with the options built in onCreate, which runs before
 * onCreateView.
 */
package com.app.hered;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

public class NewFragment extends ListFragment implements OnRefreshListener {

	private ArrayList<HashMap<String, Object>> content; // 用于存储的信息
	/**
	 * Sequence number stored as "floor" in each row. It restarts at 1 after every reset and goes
	 * up by one for each row added.
	 */
	private int floor = 1;
	
	private CardAdapter adapter;
	
	/**
	 * Cursor for mode 2, sent as Value. Each reply lowers it to the oldest post_time among its
	 * non-pinned rows, so the next page continues past them. A refresh or mode change puts it back
	 * to AppConfig.MAX_UNIX_TIME_STAMP.
	 */
	private long last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
	/**
	 * Cursor for mode 3, sent as Value and lowered to the smallest "up" count seen. A refresh or
	 * mode change resets it to Integer.MAX_VALUE.
	 */
	private int rec_value = (int) AppConfig.MAX_UNIX_TIME_STAMP;
	/**
	 * Cursor for mode 1. It starts at 0, is raised to the largest item distance in each reply, and
	 * is incremented before a next-page request. Replies with distances 120 and 950 therefore lead
	 * to Distance=951.
	 */
	private int distance = 0;
	/**
	 * True for the first page after a reset and false for pages fetched on scroll. Pinned items
	 * are kept only while it is true.
	 */
	private boolean is_refresh = true;
	
	private ProgressDialog progress_dialog;  //拉取内容的进度条
	private ArrayList<HashMap<String, Object>> empty_users;
	private static Handler handler;
	
	private SwipeRefreshLayout srl_new_frag;
	private ListView lv_body = null;
	
	/**
	 * Mode selector: 1 nearby, 2 ground with Opt=0, 3 ground with Opt=1. It is a boxed Short, and
	 * the comparisons with numbers unbox it.
	 */
	private Short curr_opt = 1;
	
	/**
	 * Sent in nearby requests until TakeCurrentPosition replaces them with values from AppConfig.
	 */
	private String MainArea = "SZ";
	private Double Lat = 22.562019;
	private Double Lng = 113.953336;
	private SharedPreferences shared_data;
	private Editor editor;
	
	private Typeface face;
	
	/**
	 * Set false when a reply has an empty item_list and true again on refresh or mode change.
	 * Scroll loads run only while it is true.
	 */
	boolean has_more = true;
	/** The latest request, until its reply arrives; a reply to an older one is dropped. */
	private FetchCardTask fetch_task = null;
	
	/**
	 * head_options draw the rounded avatar and back_options draw the card picture; both are built
	 * in onCreate.
	 */
	DisplayImageOptions head_options;
	DisplayImageOptions back_options; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root_view = inflater.inflate(R.layout.new_frag, container, false);
		srl_new_frag = (SwipeRefreshLayout) root_view
				.findViewById(R.id.srl_new_frag);
		srl_new_frag.setColorScheme(R.color.bg_main_head_font_pressed, R.color.bg_white,
				R.color.bg_main_head_font_pressed, R.color.bg_white); // 设置进度动画的颜色
		srl_new_frag.setOnRefreshListener(this); // 当拉动后触发OnRefreshListener里面的onRefresh方法
		
		lv_body = (ListView) root_view.findViewById(android.R.id.list);

		lv_body.setOnScrollListener(new ListViewListener());
		
		// The adapter holds the same list object as content. Clearing or appending content and
		// then calling notifyDataSetChanged is enough to update the rows.
		adapter = new CardAdapter(getActivity(), content);
		lv_body.setAdapter(adapter);
		
		// The swipe spinner stays on until the latest task's onPostExecute turns it off.
		srl_new_frag.setRefreshing(true);
		
		progress_dialog= new ProgressDialog(getActivity());//弹出请等待对话框
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");// 设置ProgressDialog 提示信息
		progress_dialog.setIcon(R.drawable.ic_launcher);// 设置ProgressDialog 图标
		progress_dialog.setIndeterminate(false);// 设置ProgressDialog 的进度条是否不明确
		progress_dialog.setCancelable(true);// 设置ProgressDialog 是否可以按退回按键取消
		progress_dialog.show();
		try {
			String urlStr;
			// 设置相关属性
			urlStr = AppConfig.ServerURL + "here_near_by";
			urlStr = urlStr + "?Version="
					+ URLEncoder.encode(Integer.toString(1), "UTF-8");
			urlStr = urlStr + "&MainArea="
					+ URLEncoder.encode(MainArea, "UTF-8");
			urlStr = urlStr + "&Lat="
					+ URLEncoder.encode(Double.toString(Lat), "UTF-8");
			urlStr = urlStr + "&Lng="
					+ URLEncoder.encode(Double.toString(Lng), "UTF-8");
			urlStr = urlStr + "&Distance="
					+ URLEncoder.encode(Integer.toString(distance), "UTF-8");
			new FetchCardTask().execute(urlStr);

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return root_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Private preferences file named "hered"; its editor is obtained once here.
		shared_data = getActivity().getSharedPreferences("hered",
				Context.MODE_PRIVATE);// 指定操作的文件名称
		editor = shared_data.edit();// 编辑文件
		
		handler = new Handler();
		empty_users = new ArrayList<HashMap<String, Object>>();
		content = new ArrayList<HashMap<String, Object>>();
		
		// Avatar options: default_face while loading or on failure, memory and disk caching,
		// 16-bit RGB_565 bitmaps stretched to the view, and corners rounded with a 60dp radius
		// converted to pixels.
		head_options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_face) 
		.showImageOnFail(R.drawable.default_face)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)   //565代表对应的是RGB三原色，既5+6+5=16位
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)     
		.displayer(new RoundedBitmapDisplayer(AppConfig.dip2px(getActivity(), 60.0F)))
		.build();
		// Card picture options: the same caching, bitmap and scaling settings without rounding,
		// with the launcher icon as placeholder.
		back_options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher) 
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)   
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)     
		.build();
		
		// Position is copied here so the first request in onCreateView can use it.
		TakeCurrentPosition();

		// Applied by CardAdapter to the content text of each newly inflated row.
		face = Typeface.createFromAsset(getActivity().getAssets(),  
		        "fonts/huawen_xingkai.TTF");
	}

	/**
	 * Copies the current area and position from AppConfig. Called in onCreate and, for the nearby
	 * mode, after the area check of ChangeMethod and onRefresh, so that later requests use the
	 * latest location fix.
	 */
	private void TakeCurrentPosition() {
		// A null area keeps the current MainArea. A coordinate of zero or below keeps the previous
		// value, so the field defaults stand until AppConfig holds positive ones.
		if(AppConfig.MAIN_AREA_NAME != null)
		{
			MainArea = AppConfig.MAIN_AREA_NAME;
		}
		
		if(AppConfig.MY_POS_LAT > 0)
		{
			Lat = AppConfig.MY_POS_LAT;
		}
		
		if(AppConfig.MY_POS_LNG > 0)
		{
			Lng = AppConfig.MY_POS_LNG;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes content directly, since the adapter rows are content in order. Every
		// key read here is put on each row by onPostExecute, and the numbers are stored boxed, so
		// toString followed by parse gives them back unchanged.
		HashMap<String, Object> content_item = content.get(position);
		int card_id = Integer.parseInt(content_item.get("id").toString());
		// The detail screen is started by action name, and the card's fields are copied into it as
		// extras.
		Intent intent = new Intent("HeredCardDetail");
		intent.putExtra("card_id", card_id);
		intent.putExtra("author", content_item.get("author").toString());
		intent.putExtra("post_time", Long.parseLong(content_item.get("post_time").toString()));
		intent.putExtra("location", content_item.get("location").toString());
		intent.putExtra("content", content_item.get("content").toString());
		intent.putExtra("img_count", Integer.parseInt(content_item.get("img_count").toString()));
		intent.putExtra("up", Integer.parseInt(content_item.get("up").toString()));
		intent.putExtra("viewed", Integer.parseInt(content_item.get("viewed").toString()));
		startActivity(intent);
	}

	/**
	 * Switches mode; asking for the current mode does nothing. Otherwise it clears the list and
	 * cursors as onRefresh does, then requests the first page of the new mode. In nearby mode with
	 * unknown area names it shows a message and stops.
	 */
	public void ChangeMethod(short opt) {
		if (opt == curr_opt) {
			;
		} else {
			curr_opt = opt;
			
			has_more = true;
			floor = 1;
			content.clear();
			adapter.notifyDataSetChanged();
			last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
			rec_value = Integer.MAX_VALUE;
			is_refresh = true;
			distance = 0;
			
			if(curr_opt == 1){
				if(AppConfig.MAIN_AREA_NAME == null || AppConfig.MAIN_AREA_NAME.length() <= 0 || AppConfig.SECOND_AREA_NAME == null || AppConfig.SECOND_AREA_NAME.length() <= 0)
				{					
					AppConfig.PrintInfo(getActivity(), "暂未获得您的地址，请稍后再试");
					// curr_opt has already changed and content has been cleared, so the list stays
					// empty in nearby mode until a later refresh.
					return;
				}
				TakeCurrentPosition();
			}
			
			// onPostExecute cancels whichever dialog this field refers to when the latest reply
			// arrives.
			progress_dialog= new ProgressDialog(getActivity());//弹出请等待对话框
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在拉取...");// 设置ProgressDialog 提示信息
			progress_dialog.setIcon(R.drawable.ic_launcher);// 设置ProgressDialog 图标
			progress_dialog.setIndeterminate(false);// 设置ProgressDialog 的进度条是否不明确
			progress_dialog.setCancelable(true);// 设置ProgressDialog 是否可以按退回按键取消
			progress_dialog.show();
			// Modes 2 and 3 send cursors that were just reset, so their first page starts from the
			// top.
			switch (curr_opt) {
			case 1:
				try {
					String urlStr;
					// 设置相关属性
					urlStr = AppConfig.ServerURL + "here_near_by";
					urlStr = urlStr + "?Version="
							+ URLEncoder.encode(Integer.toString(1), "UTF-8");
					urlStr = urlStr + "&MainArea="
							+ URLEncoder.encode(MainArea, "UTF-8");
					urlStr = urlStr + "&Lat="
							+ URLEncoder.encode(Double.toString(Lat), "UTF-8");
					urlStr = urlStr + "&Lng="
							+ URLEncoder.encode(Double.toString(Lng), "UTF-8");
					urlStr = urlStr + "&Distance="
							+ URLEncoder.encode(Integer.toString(distance), "UTF-8");
					new FetchCardTask().execute(urlStr);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					String urlStr;
					// 设置相关属性
					urlStr = AppConfig.ServerURL + "here_get_ground";
					urlStr = urlStr + "?Version="
							+ URLEncoder.encode(Integer.toString(1), "UTF-8");
					urlStr = urlStr + "&Value="
							+ URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
					urlStr = urlStr + "&Opt=0";
					new FetchCardTask().execute(urlStr);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					String urlStr;
					// 设置相关属性
					urlStr = AppConfig.ServerURL + "here_get_ground";
					urlStr = urlStr + "?Version="
							+ URLEncoder.encode(Integer.toString(1), "UTF-8");
					urlStr = urlStr + "&Value="
							+ URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
					urlStr = urlStr + "&Opt=1";
					new FetchCardTask().execute(urlStr);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	@Override
	public void onRefresh() {//下拉刷新需要的方法
		srl_new_frag.setRefreshing(true);
		has_more = true;
		floor = 1;
		content.clear();
		adapter.notifyDataSetChanged();
		last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
		rec_value = Integer.MAX_VALUE;
		is_refresh = true;
		distance = 0;
		
		if(curr_opt == 1){
			if(AppConfig.MAIN_AREA_NAME == null || AppConfig.MAIN_AREA_NAME.length() <= 0 || AppConfig.SECOND_AREA_NAME == null || AppConfig.SECOND_AREA_NAME.length() <= 0)
			{					
				AppConfig.PrintInfo(getActivity(), "暂未获得您的地址，请稍后再试");
				// Without this the spinner would keep turning, because no task runs to stop it.
				srl_new_frag.setRefreshing(false); 
				return;
			}
			TakeCurrentPosition();
		}
		
		progress_dialog= new ProgressDialog(getActivity());//弹出请等待对话框
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");// 设置ProgressDialog 提示信息
		progress_dialog.setIcon(R.drawable.ic_launcher);// 设置ProgressDialog 图标
		progress_dialog.setIndeterminate(false);// 设置ProgressDialog 的进度条是否不明确
		progress_dialog.setCancelable(true);// 设置ProgressDialog 是否可以按退回按键取消
		progress_dialog.show();
		switch (curr_opt) {
		case 1:
			try {
				String urlStr;
				// 设置相关属性
				urlStr = AppConfig.ServerURL + "here_near_by";
				urlStr = urlStr + "?Version="
						+ URLEncoder.encode(Integer.toString(1), "UTF-8");
				urlStr = urlStr + "&MainArea="
						+ URLEncoder.encode(MainArea, "UTF-8");
				urlStr = urlStr + "&Lat="
						+ URLEncoder.encode(Double.toString(Lat), "UTF-8");
				urlStr = urlStr + "&Lng="
						+ URLEncoder.encode(Double.toString(Lng), "UTF-8");
				urlStr = urlStr + "&Distance="
						+ URLEncoder.encode(Integer.toString(distance), "UTF-8");
				new FetchCardTask().execute(urlStr);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				String urlStr;
				// 设置相关属性
				urlStr = AppConfig.ServerURL + "here_get_ground";
				urlStr = urlStr + "?Version="
						+ URLEncoder.encode(Integer.toString(1), "UTF-8");
				urlStr = urlStr + "&Value="
						+ URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
				urlStr = urlStr + "&Opt=0";
				new FetchCardTask().execute(urlStr);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				String urlStr;
				// 设置相关属性
				urlStr = AppConfig.ServerURL + "here_get_ground";
				urlStr = urlStr + "?Version="
						+ URLEncoder.encode(Integer.toString(1), "UTF-8");
				urlStr = urlStr + "&Value="
						+ URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
				urlStr = urlStr + "&Opt=1";
				new FetchCardTask().execute(urlStr);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Every load runs its own task. Results are appended to content on the UI thread. A refresh or
	 * a mode change replaces the pending task, whose reply is then dropped, and no further page is
	 * asked for while one is pending.
	 */
	private class FetchCardTask extends AsyncTask<String, Void, String> {
		InputStream inputStream = null;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread inside execute(). fetch_task therefore names the
			// newest task before any earlier task's onPostExecute can run.
			fetch_task = this;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// A null stream from openHttpConnGet is handled like an IOException: the result is
				// null.
				inputStream = AppConfig.openHttpConnGet(params[0]);
				if (inputStream == null) {
					return null;
				} else {
					result = AppConfig.ReadInputStream(inputStream);
				}
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A superseded reply is dropped without touching the dialog or the list. This keeps
			// stale rows out of a list that was just cleared.
			if (this != fetch_task)
				return;
			fetch_task = null;
			if(progress_dialog != null)
			{
				progress_dialog.cancel();
			}
			
			// Spinners stop before the reply is checked, so an empty or failed reply still ends
			// the refresh, with no message shown.
			srl_new_frag.setRefreshing(false); // 表示刷新结束，进度条隐藏
			
			if (result == null || result.length() <= 0){
				return;
			}
			// A reply starts with '0' on success, followed by a JSON object whose integer status
			// is 0 and whose item_list holds the cards. Any other leading character or status adds
			// nothing.
			if (result.charAt(0) == '0')  //服务器正确返回数据
			{
				result = result.substring(1);
				JSONTokener parser = new JSONTokener(result);
				JSONObject root;
				try {
					root = (JSONObject) parser.nextValue();
					char status = (char) root.getInt("status"); // 0表示成功

					switch (status) {
					case 0:
						JSONArray item_list = root.getJSONArray("item_list");
						if (item_list.length() > 0) {
							for (int index = 0; index < item_list.length(); ++index) {
								JSONObject item_content = item_list
										.getJSONObject(index);
								int is_top = item_content.getInt("is_top");
								// On scroll pages pinned items are skipped, so they appear only on
								// the first page.
								if (is_top == 1 && !is_refresh) continue;
								HashMap<String, Object> content_item = new HashMap<String, Object>();
								content_item.put("floor", floor);
								content_item.put("id", item_content.getInt("id"));
								content_item.put("img_count", item_content.getInt("img_count"));
								content_item.put("post_time", item_content.getLong("post_time"));
								content_item.put("viewed", item_content.getInt("viewed"));
								content_item.put("author", item_content.getString("author"));
								content_item.put("up", item_content.getInt("up"));
								content_item.put("down", item_content.getInt("down"));
								content_item.put("content", item_content.getString("content"));
								// Only pinned rows get the "is_top" key; CardAdapter clears the
								// label for the others.
								if(is_top == 1){
									content_item.put("is_top", "置顶");
								}
								long post_seconds = item_content.getLong("post_time");
								long current_seconds = System.currentTimeMillis()/ 1000;
								// A post 3,888,000 s old is 45 days, shown as "1月前". 400 days
								// gives "1年前", and 30 days still gives "30天前". A post time in the
								// future clamps to 0, giving "0天前".
								int post_days = (int) ((current_seconds - post_seconds) / 86400); // 86400秒/天

								if(post_days <= 0){
									post_days = 0;
								}

								String when_posted;
								if (post_days <= 30)
								{
									when_posted = post_days + "天前";
								} else if (post_days <= 365) // 一年以内
								{
									when_posted = post_days / 30 + "月前";
								} 
								else {
									when_posted = post_days / 365 + "年前";
								}

								content_item.put("day", when_posted);
								
								String location = null;
								// Location is built as main.second.third, with the main area
								// passed through REVERSE_MAIN_AREA. getString throws when a key is
								// missing, which ends this loop. Items added before that remain in
								// content, and the catch below notifies the adapter of them.
								String input_main_area = item_content.getString("main_area");
								if(input_main_area != null){
									location = AppConfig.REVERSE_MAIN_AREA(input_main_area);
								}
								input_main_area = item_content.getString("second_area");
								if(input_main_area != null){
									location = location + "." + input_main_area;
								}
								input_main_area = item_content.getString("third_area");
								if(input_main_area != null){
									location = location + "." + input_main_area;
								}
								content_item.put("area",  location + "--" + when_posted);
								content_item.put("location",  location);		

								// Moves the cursor of the current mode so the next page request
								// continues after this reply.
								switch(curr_opt){
								case 1:
									int tmp_distance = item_content.getInt("distance");
									
									if(tmp_distance > distance)
									{
										distance = tmp_distance;
									}
									// 999 shows "999m". For 1234, 1234/1000*10 = 12.34, which
									// rounds to 12 and divides back to 1.2, giving "1.2km".
									if(tmp_distance < 1000){
										content_item.put("distance",
												tmp_distance + "m");
									}
									else{
										content_item.put("distance",
												(double) Math.round((float)tmp_distance / 1000 * 10) / 10 + "km");
									}
									break;
								case 2:
									// Pinned items are left out, so their post time never moves
									// the time cursor.
									if(is_top == 0 && last_refresh_time > post_seconds)
									{
										last_refresh_time = post_seconds;
									}
									break;
								case 3:
									if(rec_value > item_content.getInt("up"))
									{
										rec_value = item_content.getInt("up");
									}
									break;
								}

								// The row is added only after every field is read. A missing key
								// throws before the add, so no half-built row reaches content.
								content.add(content_item);
								++floor;
							}
							adapter.notifyDataSetChanged();
						}
						else{			
							AppConfig.PrintInfo(getActivity(), "没有更多");
							has_more = false;
						}
						break;
					}

				} catch (JSONException e) {
					// Rows added before the exception are still shown.
					adapter.notifyDataSetChanged();
					e.printStackTrace();
				}
			}
		}
	}
	
	private class ListViewListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// More is fetched only when scrolling stops with the last row visible, has_more
				// is still true and no request is pending.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// is_refresh goes false here, so pinned items in the next reply are skipped.
					if(has_more && fetch_task == null){
						// 表示我们正在到达底部，很有可能需要拉取更多
					
						AppConfig.PrintInfo(getActivity(), "正在拉取更多");
						is_refresh = false;
						switch (curr_opt) {
						case 1:
							// distance already holds the largest distance received, so
							// incrementing it asks for cards beyond the last one shown.
							++distance;
							try {
								String urlStr;
								// 设置相关属性
								urlStr = AppConfig.ServerURL + "here_near_by";
								urlStr = urlStr + "?Version="
										+ URLEncoder.encode(Integer.toString(1), "UTF-8");
								urlStr = urlStr + "&MainArea="
										+ URLEncoder.encode(MainArea, "UTF-8");
								urlStr = urlStr + "&Lat="
										+ URLEncoder.encode(Double.toString(Lat), "UTF-8");
								urlStr = urlStr + "&Lng="
										+ URLEncoder.encode(Double.toString(Lng), "UTF-8");
								urlStr = urlStr + "&Distance="
										+ URLEncoder.encode(Integer.toString(distance), "UTF-8");
								new FetchCardTask().execute(urlStr);

							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						case 2:
							try {
								String urlStr;
								// 设置相关属性
								urlStr = AppConfig.ServerURL + "here_get_ground";
								urlStr = urlStr + "?Version="
										+ URLEncoder.encode(Integer.toString(1), "UTF-8");
								// Same request as the first page, now carrying the lowered time
								// cursor.
								urlStr = urlStr + "&Value="
										+ URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
								urlStr = urlStr + "&Opt=0";
								new FetchCardTask().execute(urlStr);

							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						case 3:
							try {
								String urlStr;
								// 设置相关属性
								urlStr = AppConfig.ServerURL + "here_get_ground";
								urlStr = urlStr + "?Version="
										+ URLEncoder.encode(Integer.toString(1), "UTF-8");
								// Same request as the first page, now carrying the lowered
								// up-count cursor.
								urlStr = urlStr + "&Value="
										+ URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
								urlStr = urlStr + "&Opt=1";
								new FetchCardTask().execute(urlStr);

							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						}
					}	
				}
				break;
			}

		}

		/**
		 * Paging is decided only when scrolling stops, in onScrollStateChanged.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}
	
	private class CardAdapter extends BaseAdapter {
		private Context context = null;
		private List<HashMap<String, Object>> cardList = null;

		private LayoutInflater inflater = null;

		/**
		 * Keeps a reference to the list rather than a copy, so changes made through content show
		 * up here.
		 */
		public CardAdapter(Context context,
				List<HashMap<String, Object>> cardList) {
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
			// Row position is used as the id, since rows carry no stable key besides their index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardHolder holder;

			// Row views are recycled. CardHolder caches the child views, and the typeface is
			// applied only when a row is first inflated.
			if (null == convertView) {
				holder = new CardHolder();
				convertView = inflater.inflate(R.layout.card_item_list, null);

				holder.iv_back = (ImageView) convertView.findViewById(R.id.iv_card_item_list_back);
				holder.tv_day = (TextView) convertView.findViewById(R.id.tv_card_item_list_time); // 发布时间
				holder.tv_viewed = (TextView) convertView
						.findViewById(R.id.tv_card_item_list_viewed);
				holder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_card_item_list_head);
				holder.tv_top = (TextView) convertView
						.findViewById(R.id.tv_card_item_list_is_top);
				holder.tv_author = (TextView) convertView.findViewById(R.id.tv_card_item_list_user); // 用户
				holder.tv_area = (TextView) convertView
						.findViewById(R.id.tv_card_item_list_location); // 地点
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_card_item_list_content);
				holder.tv_content.setTypeface(face);
				holder.tv_dis = (TextView) convertView
						.findViewById(R.id.tv_card_item_list_distance); // 距离
				holder.tv_show_up = (TextView) convertView
						.findViewById(R.id.tv_card_item_list_show_up);
				convertView.setTag(holder);
			} else {
				holder = (CardHolder) convertView.getTag();
			}

			// Rows are read by the same keys onPostExecute puts, and "day", "viewed", "author",
			// "area", "content" and "post_time" are present on every row.
			HashMap<String, Object> card = cardList.get(position);
			holder.tv_day.setText(card.get("day").toString());

			holder.tv_viewed.setText(card.get("viewed").toString());

			// tv_top shows the pinned label, and is cleared for a recycled row of an ordinary item.
			if (card.get("is_top") != null)
			{
				holder.tv_top.setText(card.get("is_top").toString());
			}
			else
			{
				holder.tv_top.setText("");
			}

			holder.tv_author.setText(card.get("author").toString());
			
			holder.tv_area.setText(card.get("area").toString());

			holder.tv_content.setText(card.get("content").toString());

			// Only nearby replies put a "distance" key, and it is shown only while in mode 1.
			// Otherwise the distance views are hidden, which also resets a recycled row.
			if (card.get("distance") != null && curr_opt == 1) {
				holder.tv_show_up.setVisibility(View.VISIBLE);
				holder.tv_show_up.setText(card.get("distance").toString());
			} else {
				holder.tv_dis.setVisibility(View.GONE);
				holder.tv_show_up.setVisibility(View.GONE);
			}
			
			long post_time = Long.parseLong(card.get("post_time").toString());
			
			String art_img_url = null;

			// For author "ab" the avatar URL is UserHeadURL + "/ab_0", with the author name
			// URL-encoded.
			String head_base_url = AppConfig.UserHeadURL + "/";
			try {
				art_img_url = head_base_url	+ URLEncoder.encode(card.get("author").toString(), "UTF-8");
				art_img_url = art_img_url	+ "_0";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			ImageLoader.getInstance().displayImage(art_img_url, holder.iv_head, head_options);
			
			// With post_time 123 and author "ab" the card picture URL is ImgServerURL +
			// "ab/_123_0".
			String art_img_name = "_" + post_time + "_0";

			try {
				art_img_url = AppConfig.ImgServerURL
						+ URLEncoder.encode(card.get("author").toString(), "UTF-8") + "/";
				art_img_url = art_img_url + art_img_name;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ImageLoader.getInstance().displayImage(art_img_url, holder.iv_back, back_options);

			return convertView;
		}

		/**
		 * Child views of one row, looked up once when the row is inflated and reused while it is
		 * recycled.
		 */
		private class CardHolder {
			private TextView tv_day; // 距离几月前
			private TextView tv_viewed; // 被浏览数量
			private TextView tv_top; // 是否置顶
			private TextView tv_author; // 作者
			private TextView tv_content; // 文章内容
			private TextView tv_area; // 作者所处区域 、多少时间前
			private TextView tv_dis;
			private TextView tv_show_up;
			private ImageView iv_head;
			private ImageView iv_back;
		}
	}
}

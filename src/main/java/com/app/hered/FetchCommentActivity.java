/*
 * Shows the comments on one card as a numbered list, loads further pages as the user scrolls to
 * the bottom, and posts new comments that can contain face images. onCreate reads the user and
 * session key from shared preferences and the card id and author from the launching intent, then
 * starts the first FetchCommentTask; onRefresh and the scroll listener start later ones. Each
 * fetch reply is a '0'-prefixed JSON text whose items become row maps appended to the content list
 * that CommentAdapter draws. LatestTime, CurrLevel, has_more and fetch_task carry the paging state
 * from one request to the next. Sending goes through onClickDoComment, which checks the text and
 * runs DoCommentTask to POST a form. Tapping the face grid inserts bracketed face text shown as an
 * image, and the adapter turns the same bracketed text back into images in each row.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FetchCommentActivity extends ListActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Largest post_time seen in any fetched row, sent as the LatestTime parameter of the next page
	 * request; it is 0 on the first request and after a refresh.
	 */
	private long LatestTime = 0;
	/**
	 * Floor number the next fetched row receives, counting from 1. While it is 1, no rows have
	 * been loaded since the last reset, so a non-empty reply clears the list before adding rows.
	 */
	private int CurrLevel = 1;
	private Dialog load_dig = null;
	/**
	 * Cleared when a fetch returns an empty item_list, which stops the scroll listener from asking
	 * for more until onRefresh sets it back.
	 */
	private boolean has_more = true;
	/** The latest page request, until its reply arrives; a reply to an older one is dropped. */
	private FetchCommentTask fetch_task = null;
	private DisplayImageOptions options = null;
	private SwipeRefreshLayout srl_fetch_comment = null;
	
	private String user_name;
	private long session_key;
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor; 
	private CommentAdapter adapter;
	private String card_author;
	private GridView gv_face_panel;
	private SimpleAdapter gv_adapter;
	private ListView lv_self;
	private int card_id;	
	/**
	 * Row maps shared with CommentAdapter, which keeps this same list, so adding to or clearing it
	 * here and then calling notifyDataSetChanged is what updates the screen. Each map holds level,
	 * real_author, author, send_time, content and id.
	 */
	private ArrayList<HashMap<String, Object>> content;
	private ProgressDialog progress_dialog;
	
	/**
	 * Text captured when send is pressed; the background POST reads this field rather than the
	 * EditText.
	 */
	private String comment_content;
	
	EditText et_send_content;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.fetch_comment);
		shared_data = getSharedPreferences("hered", MODE_PRIVATE);
		editor = shared_data.edit();
		user_name = shared_data.getString("user", null);
		// Without a stored user name the activity acts as the guest name 游客, which the list and
		// the POST body also use; session_key falls back to 0.
		if(user_name == null || user_name.length() <= 0) {
			user_name = "游客";
		}
		session_key = shared_data.getLong("session_key", 0);
		
		Intent intent = getIntent();
		card_id = intent.getIntExtra("card_id", 0);
		card_author = intent.getStringExtra("card_author");
		// A card id above 0 and a non-empty author are required, because every request and the
		// author badge depend on them; otherwise a message is shown and the activity closes at
		// once.
		if(card_id <= 0 || card_author == null || card_author.length() <=0) {
			AppConfig.PrintInfo(this, "出现意外问题");
			finish();
		}
		else {
			lv_self = this.getListView();
			lv_self.setOnScrollListener(new ListViewListener());
			et_send_content = (EditText) findViewById(R.id.et_send_content_content);
			et_send_content.setHint("评论内容4-120字");
			gv_face_panel = (GridView) findViewById(R.id.gv_sned_content_face_panel);
			// Each face_content map supplies an img and a text value, bound to the icon and the
			// label of one grid cell.
			gv_adapter = new SimpleAdapter(this, AppConfig.face_content, R.layout.face_grid_item, new String[]{"img", "text"}, 
					new int[]{R.id.iv_face_grid_item_face, R.id.tv_face_grid_item_text});
			gv_face_panel.setAdapter(gv_adapter);
			gv_face_panel.setOnItemClickListener(this);
			
			srl_fetch_comment = (SwipeRefreshLayout)findViewById(R.id.srl_fetch_comment);
			srl_fetch_comment.setColorScheme(R.color.bg_main_head_font_pressed, R.color.bg_white, 
										 R.color.bg_main_head_font_pressed, R.color.bg_white);
			// The spinner and the progress dialog stay up until the first FetchCommentTask
			// finishes, whatever its outcome.
			srl_fetch_comment.setRefreshing(true);
			srl_fetch_comment.setOnRefreshListener(this);
			
			ActionBar actionBar = getActionBar();
			if(actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			content = new ArrayList<HashMap<String, Object>>();
			adapter = new CommentAdapter(this, content);
	        setListAdapter(adapter);
	        
	        // Shared by every head image in the adapter: the image is stretched to the view,
	        // decoded as RGB_565, and cached in memory and on disk, with default_face shown while
	        // loading or on failure.
	        options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_face)	
			.showImageOnFail(R.drawable.default_face)	
			.cacheInMemory(true)			
			.cacheOnDisk(true)				
			.bitmapConfig(Bitmap.Config.RGB_565)	
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)	
			.build();	
	        
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在拉取评论，请稍后...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			progress_dialog.setCancelable(true);
			progress_dialog.show();
			try {
				// This is the same URL that onRefresh and the scroll listener build, with
				// LatestTime still 0 here. URLEncoder leaves the digits unchanged, and its
				// UnsupportedEncodingException is what the IOException catch receives.
				String request_url = AppConfig.ServerURL + "here_fetch_comment";
				request_url += "?LatestTime=" + LatestTime;
				request_url += "&CardId=" + URLEncoder.encode(Integer.toString(card_id), "UTF-8"); 
				request_url += "&Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
				new FetchCommentTask().execute(request_url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	
	/**
	 * Both the home arrow and the menu's return item close the screen with a slide animation; true
	 * is returned for every item, handled or not.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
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
	public void onListItemClick(ListView l, View v, int position, long id) {
		// real_author is read instead of author because author holds 作者 for rows written by the
		// card's author.
		String target = content.get(position).get("real_author").toString();
		if(target.compareTo("游客") == 0) {
			AppConfig.PrintInfo(getBaseContext(), "无法查看匿名用户");
			return;
		}
		
		if(user_name.compareTo(target) == 0) {
			AppConfig.PrintInfo(getBaseContext(), "请回个人空间查看自己");
			return;
		}
		
		// The profile screen is reached through an implicit intent action, with the target user
		// name as its only extra.
		Intent intent = new Intent("HeredUserInfo");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target", target);
		startActivity(intent);
	}
	
	
	public void onClickSendContent(View view) {
		// Dispatch by view id: the face button toggles the face grid between shown and gone, and
		// the send button starts posting.
		switch (view.getId()) {
		case R.id.iv_send_content_face:
			if(gv_face_panel.getVisibility() == View.GONE) {
				gv_face_panel.setVisibility(View.VISIBLE);
			}
			else {
				gv_face_panel.setVisibility(View.GONE);
			}
			break;
		case R.id.bt_send_content_send:
			onClickDoComment();
			break;
		default:
			break;
		}
	}
	
	
	private void onClickDoComment() {
		if(user_name == null || user_name.length() <= 0) {
			user_name = "游客";
		}
		comment_content = et_send_content.getText().toString();
		// Only lengths 4 to 119 pass these two checks. Each face counts as the full length of its
		// "[name]" text.
		if(comment_content == null || comment_content.length() < 4) {
			AppConfig.PrintInfo(getBaseContext(), "评论字数不能少于4个字");
			return;
		}
		
		if(comment_content.length() >= 120) {
			AppConfig.PrintInfo(getBaseContext(), "您的输入超出120字");
			return;
		}
		
		// A new dialog replaces the field, and DoCommentTask dismisses whatever the field holds
		// when it finishes.
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在提交...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		String url = AppConfig.ServerURL + "here_do_card_comment";
		new DoCommentTask().execute(url);
	}
	
	
	/**
	 * Returns the reply stream only for HTTP 200; any other status gives null, and any exception
	 * inside the request is rethrown as a plain IOException.
	 */
	private InputStream openDoCommentPost(String http_url) throws IOException {
		URL url = new URL(http_url);
		InputStream in = null;
		URLConnection conn = url.openConnection();
		if(!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not a Http Connection");
		}
		try {
			HttpURLConnection http_conn = (HttpURLConnection) conn;
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
			http_conn.connect();
			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
			
			// Form body of five fields with each name and value URL-encoded, so the bytes written
			// are ASCII whatever the default charset is.
			String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(user_name, "UTF-8") + "&" +
					URLEncoder.encode("CardId", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(card_id), "UTF-8") + "&" +
					URLEncoder.encode("CommentContent", "UTF-8") + "=" + URLEncoder.encode(comment_content, "UTF-8") + "&" +
					URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(session_key), "UTF-8") + "&" +
					URLEncoder.encode("CardAuthor", "UTF-8") + "=" + URLEncoder.encode(card_author, "UTF-8");
			output.write(all_content.getBytes());
			output.flush();
			output.close();
			if(http_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = http_conn.getInputStream();
			}
		} catch(Exception e){
			throw new IOException("error connecting");
		}
		return in;
	}

	
	/**
	 * Posts the comment off the UI thread and reports the outcome on the UI thread once the reply
	 * is read.
	 */
	private class DoCommentTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				input_stream = openDoCommentPost(params[0]);
				if(input_stream == null) {
					result = null;
				}
				else {
					result = AppConfig.ReadInputStream(input_stream);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return result;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			progress_dialog.dismiss();	
			// A null result covers both a failed connection and a non-200 reply, and both show the
			// same failure message.
			if(result == null || result.length() <= 0) {
				AppConfig.PrintInfo(getBaseContext(), "失败");
				return;
			}
			// A leading '0' marks a valid reply; the JSON body follows it
			char status = result.charAt(0);
			if(status == '0') {
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject) parser.nextValue();
					// The JSON status must be 0 before result is read: 1 means accepted, clears
					// the input and resets its hint, 2 shows failure, and any other value shows
					// nothing.
					status = (char) root.getInt("status");	
					if(status == 0) {
						int business_status = root.getInt("result");
						switch (business_status) {
						case 1:
							AppConfig.PrintInfo(getBaseContext(), "评论成功！,请稍后查看！");
							et_send_content.setText("");
							et_send_content.setHint("评论内容4-120字");
							break;
						case 2:
							AppConfig.PrintInfo(getBaseContext(), "失败");
							break;
						default:
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}		
		}
	}
	
	
	/**
	 * Fetches one page of comments for the card and appends it to the list; fetch_task marks which
	 * single request counts as current.
	 */
	private class FetchCommentTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread when execute is called, so a later task overwrites this field
			// before its own request starts.
			fetch_task = this;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if(input_stream == null) {
					result = null;
				}
				else {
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
			if(this != fetch_task) {
				return;
			}
			// Clearing the field before parsing lets the scroll listener start the next page
			// whatever this reply contains.
			fetch_task = null;
			if(progress_dialog != null) {
				progress_dialog.cancel();
			}
			
			if(load_dig != null) {
				load_dig.dismiss();
			}
			srl_fetch_comment.setRefreshing(false);
			// An empty or failed reply only stops the spinner and leaves the paging state as it
			// was, so stopping at the bottom again sends the same request.
			if(result == null || result.length() <= 0) {
				return;
			}
			char status = result.charAt(0);
			if(status == '0') {
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject) parser.nextValue();
					status = (char) root.getInt("status");	
					if(status == 0) {
						JSONArray item_list = root.getJSONArray("item_list");
						if(item_list.length() > 0) {
							if(CurrLevel == 1)  {
								content.clear();
								adapter.notifyDataSetChanged();
							}
							// Focus_Level is the floor of the first new row, and floor n sits at
							// index n-1. Example: after floors 1-10, Focus_Level is 11 and
							// setSelection goes to index 10, which is floor 11.
							int Focus_Level = CurrLevel;
							for(int i = 0; i < item_list.length(); i++) {
								JSONObject item_content = item_list.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("level", Integer.toString(CurrLevel) + "楼");
								String comment_author = item_content.getString("commenter");
								map.put("real_author", comment_author);
								// Rows by the card's author show 作者 in place of the name, while
								// real_author keeps the name for profile lookups and head images.
								if(card_author != null && card_author.compareTo(comment_author) == 0) {
									map.put("author", "作者");
								}
								else {
									map.put("author", comment_author);
								}
								map.put("send_time", AppConfig.ConverUnixTime2Str(item_content.getLong("post_time")));
								map.put("content", item_content.getString("content"));
								map.put("id", item_content.getInt("id"));
								content.add(map);
								// LatestTime keeps the maximum post_time, not the last one read,
								// so the order of rows in the reply does not change it.
								if(LatestTime < item_content.getLong("post_time")) {
									LatestTime = item_content.getLong("post_time");
								}
								CurrLevel++;
							}	
							adapter.notifyDataSetChanged();	
							lv_self.setSelection(Focus_Level - 1);
						}
						else {
							// An empty page ends paging: has_more stays false until onRefresh.
							AppConfig.PrintInfo(getBaseContext(), "没有更多");
							has_more = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}		
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity here and still passes the key on to the default handling.
			finish();
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onRefresh() {	
		// Resets all paging state and empties the list before fetching the first page again. The
		// new task becomes fetch_task, so a page still pending from before is dropped when it
		// arrives.
		LatestTime = 0;
		CurrLevel = 1;
		has_more = true;
		content.clear();
		adapter.notifyDataSetChanged();	
		srl_fetch_comment.setRefreshing(true);
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在刷新，请稍后...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		try {
			String request_url = AppConfig.ServerURL + "here_fetch_comment";
			request_url += "?LatestTime=" + LatestTime;
			request_url += "&CardId=" + URLEncoder.encode(Integer.toString(card_id), "UTF-8"); 
			request_url += "&Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
			new FetchCommentTask().execute(request_url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private class ListViewListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Reaching the bottom of the list loads the next page, unless one is on its way
				if(view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// fetch_task is non-null while a page is pending, which keeps repeated stops
					// at the bottom from sending the same request twice.
					if(has_more == true && fetch_task == null && card_id > 0) {
						AppConfig.PrintInfo(getBaseContext(), "正在拉取更多");
						try {
							String request_url = AppConfig.ServerURL + "here_fetch_comment";
							request_url += "?LatestTime=" + LatestTime;
							request_url += "&CardId=" + URLEncoder.encode(Integer.toString(card_id), "UTF-8"); 
							request_url += "&Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
							new FetchCommentTask().execute(request_url);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				break;
			default:
				break;
			}
		}
	}

	
	/**
	 * Draws the shared row maps as comment rows with a head image, author, time, floor, comment id
	 * and inline face images.
	 */
	private class CommentAdapter extends BaseAdapter {
		
		private Context context = null;  
		private List<HashMap<String, Object>> commentList = null;  
		private LayoutInflater inflater = null;  	
		
		public CommentAdapter(Context context, List<HashMap<String, Object>> commentList) {  
		    this.context = context;  
		    this.commentList = commentList;  
		    inflater = LayoutInflater.from(this.context);  
		}  
	
		@Override  
		public int getCount() {  
		    return commentList.size();  
		}  
	
		@Override  
		public Object getItem(int position) {  
		    return commentList.get(position);   
		}  
	
		@Override  
		public long getItemId(int position) {  
		    // The row id is the position itself; the comment's server id is shown in its own text
		    // view instead.
		    return position;  
		}
		
		private class CommentHolder {  
		    private ImageView iv_head;  
		    private TextView tv_content;  
		    private TextView tv_time;  
		    private TextView tv_author;  
		    private TextView tv_level;
		    private TextView tv_id;
		}  
	
		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {  
		    CommentHolder commentHolder = null;  
		    // Rows are recycled, and the CommentHolder tag stores the looked-up child views.
		    if (convertView == null) {  
		        commentHolder = new CommentHolder();    
		        convertView = inflater.inflate(R.layout.comment_item_list, null);  
		        commentHolder.iv_head = (ImageView)convertView.findViewById(R.id.iv_comment_item_head);  
		        commentHolder.tv_author = (TextView)convertView.findViewById(R.id.tv_comment_item_author);  
		        commentHolder.tv_time = (TextView)convertView.findViewById(R.id.tv_comment_item_time);  
		        commentHolder.tv_content = (TextView)convertView.findViewById(R.id.tv_comment_item_content);  
		        commentHolder.tv_level = (TextView)convertView.findViewById(R.id.tv_comment_item_floor);
		        commentHolder.tv_id = (TextView)convertView.findViewById(R.id.tv_comment_item_id);
		        convertView.setTag(commentHolder);  
		    }  
		    else {  
		        commentHolder = (CommentHolder)convertView.getTag();  
		    }  
		    HashMap<String, Object> item = commentList.get(position);  
		    commentHolder.tv_author.setText(item.get("author").toString()); 
		    
		    // Replace every [face_name] in the text with its face image
		    String src_content = item.get("content").toString();
		    SpannableString sp = new SpannableString(src_content);
            int curr_head = 0;
            while(true)
            {
            	// Example with "a[x]b[]": start is 1 and end is 3, so x becomes a span over "[x]"
            	// if FaceText2ImgRes knows it; next, start is 5 and end is 6, so the empty
            	// brackets are skipped; then no '[' remains and the loop ends.
            	int start = src_content.indexOf('[', curr_head);
            	if(start < 0)
            	{
            		break;
            	}
            	
            	// The search resumes right after '[' rather than after ']', so in "[[a]" both "[a"
            	// and then "a" are looked up.
            	curr_head = start + 1;
            	int end = src_content.indexOf(']', curr_head);
            	if(end < 0)
            	{
            		break;
            	}
            	
            	if(start + 1 < end)
            	{
            		String face_name = src_content.substring(start + 1, end);
            		if(face_name != null && face_name.length() > 0)
            		{
            			int img_res = AppConfig.FaceText2ImgRes(face_name);
            			// A negative resource id means the name is not a face, and the text stays
            			// as typed; each known face is drawn 20dp square, aligned to the bottom of
            			// the line.
            			if(img_res >= 0)
            			{
            				Drawable my_face = getResources().getDrawable(img_res);	
							my_face.setBounds(0, 0, AppConfig.dip2px(getBaseContext(), 20), 
									  AppConfig.dip2px(getBaseContext(), 20));	
							ImageSpan span = new ImageSpan(my_face, ImageSpan.ALIGN_BOTTOM);	
							sp.setSpan(span, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            			}
            		}
            	}
            }
		    commentHolder.tv_content.setText(sp);  
		    commentHolder.tv_time.setText(item.get("send_time").toString());  
		    commentHolder.tv_level.setText(item.get("level").toString());
		    commentHolder.tv_id.setText(item.get("id").toString());
		    
		    // Named users load a head image from UserHeadURL, a slash, the URL-encoded name and
		    // "_0", through the shared display options.
		    if(item.get("real_author").toString().compareTo("游客") != 0)
		    {	
		    	String target_url = AppConfig.UserHeadURL + "/";
		    	try {
					target_url += URLEncoder.encode(item.get("real_author").toString(), "UTF-8");
					target_url += "_0";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    	ImageLoader.getInstance().displayImage(target_url, commentHolder.iv_head, options);	
		    }
		    else
		    {
		    	// Anonymous rows load the bundled default_face through the loader's drawable
		    	// scheme, which takes the resource id.
		    	String target_url = ImageDownloader.Scheme.DRAWABLE.wrap(Integer.toString(R.drawable.default_face));
		    	ImageLoader.getInstance().displayImage(target_url, commentHolder.iv_head, options);
		    }	    	    
		    return convertView;  
		}
	}


	/**
	 * The grid position indexes both face_content and img_array, which must stay in the same
	 * order. The whole "[text]" string carries one image span, so the field shows the picture
	 * while getText().toString(), and with it the POST body, yields the bracketed text that
	 * getView turns back into an image.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos,
			long rowid) {
		HashMap<String, Object> map = AppConfig.face_content.get(pos);
		String face_str = "[" + map.get("text").toString() + "]";
		SpannableString sp = new SpannableString(face_str);
		Drawable my_face = getResources().getDrawable(AppConfig.img_array[pos]);	
		my_face.setBounds(0, 0, AppConfig.dip2px(getBaseContext(), 20), 
				  AppConfig.dip2px(getBaseContext(), 20));	
		ImageSpan span = new ImageSpan(my_face, ImageSpan.ALIGN_BOTTOM);	
		sp.setSpan(span, 0, face_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		et_send_content.append(sp);
	}
}

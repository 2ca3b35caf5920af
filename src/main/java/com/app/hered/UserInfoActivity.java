/*
 * Shows another user's profile, fetched from the server by the name given in the intent extra
 * "target", and lets a logged-in viewer send that user a private message. onCreate checks the
 * target, binds the views, shows a spinner and starts UserInfoTask with a GET URL, and that task's
 * onPostExecute fills the views from a reply made of a leading '0' followed by JSON. Sending runs
 * from onClickSendContent through SendMsg, which validates the input, to SendChatTask, which posts
 * through openSendChatPost and stores accepted messages in tbchat. user_name and session_key are
 * read once from the "hered" preferences, while sender and recver are set by SendMsg and read
 * later on the task's threads.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the item-click listener of the emoticon grid that onCreate sets up.
 */
public class UserInfoActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private ProgressDialog progress_dialog;
	private ImageView iv_head;
	private TextView tv_name;
	private TextView tv_sex;
	private ImageView iv_sex;
	private TextView tv_posted;
	private TextView tv_self_desc;
	private LinearLayout ll_chat_panel;
	private EditText et_send_content;
	private GridView gv_face_panel;
	private SimpleAdapter gv_adapter;
	
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	
	private String user_name;
	private String target_name;
	
	private Typeface face;
	
	/**
	 * Profile values filled in by UserInfoTask and passed on by onClick to the detail screen.
	 * Until a reply succeeds, they keep these defaults: 0, or null for the strings.
	 */
	int card_count = 0;
	int sex;
	String city = null;
	String email = null;
	String self_desc = null;
	
	long reg_time = 0;
	char on_line = 0;
	long update_time = 0;
	
	/**
	 * Set by SendMsg, then read by openSendChatPost on the background thread and by SendChatTask
	 * when it inserts the row.
	 */
	private String sender;
	private String recver;
	private String content;
	/**
	 * Stays 0 when the preference is absent, and SendMsg refuses to send for any value of 0 or
	 * less.
	 */
	private long session_key;
	private long send_time;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		
		shared_data = this.getSharedPreferences("hered", Context.MODE_PRIVATE);
		editor = shared_data.edit();
		
		// A null user name stands for "not logged in" in the chat button and SendMsg checks.
		user_name = shared_data.getString("user", null);
		session_key =  shared_data.getLong("session_key", 0);
		
		target_name = this.getIntent().getStringExtra("target");
		// A missing or empty target ends the screen, and the return is needed because the code
		// below dereferences target_name.
		if(target_name == null || target_name.length() <= 0){
			AppConfig.PrintInfo(this, "获取用户信息错误");
			this.finish();
			return;
		}
		
		// compareTo returns 0 only for equal strings, so one's own profile is refused. A viewer
		// who is not logged in still gets the profile.
		if(user_name != null && user_name.compareTo(target_name) == 0){
			AppConfig.PrintInfo(this, "请去本人空间查看");
			this.finish();
		}
		else{
			face = Typeface.createFromAsset(this.getAssets(), "fonts/huawen_xingkai.TTF");
			iv_head = (ImageView)this.findViewById(R.id.iv_user_info_head);
			tv_name = (TextView)this.findViewById(R.id.tv_user_info_name);
			tv_name.setText(target_name);
			tv_sex = (TextView)this.findViewById(R.id.tv_user_info_sex);
			iv_sex = (ImageView)this.findViewById(R.id.iv_user_info_sex);
			tv_posted = (TextView)this.findViewById(R.id.tv_user_info_posted);
			tv_self_desc = (TextView)this.findViewById(R.id.tv_user_info_selfdesc);
			tv_self_desc.setTypeface(face);
			
			ll_chat_panel = (LinearLayout)this.findViewById(R.id.ll_user_info_chat_panel);
			et_send_content = (EditText)this.findViewById(R.id.et_send_content_content);
			
			gv_face_panel = (GridView)this.findViewById(R.id.gv_sned_content_face_panel);
			// Each entry of AppConfig.face_content maps its "img" and "text" values to the item's
			// image and text views. onItemClick uses the grid position as an index into this list.
			gv_adapter = new SimpleAdapter(this, AppConfig.face_content, R.layout.face_grid_item, 
					new String[]{"img", "text"}, new int[]{R.id.iv_face_grid_item_face, R.id.tv_face_grid_item_text});
			gv_face_panel.setAdapter(gv_adapter);
			gv_face_panel.setOnItemClickListener(this);
			
			
			ActionBar action_bar = this.getActionBar();
			if(action_bar != null){
				action_bar.setHomeButtonEnabled(true);
				action_bar.setDisplayHomeAsUpEnabled(true);
			}
			
			// UserInfoTask cancels this dialog through the field when its reply arrives.
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在拉取...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			progress_dialog.setCancelable(true);
			progress_dialog.show();
			
			String send_url;
			try {
				send_url = AppConfig.ServerURL + "here_user_info";
				// The query carries Version=1 and the encoded name. For example, the target "a b"
				// becomes TargetName=a+b.
				send_url += "?Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
				send_url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
				UserInfoTask user_info_task = new UserInfoTask();
				user_info_task.execute(send_url);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The shared AppConfig.SHOW_NEW_MSG flag is reset to 0 every time this screen leaves the
		// foreground.
		AppConfig.SHOW_NEW_MSG = 0;
	}
	
	public boolean onKeyDown(int key_code, KeyEvent key_event){
		// Back finishes the activity, and the event still goes on to the default handling.
		if(key_code == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(key_code, key_event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.only_return, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/**
	 * The detail case forwards whatever profile values are loaded at that moment. The chat button
	 * toggles the panel and its own label, and only opening the panel requires a login.
	 */
	public void onClick(View v){
		switch(v.getId()){
			case R.id.ll_user_info_detail:
				Intent intent = new Intent("HeredUserDetail");
				intent.putExtra("target", target_name);
				intent.putExtra("sex", sex);
				intent.putExtra("reg_time", reg_time);
				intent.putExtra("city", city);
				intent.putExtra("email", email);
				intent.putExtra("desc", self_desc);
				this.startActivity(intent);
				this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
				
			case R.id.ll_user_info_posted:
				Intent intent_posted = new Intent("HeredPostedCard");
				intent_posted.putExtra("target", target_name);
				this.startActivity(intent_posted);
				break;
				
			case R.id.btn_user_info_chat:
				if(ll_chat_panel.getVisibility() == View.VISIBLE){
					((Button)v).setText("私信");
					ll_chat_panel.setVisibility(View.GONE);
				}
				else{
					if(user_name == null){
						AppConfig.PrintInfo(this, "您未登陆，不能发送私信");
					}
					else{
						((Button)v).setText("隐藏");
						ll_chat_panel.setVisibility(View.VISIBLE);
					}
				}
				break;
		}
	}
	
	public void onClickSendContent(View v){
		switch(v.getId()){
			case R.id.iv_send_content_face:
				// Any state other than GONE, INVISIBLE included, counts as shown, so the grid is
				// hidden.
				if(gv_face_panel.getVisibility() == View.GONE){
					gv_face_panel.setVisibility(View.VISIBLE);
				}
				else{
					gv_face_panel.setVisibility(View.GONE);
				}
				break;
				
			case R.id.bt_send_content_send:
				this.SendMsg();
				break;
		}
	}
	
	/**
	 * sender, recver, content and send_time are assigned here before the task starts. The task
	 * keeps its own content, send_time and dialog, so a later send overwrites none of its values.
	 */
	public void SendMsg(){
		// The checks run in this order: receiver, login, session key, self-chat, empty text,
		// length. A 119-character message is sent, while a 120-character one is refused.
		recver = target_name;
		if(recver != null && recver.length() > 0){
			sender = user_name;
			if(sender != null && sender.length() > 0){
				if(session_key <= 0){
					AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
				}
				else if(sender.compareTo(recver) == 0){
					AppConfig.PrintInfo(getBaseContext(), "对不起，不能和自己私聊");
				}
				else{
					content = et_send_content.getText().toString();
					if(content != null && content.length() > 0){
						if(content.length() >= 120){
							AppConfig.PrintInfo(getBaseContext(), "您的输入超出120字");
						}
						else{
							// The time is in whole seconds. For example, 1500 ms becomes 1.
							send_time = System.currentTimeMillis() / 1000;
							
							// This replaces the dialog field. The SendChatTask started below keeps
							// this dialog and dismisses it on its reply.
							progress_dialog = new ProgressDialog(this);
							progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progress_dialog.setMessage("正在发送...");
							progress_dialog.setIcon(R.drawable.ic_launcher);
							progress_dialog.setIndeterminate(false);
							progress_dialog.setCancelable(true);
							progress_dialog.show();
							
							// The URL has no query, because every parameter travels in the POST
							// body built by openSendChatPost.
							String send_url = AppConfig.ServerURL + "here_send_chat";
							SendChatTask send_chat_task = new SendChatTask();
							send_chat_task.execute(send_url);
						}
					}
					else{
						AppConfig.PrintInfo(getBaseContext(), "发送内容不能为空");
					}
				}
			}
			else{
				AppConfig.PrintInfo(getBaseContext(), "对不起，您还没有登录，不能发送！");
			}
		}
		else{
			AppConfig.PrintInfo(getBaseContext(), "对不起，接收者为空，不能发送！");
		}
	}
	
	/**
	 * Returns true for every item, including unknown ids, so no selection falls through to the
	 * default handling.
	 */
	private boolean MenuChoice(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				this.finish();
				break;
			case R.id.only_return_return:
				this.finish();
				break;
		}
		return true;
	}
	
	/**
	 * Performs a GET through AppConfig.openHttpConnGet and reads the whole body as a string. The
	 * result is null when no stream comes back or an IOException occurs.
	 */
	private class UserInfoTask extends AsyncTask<String, Void, String>{
		
		InputStream input_stream = null;
		
		protected String doInBackground(String... params){
			String result;
			try{
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if(input_stream == null){
					result = null;
				}
				else{
					result = AppConfig.ReadInputStream(input_stream);
				}
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(String result){
			if(progress_dialog != null){
				progress_dialog.cancel();
			}
			
			// Replies that are empty or do not start with '0' are ignored without a message, since
			// the dialog is already cancelled. A usable reply looks like
			// 0{"status":0,"result":1,...}.
			if(result != null && result.length() > 0 && result.charAt(0) == '0'){
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject)parser.nextValue();
					
					// Both codes are narrowed to char. Only status 0 with result 1 updates the
					// views, and any other pair leaves them unchanged.
					char status = (char)root.getInt("status");
					if(status == 0){
						char result_value = (char)root.getInt("result");
						if(result_value == 1){
							sex = root.getInt("sex");
							// Every sex value other than 1 is shown as female.
							if(sex == 1){
								tv_sex.setText("男");
								iv_sex.setBackgroundResource(R.drawable.male);
							}
							else{
								tv_sex.setText("女");
								iv_sex.setBackgroundResource(R.drawable.female);
							}
							
							// A missing key throws a JSONException, which is caught below. Fields
							// assigned before that key keep their new values, and the later ones
							// do not.
							card_count = root.getInt("card_count");
							tv_posted.setText("历史足迹  " + card_count);
							
							on_line = (char)root.getInt("online");
							reg_time = root.getLong("reg_time");
							city = root.getString("city");
							email = root.getString("email");
							self_desc = root.getString("self_desc");
							update_time = root.getLong("update_time");
							
							tv_self_desc.setText(self_desc);
							
							int user_id = root.getInt("id");
							
							// When the stored head stamp differs from update_time, the image
							// loader cache is cleared and the new stamp saved, so the head picture
							// is fetched again instead of coming from the cache.
							long saved_stamp = AppConfig.GetHeadStamp(user_id);
							
							//设置新的时间戳
							if(saved_stamp != update_time){
								AppConfig.UILClearCache();
								AppConfig.SaveHeadStamp(user_id, update_time);
							}
							
							String target_url = null;
							DisplayImageOptions options = new DisplayImageOptions.Builder()
								.showImageOnLoading(R.drawable.default_face)
								.showImageOnFail(R.drawable.default_face)
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build();
							
							// The head URL is the base, a slash, the encoded name and "_0". For
							// example, "bob" gives .../bob_0.
							String baseurl = AppConfig.UserHeadURL + "/";
							try {
								target_url = baseurl + URLEncoder.encode(target_name, "UTF-8") + "_0";
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							ImageLoader.getInstance().displayImage(target_url, iv_head, options);
						}
					}
				} catch (JSONException e) {
					Log.i("fuck", "fuck here");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a form-encoded body from the fields sender, recver and session_key plus the content
	 * and send_time parameters. These parameters hide the fields of the same names, so the task's
	 * own copies are what get sent. The method returns the response stream only on HTTP 200, and
	 * otherwise disconnects and returns null.
	 */
	private InputStream openSendChatPost(String http_url, String content, long send_time) throws IOException {
		InputStream in = null;
		URL url = new URL(http_url);
		URLConnection conn = url.openConnection();
		if (conn instanceof HttpURLConnection) {
			try {
				HttpURLConnection http_conn = (HttpURLConnection) conn;
				http_conn.setDoInput(true);
				http_conn.setDoOutput(true);
				http_conn.setRequestMethod("POST");
				http_conn.setUseCaches(false);
				http_conn.setRequestProperty("Charset", "UTF-8");
				// The output stream is opened after connect, and the body is written once the
				// connection is up.
				http_conn.connect();

				DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
				
				// For example, sender "a", recver "b", content "hi", key 5 and time 100 give
				// UserName=a&RecverName=b&ChatContent=hi&SessionKey=5&SendTime=100. URLEncoder
				// output is ASCII, so getBytes yields the same bytes under any default charset.
				String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(sender, "UTF-8") + "&";
				all_content += URLEncoder.encode("RecverName", "UTF-8") + "=" + URLEncoder.encode(recver, "UTF-8") + "&";
				all_content += URLEncoder.encode("ChatContent", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8") + "&";
				all_content += URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(session_key), "UTF-8") + "&";
				all_content += URLEncoder.encode("SendTime", "UTF-8") + "=" + URLEncoder.encode(Long.toString(send_time), "UTF-8");
				
				output.write(all_content.getBytes());
				output.flush();
				output.close();
				// Any code other than 200 makes the method return null, which SendChatTask reports
				// as a failed send.
				final int responseCode = http_conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					in = http_conn.getInputStream();
				} else {
					http_conn.disconnect();
				}
			} catch (Exception e) {
				// Every failure inside the request, including the write, is rethrown as this one
				// IOException without its cause, after the connection is closed.
				((HttpURLConnection) conn).disconnect();
				throw new IOException("error connecting");
			}
		} else {
			throw new IOException("Not a Http Connection");
		}
		return in;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long rowid) {
		// pos indexes both face_content and img_array, so both must list the emoticons in the same
		// order.
		HashMap<String, Object> map = AppConfig.face_content.get(pos);

		// A text such as "smile" becomes "[smile]" and is covered entirely by the image span. The
		// field shows the picture, but getText().toString() still returns the bracketed text, and
		// that text is what gets sent and counted against the 120-character limit.
		String face_str = "[" + map.get("text").toString() + "]";
		
		SpannableString sp = new SpannableString(face_str);
		
		Drawable d = this.getResources().getDrawable(AppConfig.img_array[pos]);
		// The picture is drawn as a 20 dp square, converted to pixels for the current density.
		d.setBounds(0, 0, AppConfig.dip2px(this.getBaseContext(), 20), AppConfig.dip2px(this.getBaseContext(), 20));
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		
		sp.setSpan(span, 0, face_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		et_send_content.append(sp);
	}

	
	/**
	 * Posts one chat message, shows the outcome, and records it in tbchat when it was accepted.
	 * The message, its time and the dialog are the task's own, taken when the send starts.
	 */
	private class SendChatTask extends AsyncTask<String, Void, String>{
		InputStream input_stream = null;
		/**
		 * These initializers run on the UI thread when SendMsg constructs the task, before execute
		 * is called.
		 */
		private final String content = UserInfoActivity.this.content;
		private final long send_time = UserInfoActivity.this.send_time;
		private final ProgressDialog progress_dialog = UserInfoActivity.this.progress_dialog;

		protected String doInBackground(String... params) {
			String result;
			try {
				input_stream = openSendChatPost(params[0], content, send_time);
				if(input_stream == null){
					result = null;
				}
				else{
					result = AppConfig.ReadInputStream(input_stream);
				}
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			boolean answered = false;
			// The dialog closes on every reply, and a send without a result shows that it failed.
			if(progress_dialog != null && progress_dialog.isShowing()){
				progress_dialog.dismiss();
			}
			// answered becomes true only when the JSON parses with status 0. Result 1 or 3 clears
			// the input, and result 3 adds a note that the receiver is offline. Any other result
			// shows a single failure message from the default branch, and answered keeps the final
			// check from repeating it.
			if(result != null && result.length() > 0 && result.charAt(0) == '0'){
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject)parser.nextValue();
					
					char status = (char)root.getInt("status");
					if(status == 0){
						char result_value = (char)root.getInt("result");
						answered = true;
						
						switch(result_value){
							case 1:
								AppConfig.PrintInfo(getBaseContext(), "发送成功");
								et_send_content.setText("");
								break;
								
							case 3:
								AppConfig.PrintInfo(getBaseContext(), "对方处于离线状态，可能不会即时收到您的信息");
								et_send_content.setText("");
								break;
								
							default:
								AppConfig.PrintInfo(getBaseContext(), "发送失败");
								break;
						}
						
						if(result_value == 1 || result_value == 3){
							// is_from 0 marks the row as outgoing, and the send time is stored as
							// the string from ConverUnixTime2Str. recver is read from the field
							// when the reply arrives.
							String sql = "insert into tbchat(is_from,chat_user,chat_time,chat_content) values(0,?,?,?)";
							AppConfig.db.execSQL(sql, new Object[]{recver, AppConfig.ConverUnixTime2Str(send_time), content});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch(SQLException ex){
					ex.printStackTrace();
				}
			}
			if(!answered){
				AppConfig.PrintInfo(getBaseContext(), "发送失败");
			}
		}
	}
}

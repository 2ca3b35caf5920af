/*
 * Shows one conversation with the user named in the "chat_name" intent extra and lets the
 * signed-in user send and delete messages in it. onCreate checks the login data in the "hered"
 * preferences and loads that user's tbchat rows, oldest first, into chatList, which ChatAdapter
 * renders with bracketed face codes drawn as images. SendMsg starts SendChatTask, which posts form
 * fields on a background thread through openSendChatPost; when the reply is accepted, it inserts
 * the row and appends it to the screen through sended. A long press stores del_position, asks for
 * confirmation, and del_an_item removes one matching row and the list item.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also serves as the click listener of the face grid, so onItemClick below receives the grid's
 * picks.
 */
public class ChatDetailActivity extends Activity implements AdapterView.OnItemClickListener{
	private Button sendButton = null;
	private EditText contentEditText = null;
	private TextView tv_chat_name = null; 
	private ListView chatListView = null;
	/**
	 * The same list instance is handed to ChatAdapter, so every add or remove here must be
	 * followed by notifyDataSetChanged for the screen to match.
	 */
	private List<ChatEntity> chatList = null;
	private ChatAdapter chatAdapter = null;
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	private String user_name;
	/**
	 * Read from preferences with default 0; any value of 0 or below is treated as a broken login.
	 */
	private long session_key;
	private ProgressDialog progress_dialog;
	/**
	 * sender, content and send_time are filled by SendMsg just before SendChatTask is created; the
	 * task copies content and send_time at construction.
	 */
	private String sender;
	private String recver;
	private String content;
	private long send_time;
	private Bitmap bit_map = null;
	private ImageView iv_chat_user;
	private Dialog dialog;
	/**
	 * Written by the long-press listener and read when the delete confirmation is accepted.
	 */
	private int del_position = 0;
    private DisplayImageOptions options = null;
	
    private GridView gv_face_panel;
    private SimpleAdapter gv_adapter;
    /**
     * Input box: face picks are appended here and SendMsg reads its text.
     */
    EditText et_send_content;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_detail);
		
		tv_chat_name = (TextView)findViewById(R.id.chat_detail_tv_chat_name); 
		chatListView = (ListView)findViewById(R.id.chat_detail_listview);
		iv_chat_user = (ImageView)findViewById(R.id.chat_detail_iv_user);
		
		shared_data = getSharedPreferences("hered",Context.MODE_PRIVATE);
		editor = shared_data.edit();

		user_name = shared_data.getString("user",null);
		// Each failed check calls finish and returns, so the list, adapter and face grid are never
		// set up for a missing login.
		if(user_name == null || user_name.length() <= 0){
			AppConfig.PrintInfo(getBaseContext(), "对不起，登录用户才能查看资料！");
			finish();
			return;
		}
		session_key = shared_data.getLong("session_key", 0);
		if(session_key <= 0){
			AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
			finish();
			return;
		}
		
		/*初始化发送表情gv*/
        et_send_content = (EditText) findViewById(R.id.et_send_content_content);
        
        gv_face_panel = (GridView) findViewById(R.id.gv_sned_content_face_panel);
        // Each map's "img" and "text" entries fill the grid item's image and text views; the grid
        // position later indexes the same data in onItemClick.
        gv_adapter = new SimpleAdapter(this, AppConfig.face_content,
                R.layout.face_grid_item, new String[] { "img", "text" },
                new int[] { R.id.iv_face_grid_item_face, R.id.tv_face_grid_item_text });
        gv_face_panel.setAdapter(gv_adapter);
        gv_face_panel.setOnItemClickListener(this);
        
        //图片载入属性
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_face)
                .showImageOnFail(R.drawable.default_face)
            	.cacheInMemory(true)
        		.cacheOnDisk(true)
            	.bitmapConfig(Bitmap.Config.RGB_565)
            	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            	.build();  
        
		chatList = new ArrayList<ChatEntity>();
		chatAdapter = new ChatAdapter(this, chatList);
		chatListView.setAdapter(chatAdapter);
		chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position,long id) {
				del_position = position;
				show_dialog();
				return true;
			}	
		});
		
		// recver is the chat_user key for every tbchat query and the RecverName sent with each
		// message.
		recver = getIntent().getStringExtra("chat_name");
		if(recver == null || recver.length() <= 0){
			AppConfig.PrintInfo(getBaseContext(), "对不起，获取用户信息错误！");
			finish();
			return;
		}
		tv_chat_name.setText(recver);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Avatar URL is UserHeadURL + "/" + URL-encoded name + "_0", e.g. "li wei" gives
		// ".../li+wei_0"; if encoding throws, the URL keeps only the trailing slash.
		String target_url = AppConfig.UserHeadURL + "/";
		try {
			target_url = target_url + URLEncoder.encode(recver,"UTF-8");
			target_url = target_url + "_0";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ImageLoader.getInstance().displayImage(target_url, iv_chat_user, options);
		
		//将聊天记录读入
		try{
			// Rows are sorted by the chat_time string; is_from 1 marks an incoming message,
			// anything else an outgoing one.
			String sql = "SELECT * FROM tbchat WHERE chat_user=? ORDER BY chat_time ASC";
			Cursor c = AppConfig.db.rawQuery(sql, new String[] { recver });
			int status;
			ChatEntity chat;
			while(c.moveToNext()){
				chat = new ChatEntity();
				status = c.getInt(c.getColumnIndex("is_from"));
				if(status == 1)
					chat.setComeMsg(true);
				else
					chat.setComeMsg(false);
				chat.setChatTime(c.getString(c.getColumnIndex("chat_time")));
				chat.setContent(c.getString(c.getColumnIndex("chat_content")));
				chatList.add(chat);
			}
			if(c.getCount() > 0)
				chatAdapter.notifyDataSetChanged();
			// Scrolls to the newest message at the end of the list.
			chatListView.setSelection(chatList.size() - 1);
			c.close();
		}catch(SQLException exp){
			AppConfig.PrintInfo(this, "查询失败");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
	}
	
	@Override  
	  public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back closes the screen, and the key is then still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){  
			finish();
		}
	       
	  return super.onKeyDown(keyCode, event);  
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
	 * Both the up arrow and the return item close the screen; every item, even an unknown one, is
	 * reported as handled.
	 */
	private boolean MenuChoice(MenuItem item){
		switch (item.getItemId()){
		case android.R.id.home:
		case R.id.only_return_return:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Only updates the screen list; the caller writes the database row. The time goes through the
	 * same ConverUnixTime2Str conversion as the stored row, so del_an_item can match it later.
	 */
	private void sended(String content, long send_time){
		ChatEntity chatEntity = new ChatEntity();
		chatEntity.setChatTime(AppConfig.ConverUnixTime2Str(send_time));
		chatEntity.setContent(content);
		chatEntity.setComeMsg(false);
		
		chatList.add(chatEntity);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(chatList.size() - 1);
	}
	
	public void onClick(View view){
		Intent intent;
		switch (view.getId()){
		case R.id.chat_detail_iv_user:
			// Opens the screen registered for the "HeredUserInfo" action with recver as "target";
			// CLEAR_TOP brings an existing instance of it to the front.
			intent = new Intent("HeredUserInfo");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("target", recver);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	public void onClickSendContent(View v) {
        switch (v.getId()) {
        case R.id.iv_send_content_face:
            // Any state other than GONE, including INVISIBLE, hides the panel.
            if (gv_face_panel.getVisibility() == View.GONE) {
                gv_face_panel.setVisibility(View.VISIBLE);
            } else {
                gv_face_panel.setVisibility(View.GONE);
            }
            break;
        case R.id.bt_send_content_send:
            SendMsg();
            break;
        default:
            break;
        }
    }
	
	/**
	 * Checks run in order (receiver, sender, session key, empty text, length), and the first
	 * failure shows its message and stops the send before any spinner appears.
	 */
	public void SendMsg(){
		if(recver == null || recver.length() <= 0){
			AppConfig.PrintInfo(getBaseContext(), "对不起，接收者为空，不能发送！");
			return;
		}
		sender = user_name;
		if(sender == null || sender.length() <= 0){
			AppConfig.PrintInfo(getBaseContext(), "对不起，您还没有登录，不能发送！");
			return;
		}
		
		if(session_key <= 0){
			AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
			return;
		}
		
		content = et_send_content.getText().toString();
		if(content == null || content.length() <= 0){
			AppConfig.PrintInfo(getBaseContext(), "发送内容不能为空");
			return;
		}
		
		// Length counts characters of the raw text, so a face contributes its full "[name]" text;
		// 119 characters is the longest accepted message.
		if(content.length() >= 120){
			AppConfig.PrintInfo(getBaseContext(), "您的输入超出120字");
			return;
		}
		
		// Seconds since the epoch, e.g. 12,345,678 ms becomes 12,345 s; this value is sent as
		// SendTime and stored in the row.
		send_time = System.currentTimeMillis() / 1000;
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在发送...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		
		String url = AppConfig.ServerURL + "here_send_chat";
		// The spinner is cancelable, so the user can dismiss it while the task keeps running and
		// its reply is still handled.
		new SendChatTask().execute(url);
	}
	
	/**
	 * Returns null when the server answers with anything other than 200. Every failure inside the
	 * try is rethrown as a plain IOException. The content and time are the sending task's own.
	 */
	private InputStream openSendChatPost(String http_url, String content, long send_time) throws IOException{
		InputStream in = null;
		URL url = new URL(http_url);
		URLConnection conn = url.openConnection();
		if(!(conn instanceof HttpURLConnection)){
			throw new IOException("Not a Http Connection");
		}
		try{
			HttpURLConnection http_conn = (HttpURLConnection)conn;
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
			http_conn.connect();
			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
			// Each key and value is URL-encoded and the pairs are joined by "&", e.g. content "hi
			// [a]" becomes "ChatContent=hi+%5Ba%5D". sender, recver and session_key are read from
			// the activity fields at this moment.
			String all_content = URLEncoder.encode("UserName","UTF-8") + "="
					+ URLEncoder.encode(sender,"UTF-8") + "&"
					+ URLEncoder.encode("RecverName","UTF-8") + "="
					+ URLEncoder.encode(recver,"UTF-8") + "&"
					+ URLEncoder.encode("ChatContent","UTF-8") + "="
					+ URLEncoder.encode(content,"UTF-8") + "&"
					+ URLEncoder.encode("SessionKey","UTF-8") + "="
					+ URLEncoder.encode(Long.toString(session_key),"UTF-8") + "&"
					+ URLEncoder.encode("SendTime","UTF-8") + "="
					+ URLEncoder.encode(Long.toString(send_time),"UTF-8");
			
			// URL-encoded text is pure ASCII, so the default charset of getBytes yields the same
			// bytes as UTF-8.
			output.write(all_content.getBytes());
			output.flush();
			output.close();
			
			int response_code = http_conn.getResponseCode();
			// On 200 the open stream is returned for the caller to read; otherwise the connection
			// is dropped and null is returned.
			if(response_code == HttpURLConnection.HTTP_OK){
				in = http_conn.getInputStream();
			}else{
				http_conn.disconnect();
			}
		}catch(Exception ex){
			((HttpURLConnection)conn).disconnect();
			throw new IOException("error connecting", ex);
		}
		
		return in;
	}
	
	/**
	 * Keeps its own message, time and spinner, taken when the send starts, so that a second send
	 * before the reply changes none of them.
	 */
	private class SendChatTask extends AsyncTask<String,Void,String> {
		InputStream input_stream = null;
		private final String content = ChatDetailActivity.this.content;
		private final long send_time = ChatDetailActivity.this.send_time;
		private final ProgressDialog progress_dialog = ChatDetailActivity.this.progress_dialog;
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try{
				// doInBackground yields null for a non-200 answer or an IOException, otherwise the
				// whole body as a string.
				input_stream = openSendChatPost(params[0], content, send_time);
				if(input_stream == null)
					result = null;
				else{
					result = AppConfig.ReadInputStream(input_stream);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}	   

		@Override
	   	protected void onPostExecute(String result) {
			
			char send_result;
			boolean answered = false;
			
			// The spinner closes on every reply, and a send without a result shows that it failed.
			if(progress_dialog != null && progress_dialog.isShowing())
				progress_dialog.dismiss();
			
			// Example: reply 0{"status":0,"result":1} strips the marker, sees status 0 and result
			// 1, shows success, clears the input and stores the row. Any other status, a missing
			// marker or an empty result leaves answered false and shows the failure message.
			if(result != null && result.length() > 0){
				// The reply is a '0' marker followed by JSON.
				if(result.charAt(0) == '0'){
					try{
						String str = result.substring(1);
						JSONTokener parser = new JSONTokener(str);
						JSONObject root = (JSONObject) parser.nextValue();
						char status = (char)root.getInt("status");
						if(status == '\0'){
							send_result = (char)root.getInt("result");
							// Set before the result is examined, so an unknown result shows one
							// failure message from the switch and not a second from the final
							// check.
							answered = true;
							switch(send_result){
							case '\1':
								AppConfig.PrintInfo(getBaseContext(), "发送成功");
								et_send_content.setText("");
								break;
							case '\3':
								AppConfig.PrintInfo(getBaseContext(), "对方处于离线状态，可能不会即时收到您的信息");
								et_send_content.setText("");
								break;
							default:
								AppConfig.PrintInfo(getBaseContext(), "发送失败");
								break;
							}
							// Only results 1 and 3 store the message; is_from 0 marks it as
							// outgoing, matching how onCreate reads rows back.
							if(send_result == '\1' || send_result == '\3'){
								String sql = "insert into tbchat(is_from,chat_user" +
										",chat_time,chat_content) values(0,?,?,?)";
								AppConfig.db.execSQL(sql, new Object[] { recver,
										AppConfig.ConverUnixTime2Str(send_time), content });
								sended(content, send_time);
							}
						}
					}catch(JSONException jsonEx){
						jsonEx.printStackTrace();
					}catch(SQLException ex){
						ex.printStackTrace();
					}
				}
			}
			if(!answered)
				AppConfig.PrintInfo(getBaseContext(), "发送失败");
	   	}
	}

	/**
	 * The confirm button deletes the item at del_position as it stands when pressed; cancel only
	 * closes the dialog.
	 */
	private void show_dialog(){
		  AlertDialog.Builder builder = new AlertDialog.Builder(ChatDetailActivity.this);
		  builder.setMessage("确认删除吗？");
		  builder.setTitle("提醒");
		  builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();
		      del_an_item(del_position);
		      }
		      });
		  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();
		      }
		  });
		  builder.create().show();
	}
	
	/**
	 * Deletes one row for this user with the item's time, content and direction, so that other
	 * messages with the same time string stay, and the item at position leaves the list.
	 */
	private void del_an_item(int position){
		ChatEntity item = chatList.get(position);
		String sql = "DELETE FROM tbchat WHERE id=(SELECT id FROM tbchat WHERE chat_user=? AND chat_time=?"
				+ " AND chat_content=? AND is_from=? LIMIT 1)";
		// The direction maps isComeMsg true to 1 and false to 0, the same encoding used when rows
		// are inserted and loaded.
		AppConfig.db.execSQL(sql, new Object[] { recver, item.getChatTime(), item.getContent(), item.isComeMsg() ? 1 : 0 });
		
		// If execSQL throws, this line is not reached and the item stays on screen.
		chatList.remove(position);
		chatAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Two view types keep recycled rows tied to their layout: getItemViewType and the layout
	 * choice in getView both go by isComeMsg, so a recycled row is never handed to a message of
	 * the other direction.
	 */
	private class ChatAdapter extends BaseAdapter {
		private Context context = null;
		private List<ChatEntity> chatList = null;
		private LayoutInflater inflater = null;
		
		/**
		 * View type ids must lie in 0 to getViewTypeCount() - 1, here 0 and 1.
		 */
		private int COME_MSG = 0;
		private int TO_MSG = 1;
	
		public ChatAdapter(Context context, List<ChatEntity> chatList) {
			this.context = context;
			this.chatList = chatList;
			this.inflater = LayoutInflater.from(this.context);
		}
	
		@Override
		public int getCount() {
			return chatList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public int getItemViewType(int position) {
			ChatEntity entity = chatList.get(position);
			if (entity.isComeMsg()) {
				return COME_MSG;
			} else {
				return TO_MSG;
			}
		}
	
		@Override	
		public int getViewTypeCount() {
			return 2;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder;
			
			if (convertView == null) {
				chatHolder = new ChatHolder();
				if (chatList.get(position).isComeMsg()) {
					convertView = inflater.inflate(R.layout.chat_from_item, null);
				} else {
					convertView = inflater.inflate(R.layout.chat_to_item, null);
				}
				
				chatHolder.timeTextView = (TextView)convertView.findViewById(R.id.chat_item_tv_time);
				chatHolder.contentTextView = (TextView)convertView.findViewById(R.id.chat_item_tv_content);
				chatHolder.userImageView = (ImageView)convertView.findViewById(R.id.chat_item_iv_user_image);
			
				convertView.setTag(chatHolder);
			} else {
				// Reused views carry their holder in the tag, so the three lookups above happen
				// once per inflated row.
				chatHolder = (ChatHolder)convertView.getTag();
			}
		
			chatHolder.timeTextView.setText(chatList.get(position).getChatTime());
			
			String src_content = chatList.get(position).getContent(); 
			SpannableString sp = new SpannableString(src_content);  
			int curr_head = 0;
			int start,end,img_res;
			Drawable my_face;
			ImageSpan span;
			
			// Example: "a[smile]b[]c" finds start 1 and end 7, so "smile" is looked up; if it maps
			// to an image, the span covers indices 1 to 7. Then "[]" is skipped because start + 1
			// >= end, and the loop stops when no later "[" is found.
			while(true){
				start = src_content.indexOf('[',curr_head);
				if(start < 0)
					break;
				curr_head = start + 1;
				end = src_content.indexOf(']',curr_head);
				if(end < 0)
					break;
				if(start + 1 >= end)
					continue;
				String face_name = src_content.substring(start + 1, end);
				if(face_name == null || face_name.length() <= 0)
					continue;
				img_res = AppConfig.FaceText2ImgRes(face_name);
				// A negative result means the name has no face image, and the bracketed text stays
				// as typed.
				if(img_res >= 0){
					my_face = getResources().getDrawable(img_res);
					my_face.setBounds(
							0, 0, 
							AppConfig.dip2px(getBaseContext(), 20), 
							AppConfig.dip2px(getBaseContext(), 20));
					//要让图片替代指定的文字就要用ImageSpan  
			        span = new ImageSpan(my_face, ImageSpan.ALIGN_BOTTOM);  
					// The span end is end + 1 so the closing bracket is covered by the image too.
					sp.setSpan(span, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
				}
				
			}

			chatHolder.contentTextView.setText(sp);
			
			String name;
			// Incoming rows show recver's avatar and outgoing rows the user's own, built with the
			// same URL pattern as the header.
			if(recver != null && user_name != null){
				String target_url = AppConfig.UserHeadURL + "/";
				if(chatList.get(position).isComeMsg()){
					name = recver;
				}else{
					name = user_name;
				}
				try {
					target_url = target_url + URLEncoder.encode(name,"UTF-8");
					target_url = target_url + "_0";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ImageLoader.getInstance().displayImage(target_url, chatHolder.userImageView, options);
			}else{
				// Wraps the name in the loader's drawable scheme so the same display call and
				// options are used.
				String target_url = ImageDownloader.Scheme.DRAWABLE.wrap("R.drawable.default_face");
				ImageLoader.getInstance().displayImage(target_url, chatHolder.userImageView, options);
			}
			
			return convertView;
		}
		
		private class ChatHolder {
	        private TextView timeTextView;
	        private TextView contentTextView;
	        private ImageView userImageView;
	       
	    }
	}

	@Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long rowid) {
        // pos indexes both face_content and img_array, so the two must stay in the same order and
        // length.
        HashMap<String, Object> map = AppConfig.face_content.get(pos);
        String face_str = "[" + map.get("text").toString() + "]";
        SpannableString sp = new SpannableString(face_str);
        Drawable d = getResources().getDrawable(AppConfig.img_array[pos]);
        d.setBounds(0, 0, AppConfig.dip2px(getBaseContext(), 20), AppConfig.dip2px(getBaseContext(), 20));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        // The image covers the whole "[name]" text, so the box shows a picture while the sent
        // content stays bracketed text that getView turns back into an image.
        sp.setSpan(span, 0, face_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        et_send_content.append(sp);
    }
}

/*
 * Shows the signed-in user's space page: their name, head image, a new-info marker, and buttons
 * that open other screens by intent action strings. onCreate reads the user name and session key
 * from the "hered" preferences. Only when both are valid does it bind views, load the head image
 * and start a background FetchChatThread. That thread polls the chat endpoint by POST, stores
 * received messages in the tbchat table through AppConfig.db, and raises the static AppConfig
 * flags HAS_NEW_INFO_DETAIL and SHOW_NEW_MSG. onResume reads the first flag and onPause resets the
 * second.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpaceActivity extends Activity {

	private ProgressDialog progress_dialog;

	/**
	 * Kept from onCreate so the thread_run marker can be written back to the same preferences.
	 */
	private SharedPreferences.Editor editor;

	private SharedPreferences shared_data;
	private String UserName;
	/**
	 * Zero means no key was read; any value at or below zero is treated as not logged in.
	 */
	private long SessionKey = 0;

	private ImageView iv_show_new_info_detail;
	private ImageView iv_user_head;
	private TextView tv_user_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.space);

		//shared preference
		shared_data = getSharedPreferences("hered", Context.MODE_PRIVATE);
		editor = shared_data.edit();
		
		UserName = shared_data.getString("user", null);
		// When the user is missing, only a message is shown: no views are bound and no poller
		// starts, so later callbacks must tolerate null view fields.
		if (UserName == null || UserName.length() <= 0) {
			AppConfig.PrintInfo(this, "\u60a8\u7684\u7528\u6237\u4fe1\u606f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
		} else {
			SessionKey = shared_data.getLong("session_key", 0);
			if (SessionKey <= 0) {
				AppConfig.PrintInfo(this, "\u60a8\u7684\u7528\u6237\u4fe1\u606f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
			} else {
				iv_user_head = (ImageView)findViewById(R.id.iv_space_head);
				tv_user_name = (TextView)findViewById(R.id.tv_space_name);
				
				tv_user_name.setText(UserName);
				
				iv_show_new_info_detail = (ImageView)findViewById(R.id.iv_space_new_info_warn);
				
				ActionBar actionBar = this.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setHomeButtonEnabled(true);
		            actionBar.setDisplayHomeAsUpEnabled(true);
		        }
			
				String url = null;
				//set use head
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.default_face)				//图片加载期间
						.showImageOnFail(R.drawable.default_face)					//图片加载失败
						.cacheInMemory(true)										//内存
						.cacheOnDisk(true)											//磁盘
						.bitmapConfig(Bitmap.Config.RGB_565)						//16bit 2byte
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.build();
				// For user "a b", URLEncoder gives "a+b", so the final URL is UserHeadURL +
				// "/a+b_0".
				url = AppConfig.UserHeadURL + "/";
				try {
					url += URLEncoder.encode(UserName, "UTF-8");
					url += "_0";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The loader fetches asynchronously; default_face shows while loading and on
				// failure, and the result is cached in memory and on disk.
				ImageLoader.getInstance().displayImage(url, iv_user_head, options);
				
				int thread_run = shared_data.getInt("thread_run", 0);
				// The saved flag outlives the process; a new process has no thread yet.
				if (thread_run == 0 || !AppConfig.FETCH_THREAD_RUN) {
					// Starts a poller when either the saved marker is 0 or the in-process flag is
					// false, so returning to this screen in the same process does not add a second
					// one.
					FetchChatThread fetchchat_thread = new FetchChatThread();
					// Set before start() so the loop condition in run is already true on its first
					// check.
					AppConfig.FETCH_THREAD_RUN = true;
					fetchchat_thread.start();
					
					thread_run = 1;
					editor.putInt("thread_run", thread_run);
					// commit writes synchronously, so the marker is stored before onCreate
					// returns.
					editor.commit();
				}
			
			}//session_key
		}//user
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// the view is only bound when the user info is valid
		if (iv_show_new_info_detail != null) {
			// Read only on resume, so a flag the poller raises while this screen is visible shows
			// on the next resume.
			if (AppConfig.HAS_NEW_INFO_DETAIL == 1) {
				iv_show_new_info_detail.setVisibility(View.VISIBLE);
			} else {
				iv_show_new_info_detail.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The poller sets this to 1 whenever a batch of messages arrives; leaving the screen
		// lowers it again.
		AppConfig.SHOW_NEW_MSG = 0;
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
	 * Both the action-bar home button and the menu's return item close this screen. It returns
	 * true for every item, unknown ones included, so each menu event counts as handled.
	 */
	private boolean MenuChoice(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.only_return_return:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	//click buttons
	public void onClick(View v) {
		
		// Each case starts a screen by its action string; ids not listed do nothing.
		switch (v.getId()) {
		
		case R.id.rl_space_edit:
			
			Intent intent_edit = new Intent("HeredUpdateSelf");
			startActivity(intent_edit);
			
			break;
		case R.id.ll_space_chat_main:
			
			Intent intent_chat = new Intent("HeredChatMain");
			// CLEAR_TOP with SINGLE_TOP brings back an existing chat screen in the task and drops
			// the screens above it instead of stacking a new copy.
			intent_chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent_chat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent_chat);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			
			break;
		case R.id.ll_space_posted_cards:
			
			Intent intent_posted_cards = new Intent("HeredPostedCard");
			// Passes the logged-in name so the target screen lists this user's own cards.
			intent_posted_cards.putExtra("target", UserName);
			startActivity(intent_posted_cards);
			
			break;
		case R.id.ll_space_recent_up:
			
			Intent intent_recent_up = new Intent("HeredOptedCard");
			startActivity(intent_recent_up);
			
			break;
		case R.id.ll_space_new_info:
			Intent intent_new_info = new Intent("HeredNewInfo");
			startActivity(intent_new_info);
			
			break;
		default:
			break;
		}
	
	}
	
	public void onClickBottom(View v) {
		
		switch (v.getId()) {
		case R.id.ll_main_bottom_home:
			Intent intent_home = new Intent("HeredMain");
			intent_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent_home);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			
			break;
		case R.id.btn_main_bottom_post:
			// Reads the name fresh from preferences rather than using the field. Only null sends
			// the user to login; an empty name goes on to the post screen.
			String user = shared_data.getString("user", null);
			if (user == null) {
				AppConfig.PrintInfo(this, "\u767b\u9646\u7528\u6237\u624d\u80fd\u53d1\u5e03\u6587\u7ae0");
				Intent intent_login = new Intent("HeredLogin");
				startActivity(intent_login);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				Intent intent_post = new Intent("HeredPostCard");
				startActivity(intent_post);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.ll_main_bottom_more:
			Intent intent_more = new Intent("HeredMySetting");
			startActivity(intent_more);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
			break;
		default:
			break;
		}
	}

	//fetch chat thread
	private class FetchChatThread extends Thread {
		  InputStream input_stream;
		  String result;
		  
		  /**
		   * Shadows the outer fields and is refilled from preferences on every poll, so a later
		   * logout or new session takes effect on the next request.
		   */
		  String UserName;
		  long SessionKey;
		  
		  String query;
		  
		  /**
		   * Starts at 1 so the first pass polls at once; every later pass sleeps first.
		   */
		  char first_flag;
		  private String recver;
		  private String sender;
		  private String content;
		  private long send_time;
		  
		  private String converse_str;
		  
		  public FetchChatThread() {
			  query = AppConfig.ServerURL + "here_fetch_chat";
			  first_flag = 1;
		  }
		  
		  /*
		   * 通知
		   */
		  private void showNotificationNew() {
		        // Always posts under id 0, so each new batch replaces the previous notification,
		        // and clearNotification cancels that same id.
		        NotificationManager mNotificationManager = (NotificationManager) SpaceActivity.this. getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SpaceActivity.this)
		        			.setContentTitle("\u6765\u8fc7\u79c1\u4fe1")
		        		   	.setSmallIcon(R.drawable.ic_launcher)
		        		   	.setContentText("\u65b0\u4fe1\u606f")
		        		   	.setAutoCancel(true)
		        		   	.setWhen(System.currentTimeMillis())
		        		   	.setPriority(Notification.PRIORITY_DEFAULT);
		        
		        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		        
		        Intent resultIntent = new Intent("HeredChatMain");
		        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
		        // its extras on each call.
		        PendingIntent contentIntent = PendingIntent.getActivity(SpaceActivity.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        mBuilder.setContentIntent(contentIntent);
		        Notification note = mBuilder.build();
		        note.flags |= Notification.FLAG_AUTO_CANCEL;
		        mNotificationManager.notify(0, note);
		    }
		  
		  /*
		   * 清除通知栏
		   */
		  private void clearNotification() {
			  NotificationManager mNotificationManager = (NotificationManager) SpaceActivity.this. getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
			  mNotificationManager.cancel(0);
		  }
		  
		  
		  /**
		   * Returns null without any network call when the user or session key is missing. It also
		   * returns null when the reply code is not 200. Any failure while connecting or writing
		   * is rethrown as IOException.
		   */
		  private InputStream openRecvChatPost(String query_str) throws IOException {
			  InputStream is = null;
			  
			  UserName = shared_data.getString("user", null);
				if (UserName == null || UserName.length() <= 0) {
					return is;
				} else {
					SessionKey = shared_data.getLong("session_key", 0);
					if (SessionKey <= 0) {
						return is;
					} else {
						  URL url = new URL(query_str);
				          URLConnection conn = url.openConnection();
					       if (!(conn instanceof HttpURLConnection))                     
					          throw new IOException("Not a Http Connection");

					        try{
					          HttpURLConnection httpConn = (HttpURLConnection) conn;
					          
					          httpConn.setDoInput(true);
					          httpConn.setDoOutput(true);
					          httpConn.setRequestMethod("POST");
					          httpConn.setUseCaches(false);
					          httpConn.setRequestProperty("Charset", "UTF-8");
					          httpConn.connect();
					          
					          DataOutputStream wDataOutputStream = new DataOutputStream(httpConn
					                    .getOutputStream());

					          // For user "bob" and key 42, the form body is
					          // "UserName=bob&SessionKey=42".
					          String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(UserName, "UTF-8") + "&"
					        		  + URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(SessionKey), "UTF-8");
					          
					          wDataOutputStream.write(all_content.getBytes());
					          wDataOutputStream.flush();
					          wDataOutputStream.close();
					          
					          // On success the stream stays open for the caller to read; otherwise
					          // the connection is dropped and null is returned.
					          if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					              is = httpConn.getInputStream();
					          } else {
					              httpConn.disconnect();
					          }
					        }catch(Exception e){
					          ((HttpURLConnection) conn).disconnect();
					          throw new IOException("error connecting");
					        }//try
					}
				}
		        
		        return is;
		  }
		  
		  public void run() {
			  
			  	// One request every 10 seconds after the first. The loop ends normally only when
			  	// another part of the app sets FETCH_THREAD_RUN to false.
			  	while (AppConfig.FETCH_THREAD_RUN) {
			  
			  		try {
			  			if (first_flag == 1) {
							first_flag = 0;
						} else {
							Thread.sleep(10000);
						}
			  			
						input_stream = openRecvChatPost(query);
						if (input_stream == null) {
							// Goes straight to the next pass, which sleeps first because
							// first_flag is already 0.
							continue;
						}
						result = AppConfig.ReadInputStream(input_stream);
						
						// an empty or failed reply ends the thread
						if (result == null || result.length() <= 0)
							return;
						
						// Replies carry a one-character prefix before the JSON; for
						// "0{\"status\":0,...}" the substring below leaves just the object. Any
						// other prefix returns from run, skipping clearNotification.
						if (result.charAt(0) != '0')
							return;
						result = result.substring(1);
						JSONTokener jsonParser = new JSONTokener(result);
						JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
						// The status int is narrowed to char and compared with 0; any nonzero
						// status also returns from run.
						char status = (char)jsonObject.getInt("status");
						if (status != 0)
							return;
						else {
							int has_new_info = jsonObject.getInt("has_new_info");
							// Only ever raised here; a 0 from the server leaves an earlier 1 in
							// place.
							if (has_new_info == 1) {
								AppConfig.HAS_NEW_INFO_DETAIL = 1;
							}
							
							//获取对话记录
							JSONArray item_list_array = jsonObject.getJSONArray("item_list");
							converse_str = null;
							int i = 0;
							if (item_list_array.length() > 0) {
								// Set only for a non-empty batch, before the rows are inserted.
								AppConfig.SHOW_NEW_MSG = 1;
								while (i < item_list_array.length()) {
									JSONObject item_content = item_list_array.getJSONObject(i);
									recver = item_content.getString("recver");
									sender = item_content.getString("sender");
									content = item_content.getString("content");
									send_time = item_content.getLong("send_time");
									
									//is_from = 1,对方
									String sql = "insert into tbchat(is_from,chat_user,chat_time,chat_content) values(1,?,?,?)";
									// Each row is stored as incoming (is_from 1), keyed by sender,
									// with send_time turned into a string by ConverUnixTime2Str.
									AppConfig.db.execSQL(sql, new Object[] { sender, AppConfig.ConverUnixTime2Str(send_time), content });
									
									i++;
								}
								
								//提示有新消息
								showNotificationNew();
							}
						
						}
					
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
			  		
			  	}//while
			  // Reached only when the loop exits because the run flag went false, not through the
			  // early returns above.
			  clearNotification();
	}//run

	}
	
}

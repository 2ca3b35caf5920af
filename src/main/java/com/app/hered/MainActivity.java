/*
 * Hosts the app's main screen: one feed fragment whose mode is switched by three header tabs,
 * bottom buttons that open the login, personal space, settings or posting screens, and a
 * press-back-twice exit. onCreate stores the device ID in AppConfig, starts a Baidu location
 * client that reports every 15 seconds, sets up the image loader, and restores the viewed-article,
 * opted-card and head-stamp collections from preferences into AppConfig. The location listener
 * keeps AppConfig's coordinates and three area-name levels current. onDestroy reverses this: it
 * stops location, saves those collections, posts a logout for any stored user on a background
 * task, clears the stored user and closes the database.
 */
package com.app.hered;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
	/*FOR CURRENT FRAGMENT*/
	public static char current_frag = 0;
	/**
	 * Tab codes. current_frag is static, so it outlives this activity instance; onCreate resets it
	 * to FRAG_AREA each time.
	 */
	private static final char FRAG_AREA = 1;
	private static final char FRAG_NEW = 2;
	private static final char FRAG_REC = 3;
	/*FRAG CLASS*/
	public static NewFragment main_frag = null;
	
	/*FOR HEAD*/
	private TextView tv_main_rec;
	private TextView tv_main_new;
	private TextView tv_main_area;
	
	/*EXIT*/
	private static long exit_time = 0;
	
	/*SHAREDPREFERENCE*/
	private SharedPreferences shared_data;
	/**
	 * One editor is reused for every write in onDestroy; each commit writes whatever has been put
	 * so far.
	 */
	private SharedPreferences.Editor editor;
	
	/*USER*/
	private String user_name = null;
	/**
	 * Filled by logout from preferences and read by openLogoutPost when it builds the POST body;
	 * zero or below counts as no valid session.
	 */
	private long session_key = 0;
	
	/*定位*/
	public LocationClient mLocationClient = null;
	/**
	 * Registered with mLocationClient in onCreate and unregistered in onDestroy.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Lets only the first usable fix show the fetching-nearby message, while every later fix still
	 * updates the area names.
	 */
	private boolean display_location = false;
	
	/*ImageLoader options*/
	private DisplayImageOptions ill_opt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
		StrictMode.setThreadPolicy(policy);
		
		// Runs before the menu is created, so the overflow button appears even on devices with a
		// hardware menu key.
		forceShowActionBarOverflowMenu();
		
		/*SHARED PREFERENCES*/
		shared_data = getSharedPreferences("hered", Context.MODE_PRIVATE);
		editor = shared_data.edit();
		
		/*IMEI CODE*/
		TelephonyManager telephony_manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
		// The device ID goes into AppConfig for other code to read. InitLocationInfo is called
		// before the location client starts, so anything the listener writes comes after it.
		AppConfig.MY_IMEI = telephony_manager.getDeviceId();
		AppConfig.InitLocationInfo();
		
		/*定位*/
		mLocationClient = new LocationClient(getApplicationContext());
		// The listener is registered before start so the first fix reaches it.
		mLocationClient.registerLocationListener(myListener);
		
		/*定位选项*/
		try
		{
			LocationClientOption option = new LocationClientOption();
			// High accuracy, bd09ll coordinates and a new fix every 15000 ms; address fields are
			// requested so the listener can read province, city, district and street. A failure
			// here is only logged, and the client still starts with its defaults.
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bd09ll");
			option.setScanSpan(15000);
			option.setIsNeedAddress(true);
			option.setNeedDeviceDirect(false);
			mLocationClient.setLocOption(option);
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}	
		
		mLocationClient.start();

		// Asks for a fix at once instead of waiting for the first 15-second scan; skipped if start
		// did not leave the client running.
		if(mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
		
		/*ImageLoader config*/
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).writeDebugLogs().build();
		// The ImageLoader singleton must be initialised before any image is displayed;
		// writeDebugLogs makes it log each load.
		ImageLoader.getInstance().init(config);
		/*ImageLoader options*/
		ill_opt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		
		
		/*FRAGMENT*/
		main_frag = new NewFragment();
		
		/*FOR HEAD*/
		tv_main_rec = (TextView)findViewById(R.id.tv_main_head_rec);
		tv_main_new = (TextView)findViewById(R.id.tv_main_head_new);
		tv_main_area = (TextView)findViewById(R.id.tv_main_head_same_area);
		
		/*DEFAULT*/
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The single feed fragment is added once; tabs later change its mode instead of swapping
		// fragments.
		transaction.add(R.id.main_frag_container, main_frag);
		transaction.commit();
		
		// The app starts on the same-area tab, so that tab's text uses the pressed colour and the
		// other two use the body colour, matching current_frag.
		current_frag = FRAG_AREA;
		tv_main_new.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
		tv_main_rec.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
		tv_main_area.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_pressed));
		
		/*初始化数据集合*/
		AppConfig.view_list = new ArrayList<Integer>();
		// Empty collections are created before loading so Str2List and Str2StampMap fill fresh
		// ones; onDestroy sets the two lists back to null after saving them.
		AppConfig.opt_card_list = new ArrayList<Integer>();
		AppConfig.head_stamp_map = new HashMap<String,Long>();
		
		// Each value is null until onDestroy first writes its key, using List2Str or StampMap2Str.
		String viewed_str = shared_data.getString("viewed_art", null);
		String opted_card_str = shared_data.getString("opted_card", null);
		String head_stamp = shared_data.getString("head_stamp", null);
		
		AppConfig.Str2List(AppConfig.view_list, viewed_str);
		AppConfig.Str2List(AppConfig.opt_card_list, opted_card_str);
		
		AppConfig.Str2StampMap(head_stamp);
		
		/*人脸系统初始化*/
		AppConfig.InitFaceSys();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown; exit alone decides whether the activity finishes.
		boolean ret = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			exit();
			ret = false;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		/*停止定位*/
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
		
		// Clears the global fetch flag and stores thread_run as 0. commit writes synchronously,
		// before the saving steps below.
		AppConfig.FETCH_THREAD_RUN = false;
		editor.putInt("thread_run", 0);
		editor.commit();
		
		// The lists are saved under the same keys onCreate reads, so the next launch restores
		// them.
		String viewed_str = AppConfig.List2Str(AppConfig.view_list);
		editor.putString("viewed_art", viewed_str);
		
		String opted_card_str = AppConfig.List2Str(AppConfig.opt_card_list);
		editor.putString("opted_card", opted_card_str);
		
		String head_stamp = AppConfig.StampMap2Str();
		// head_stamp is written only when StampMap2Str returns non-null; a null leaves the
		// previously stored value in place.
		if(head_stamp != null)
		{
			editor.putString("head_stamp", head_stamp);
			editor.commit();
		}
		
		// Commits the two lists even when head_stamp was null.
		editor.commit();
		
		/*注销用户*/
		logout();
		
		/*清空用户数据*/
		editor.putString("user", null);
		// The user entry is cleared only after logout has read it into user_name, which the
		// background POST uses. Putting null removes the key, so later logged-in checks fail until
		// the next login.
		editor.commit();
		
		/*关闭数据库*/
		if(AppConfig.db != null)
		{
			// The shared database is closed only if it was opened.
			AppConfig.db.close();
		}
		
		// The lists are nulled after saving; the next onCreate recreates them.
		AppConfig.view_list = null;
		AppConfig.opt_card_list = null;
		
	}
	
	/*HEAD CHIOCE CLICK*/
	public void onClickHead(View v)
	{
		// Called for the three header tabs. Each case gives the chosen tab the pressed colour and
		// the other two the body colour.
		switch(v.getId())
		{
		case R.id.tv_main_head_same_area:
			
			tv_main_new.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_rec.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_area.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_pressed));
			
			// Header colours are always refreshed, but ChangeMethod runs only when switching tabs,
			// so tapping the current tab does not reload. The tab's code is also the feed's mode.
			if(current_frag != FRAG_AREA)
			{
				main_frag.ChangeMethod((short) FRAG_AREA);
				current_frag = FRAG_AREA;
			}
			
			break;
			
		case R.id.tv_main_head_new:
			
			tv_main_new.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_pressed));
			tv_main_rec.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_area.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
			
			if(current_frag != FRAG_NEW)
			{
				main_frag.ChangeMethod((short) FRAG_NEW);
				current_frag = FRAG_NEW;
			}
			
			break;
			
		case R.id.tv_main_head_rec:
			tv_main_new.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_rec.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_pressed));
			tv_main_area.setTextColor(this.getResources().getColor(R.color.bg_main_head_font_body));
			
			if(current_frag != FRAG_REC)
			{
				main_frag.ChangeMethod((short) FRAG_REC);
				current_frag = FRAG_REC;
			}
			
			break;
		}
	}
	
	/*BOTTOM CHOICE CLICK*/
	public void onClickBottom(View v)
	{
		// The user and post buttons first check for a stored user name; with none they show a
		// prompt and open the login screen instead. Every screen is opened by action name and
		// slides in from the right.
		switch(v.getId())
		{
		case R.id.ll_main_bottom_user:
			
			if(shared_data.getString("user", null) == null)
			{
				AppConfig.PrintInfo(this, "请先登陆");
				Intent intent = new Intent("HeredLogin");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				
			}else
			{
				Intent intent = new Intent("HeredSpace");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			break;
			
		case R.id.ll_main_bottom_more:
			
			Intent intent = new Intent("HeredMySetting");
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
			break;
			
		case R.id.btn_main_bottom_post:
			
			if(shared_data.getString("user", null) == null)
			{
				AppConfig.PrintInfo(this, "登陆用户才能发布文章");
				Intent login_intent = new Intent("HeredLogin");
				startActivity(login_intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else
			{
				Intent post_intent = new Intent("HeredPostCard");
				startActivity(post_intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			break;
		}
	}
	
	private void exit()
	{
		// Two back presses within 2000 ms finish the activity. Example: a press at t=10000 with
		// exit_time 0 shows the prompt and sets exit_time to 10000. A press at 11500 gives 1500,
		// not above 2000, so finish runs; a press at 12500 would prompt again.
		if((System.currentTimeMillis()-exit_time) > 2000)
		{
			AppConfig.PrintInfo(this, "再按一次退出程序");
			exit_time = System.currentTimeMillis();
			
		}else
		{
			finish();
		}
	}
	
	/*实现物理按键Menu显示选项*/
	private void forceShowActionBarOverflowMenu()
	{
		try
		{
			// Sets the private sHasPermanentMenuKey field of this ViewConfiguration to false
			// through reflection, so the action bar acts as if there were no menu key. If the
			// field is absent, getDeclaredField throws and the exception is only logged.
			ViewConfiguration config = ViewConfiguration.get(MainActivity.this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/*开启注销任务线程*/
	private void logout()
	{
		/*获取sharedpreference数据*/
		user_name = shared_data.getString("user", null);
		
		// With no stored non-empty user name, nothing is sent. A stored key of zero or less gets a
		// prompt to log in again instead of a request.
		if(user_name != null && user_name.length() > 0)
		{
			session_key = shared_data.getLong("session_key", 0);
	
			if(session_key <= 0)
			{
				AppConfig.PrintInfo(this, "您的登录校验码错误，建议重新登录后注销");
			
			}else
			{
				/*封装URL*/
				String query = AppConfig.ServerURL + "here_logout";
				/*开始注销的异步任务线程*/
				new LogoutTask().execute(query);
			}
		}
	}
	
	/**
	 * Sends the logout POST on a background thread and reports on the main thread. Success is
	 * shown only for a reply of '0' followed by a JSON object with status 0 and result 1; any
	 * other reply, a non-200 status or a connection error ends silently.
	 */
	private class LogoutTask extends AsyncTask<String,Void,String>
	{
		/*获取输入流*/
		InputStream input_stream = null;
		
		@Override
		protected String doInBackground(String... query)
		{
			String result = null;
			
			try 
			{
				// A null stream means the server answered with a code other than 200.
				input_stream = openLogoutPost(query[0]);
				
				if(input_stream == null)
				{
					result = null;
				}else
				{
					result = AppConfig.ReadInputStream(input_stream);
				}
				
			} catch (IOException e) 
			{
				e.printStackTrace();
			} 
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// The leading '0' is a marker before the JSON text. Example: 0{"status":0,"result":1}
			// parses the part after the marker and shows the success message.
			if(result != null && result.length() > 0 && result.charAt(0) == '0')
			{
				try
				{	
					/*解析JSON数据*/
					String json_text = result.substring(1);
					JSONTokener parser = new JSONTokener(json_text);
					JSONObject root = (JSONObject)(parser.nextValue());
					
					// status is narrowed to a char, so only its low 16 bits are compared with 0.
					char status = (char)(root.getInt("status"));
					if(status == 0)
					{
						int ret = root.getInt("result");
						
						if(ret == 1)
						{
							AppConfig.PrintInfo(getBaseContext(), "您已成功注销");
						}
					}
					
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
				
			}
		}
	}
	
	private InputStream openLogoutPost(String http_url) throws IOException
	{
		InputStream in = null;
		int response = 0;
		
		/*解析URL*/
		URL url = new URL(http_url);
		
		/*打开连接*/
		URLConnection conn = url.openConnection();
		
		/*判断是否为HTTP连接*/
		if(!(conn instanceof HttpURLConnection))
		{
			// URLs that do not open an HTTP connection are refused before anything is sent.
			throw new IOException("Not a Http Connection");
		}
		
		try
		{
			HttpURLConnection http_conn = (HttpURLConnection)conn;
			
			/*设置通信参数*/
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			
			/*以POST方式连接*/
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
			
			/*开始连接*/
			http_conn.connect();
			
			/* 封装POST参数 */
			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
			// The form body carries the user_name and session_key that logout just read,
			// URL-encoded as UTF-8. Example: user u1 with key 42 gives UserName=u1&SessionKey=42.
			String all_content = URLEncoder.encode("UserName","UTF-8") + "=" + URLEncoder.encode(user_name,"UTF-8") + "&" + URLEncoder.encode("SessionKey","UTF-8") + "=" + URLEncoder.encode(Long.toString(session_key),"UTF-8");
			output.write(all_content.getBytes());
			output.flush();
			output.close();
			
			/*获取输入流*/
			response = http_conn.getResponseCode();
			// Only a 200 response yields a stream; other codes return null. Any exception in this
			// block is rethrown as a plain IOException.
			if(response == HttpURLConnection.HTTP_OK)
			{
				in = http_conn.getInputStream();
			}
						
		}catch(Exception e)
		{
			throw new IOException("error connecting");
		}
		
		return in;
		
	}
	
	/*百度定位监听函数*/
	public class MyLocationListener implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location) 
		{
			// Each fix stores its latitude and longitude in AppConfig, even when it carries no
			// address.
			if(location != null)
			{
				AppConfig.MY_POS_LAT = location.getLatitude();
				AppConfig.MY_POS_LNG = location.getLongitude();
				
				String city = location.getCity();				//获取城市
				String district = location.getDistrict();		//获取区县
				String province = location.getProvince();		//获取省份
				String street = location.getStreet();			//获取街道信息
				
				// The area names need both the province and the city; a fix without them is skipped.
				if(city != null && province != null)
				{
					if(display_location == false)
					{
						display_location = true;
						/*显示输出信息*/
						if(province.compareTo(city) != 0)
						{
							AppConfig.PrintInfo(getBaseContext(), "正在拉取 " + province + city + district + street + " 附近...");
						}else
						{
							AppConfig.PrintInfo(getBaseContext(), "正在拉取 " + city + district + street + " 附近...");
						}
					}
					
					/*判断取值*/
					if(province.compareTo("广东省") == 0)
					{
						if(city.compareTo("深圳市") == 0 || city.compareTo("广州市") == 0)
						{
							/*枚举取值*/
							AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(city);
							AppConfig.SECOND_AREA_NAME = district;
							
						}else
						{
							/*枚举取值*/
							AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(province);
							AppConfig.SECOND_AREA_NAME = city;
						}
						
					}else
					{
						/*枚举取值*/
						if(province.compareTo("北京市") == 0 || 
						   province.compareTo("上海市") == 0 || 
						   province.compareTo("天津市") == 0 || 
						   province.compareTo("重庆市") == 0 ||
						   province.compareTo("香港特别行政区") == 0 ||
						   province.compareTo("澳门特别行政区") == 0)
						{
							/*枚举取值*/
							AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(city);
							AppConfig.SECOND_AREA_NAME = district;
							
						}else
						{
							/*枚举取值*/
							AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(province);
							AppConfig.SECOND_AREA_NAME = city;
							
						}
					}
					
					// District and street are joined with no separator; a null district or street
					// becomes the text "null" in the result, as it does in the message above.
					AppConfig.THIRD_AREA_NAME = district + street;
					
				}
			}
		}
	}
}

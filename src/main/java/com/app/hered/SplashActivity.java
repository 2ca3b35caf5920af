/*
 * Startup screen that checks the network and external storage, creates the app's directories and
 * records their paths in AppConfig. It then chains two GET requests: the first, to a directory
 * server, gets the main and image server addresses; the second, to the main server, gets global
 * settings. The main screen opens, and this screen finishes, only after both replies carry the '0'
 * prefix and status 0. Other failures either stop silently or show a message and finish.
 */
package com.app.hered;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashActivity extends Activity {

	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setContentView(R.layout.splash);
				
        //check network
        if (CheckNet.checkNet(SplashActivity.this) != true) {
        	AppConfig.PrintInfo(this, "\u7f51\u7edc\u8fde\u63a5\u672a\u6253\u5f00\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u91cd\u65b0\u8fdb\u5165\u5e94\u7528");
        	// The screen stays open with nothing further done; the preferences are not loaded
        	// either.
        	return;
        }
        
		shared_data = getSharedPreferences("hered", Context.MODE_PRIVATE);
		editor = shared_data.edit();
		
		//create file system
	    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 如果没有内存卡就提醒退出程序!  
	    	AppConfig.PrintInfo(this, "\u8be5\u5e94\u7528\u9700\u8981SD\u5361~");
			finish();
		} else {
			File sdcardDir = Environment.getExternalStorageDirectory();
	        //media dir
			String sdpath = sdcardDir.getPath()+"/hered";
			File data_dir = new File(sdpath);
			if (!data_dir.exists()) {
				data_dir.mkdirs();
			}
			// Assigned before the tmp and head paths, because both are built from it.
			AppConfig.ABSOLUTE_DATA_DIR_PATH = sdpath;
			//photo tmp dir
			sdpath = AppConfig.ABSOLUTE_DATA_DIR_PATH + "/" + "tmp";
			AppConfig.PHOTO_TMP_DIR = sdpath;
			File tmp_dir = new File(sdpath);
			if (!tmp_dir.exists()) {
				tmp_dir.mkdirs();
			}
			//head dir
			sdpath = AppConfig.ABSOLUTE_DATA_DIR_PATH + "/" + "head";
			File head_dir = new File(sdpath);
			if (!head_dir.exists()) {
				head_dir.mkdirs();
			}
			AppConfig.USER_HEAD_DIR_PATH = sdpath;

			//get server ip
			String query_url = AppConfig.DirServerURL + "here_dyn_dir";
			// The chain continues in DirIPTask.onPostExecute, which starts GlobalSetTask.
			new DirIPTask().execute(query_url);
		}

	}

	private class DirIPTask extends AsyncTask<String, Void, String>{

		InputStream input_stream = null;
		
        @Override
        protected String doInBackground(String... args) {  
			String result = null;
			
			try {
				input_stream = AppConfig.openHttpConnGet(args[0]);
				if (input_stream == null)
					return null;
				
				result = AppConfig.ReadInputStream(input_stream);
				
				return result;
				
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			
			return result;
        }
        
        @Override  
        protected void onPostExecute(String result) {
        	
        	String server_url;
        	String ip_url;
        	
        	if (result == null || result.length() <= 0)
        		return;
			
			// A missing '0' prefix or a nonzero status ends the chain silently, leaving the splash
			// screen shown.
			if (result.charAt(0) != '0')
				return;
			
			int status;
			try {
				result = result.substring(1);
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
				status = (char)jsonObject.getInt("status");
				if (status == 0) {
					server_url = jsonObject.getString("serv_ip");
					ip_url = jsonObject.getString("img_ip");
					// org.json getString throws for a missing key instead of returning null, so a
					// missing address reaches the JSONException handler.
					if (server_url == null || ip_url == null) {
						AppConfig.PrintInfo(getBaseContext(), "\u51fa\u73b0\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u91cd\u65b0\u6253\u5f00APP");
						SplashActivity.this.finish();
					}
					
					AppConfig.ServerURL = "http://" + server_url + "/cgi-bin/";
					AppConfig.ImgServerURL = ip_url;
					
					AppConfig.UserHeadURL = AppConfig.ImgServerURL + "/" + "head";
					
					//get global set
					try {
						String query_url = AppConfig.ServerURL + "here_global_set";
						//append argument
						String version = "?Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
						query_url += version;
						// Runs only after ServerURL is set above, since the settings request uses
						// it.
						new GlobalSetTask().execute(query_url);
					} catch (IOException e) {
						e.printStackTrace();
					}
	 				
				}
			} catch (JSONException e) {
				AppConfig.PrintInfo(getBaseContext(), "\u51fa\u73b0\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u91cd\u65b0\u6253\u5f00APP");
				SplashActivity.this.finish();
				e.printStackTrace();
			}
        }  	  
	}
	
	private class GlobalSetTask extends AsyncTask<String, Void, String>{

		InputStream input_stream = null;
		
        @Override
        protected String doInBackground(String... args) {  
			String result = null;
			
			try {
				// Same fetch as DirIPTask; a null result ends startup with no message.
				input_stream = AppConfig.openHttpConnGet(args[0]);
				if (input_stream == null)
					return null;
				
				result = AppConfig.ReadInputStream(input_stream);
				
				return result;
				
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			
			return result;
        }
        
        @Override  
        protected void onPostExecute(String result) {
        	
        	int max_post_day=0;
        	
        	if (result == null || result.length() <= 0)
        		return;
			
			if (result.charAt(0) != '0')
				return;
			
			int status;
			try {
				result = result.substring(1);
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
				status = (char)jsonObject.getInt("status");
				if (status == 0) {
					max_post_day = jsonObject.getInt("max_post_day");
					
					// Stored globally for other screens to read.
					AppConfig.MAX_POST_A_DAY = max_post_day;
					
					Intent intent_home = new Intent("HeredMain");
					intent_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent_home);
					// Finishing here keeps the splash screen off the back stack once the main
					// screen opens.
					SplashActivity.this.finish();

				}
			} catch (JSONException e) {
				AppConfig.PrintInfo(getBaseContext(), "\u51fa\u73b0\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u91cd\u65b0\u6253\u5f00APP");
				SplashActivity.this.finish();
				e.printStackTrace();
			}
        }  	  
	}
}

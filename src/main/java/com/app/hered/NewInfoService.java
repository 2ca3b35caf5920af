/*
 * Runs a background poll that asks the server for new messages for one logged-in user and shows
 * each non-empty message as a notification. onStartCommand reads the user name and session key
 * from the intent, then either starts a polling thread or hands the new credentials to the live
 * one. The thread posts them every 10 seconds, the first time at once. Polling stops when this
 * instance's flag is cleared, or when a reply does not start with '0' or its JSON status is not 0.
 * The service asks to be restarted with its last intent if killed, and onDestroy starts it again
 * while it still holds credentials.
 */
package com.app.hered;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewInfoService extends Service {
	/*获取最新通知线程执行标志: each instance's own, so a destroyed instance's thread stops*/
	private volatile boolean thread_run;
	/*通知消息线程*/
	private GetNewInfoThread get_thread;
	
	/*username and session_key*/
	private String user_name;
	private long session_key;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		thread_run = false;
		get_thread = null;
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A null intent keeps the credentials from the previous start.
		if(intent != null)
		{
			user_name = intent.getStringExtra("user_name");		//获取用户名
			session_key = intent.getLongExtra("session_key", 0);		//获取session_key
		}
		
		// With missing credentials the service asks to stop. openGetNewInfoPost sends nothing
		// while the name is empty or the key is not above zero, so such a thread only sleeps and
		// retries.
		if(user_name == null || user_name.length() <= 0 || session_key <= 0)
			stopSelf();

		// A thread that ended on a refused session, as after a logout, is replaced by a new one.
		if(!thread_run || !get_thread.isAlive())
		{
			thread_run = true;
			get_thread = new GetNewInfoThread(user_name, session_key);
			get_thread.start();
		}else
		{
			// With a live thread, only its credentials are replaced; its next request uses them.
			get_thread.setUserName(user_name);
			get_thread.setSessionKey(session_key);
		}
		
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;	 //如果service进程被kill掉,随后重启service并重新递送最后的intent对象
	}
	
	@Override
	public void onDestroy()
	{
		// Clearing this instance's flag ends its poll loop after the current pass. With a user, the
		// service then starts itself again with the last credentials, as a new instance with its
		// own flag and thread; without one it stays stopped.
		thread_run = false;
		if(user_name == null || user_name.length() <= 0 || session_key <= 0)
			return;
		
		Intent start_service = new Intent();
		start_service.setClass(this, NewInfoService.class);
		start_service.putExtra("user_name", user_name);
		start_service.putExtra("session_key", session_key);
		startService(start_service);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Holds its own copy of the credentials, which the service can replace while it runs, and
	 * reuses its fields for each poll's result.
	 */
	private class GetNewInfoThread extends Thread
	{
		String UserName;
		long SessionKey;
		String query = AppConfig.ServerURL + "here_get_new_info";
		String result;
		private String sender;
		private String recver;
		private long send_time;
		private String content;
		private String converse_str;
		/**
		 * Makes the first pass skip the 10-second sleep, so the first request goes out as soon as
		 * the thread starts.
		 */
		char first_flag = 1;
		
		/*获取输入流*/
		InputStream input_stream;
		
		public GetNewInfoThread(String user_name, long session_key)
		{
			UserName = user_name;
			SessionKey = session_key;
		}
		
		public void setUserName(String userName)
		{
			UserName = userName;
		}
		
		public void setSessionKey(long sessionKey)
		{
			SessionKey = sessionKey;
		}
		
		/*显示通知消息*/
		private void showNotificationNew(String content)
		{
			/*获取通知管理器*/
        	NotificationManager notificationManager = (NotificationManager)getBaseContext().getSystemService(NOTIFICATION_SERVICE);
            
        	/*通知栏配置*/
        	long vibrate[] = new long[4];
	    	// Vibration pattern in ms, alternating off and on times: no delay, 100 on, 200 off,
	    	// 300 on.
	    	vibrate[1] = 100;
	    	vibrate[2] = 200;
	    	vibrate[3] = 300;
	    	
	    	
	    	NotificationCompat.Builder mBuilder = 
	    			new NotificationCompat.Builder(NewInfoService.this)
	    			.setContentTitle("来过")
	    			.setSmallIcon(R.drawable.ic_launcher)
	    			.setContentText(content)
	    			.setTicker("来过有新信息")
	    			.setVibrate(vibrate)
	    			.setWhen(System.currentTimeMillis())
	    			.setPriority(Notification.PRIORITY_DEFAULT);
	    	
	    	Intent resultIntent = new Intent();
	    	// An empty intent is the tap action; FLAG_UPDATE_CURRENT replaces any earlier pending
	    	// intent with request code 0.
	    	PendingIntent contentIntent = PendingIntent.getActivity(NewInfoService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	mBuilder.setContentIntent(contentIntent);
	    	Notification note = mBuilder.build();
	    	
	    	note.flags |= Notification.FLAG_AUTO_CANCEL;
	    	// Every message uses notification id 0, so a newer one replaces the one shown, and
	    	// clearNotification cancels that same id. Auto-cancel removes it when tapped.
	    	notificationManager.notify(0, note);
		}
		
		/*清除全部通知*/
		private void clearNotification()
		{
			NotificationManager notificationManager = (NotificationManager)getBaseContext().getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
		}
		
		/*打开连接*/
		private InputStream openGetNewInfoPost(String http_url) throws IOException
		{
			InputStream in = null;
			
			// Without a non-empty name and a key above zero, no connection is made and null is
			// returned. run treats that like a non-200 reply and retries after the sleep.
			if(UserName != null && UserName.length() > 0 && SessionKey > 0)
			{
				/*解析URL*/
				URL url = new URL(http_url);
				
				/*打开连接*/
				URLConnection conn = url.openConnection();
			
				/*判断是否为HTTP连接*/
				if(!(conn instanceof HttpURLConnection))
				{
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
					// Same form body as the logout request, built from this thread's current
					// credentials.
					String all_content = URLEncoder.encode("UserName","UTF-8") + "=" + URLEncoder.encode(UserName,"UTF-8") + "&" + URLEncoder.encode("SessionKey","UTF-8") + "=" + URLEncoder.encode(Long.toString(SessionKey),"UTF-8");
					output.write(all_content.getBytes());
					output.flush();
					output.close();
			
					/*获取输入流*/
					if(http_conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						in = http_conn.getInputStream();
					
				}catch(Exception e)
				{
					throw new IOException("error connecting");
				}
			
			}
			
			return in;
			
		}
		
		@Override
		public void run()
		{
			// thread_run is the service's volatile flag and is read on each pass, so the change
			// made in onDestroy is seen here.
			while(thread_run)
			{
				try
				{	
					if(first_flag == 1)
						first_flag = 0;
					else
						Thread.sleep(10000);	//休眠线程
					
					input_stream = openGetNewInfoPost(query);
					// A null stream, from missing credentials or a non-200 reply, skips to the
					// next pass.
					if(input_stream == null)
						continue;
					
					/*获取流中的数据*/
					result = AppConfig.ReadInputStream(input_stream);
					
					/*如果接收到的数据不空，则进行数据处理，并发出通知，否则结束线程*/
					if(result != null && result.length() > 0 && result.charAt(0) == '0')
					{
						/*解析JSON数据*/
						String json_text = result.substring(1);
						JSONTokener parser = new JSONTokener(json_text);

						JSONObject root = (JSONObject)(parser.nextValue());

						char status = (char)(root.getInt("status"));
						/*如果通信成功*/
						if(status == 0)
						{
							String content = root.getString("result");
							if(content != null && content.length() > 0)
							{
								showNotificationNew(content);
							}
						}else	//通信未成功
						{
							// Returning here ends this thread's polling and skips clearNotification
							// below; the next start of the service starts a new thread.
							return;
						}
						
					}else	//连接未成功
					{
						return;
					}
					
				}catch(JSONException e)
				{
					// Parse, network and sleep failures are logged, and polling continues with the
					// next pass.
					e.printStackTrace();
				}catch(IOException e)
				{
					e.printStackTrace();
				}catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			/*清除通知*/	
			clearNotification();
		}
	}

}

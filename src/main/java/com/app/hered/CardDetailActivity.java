/*
 * Shows one card passed in through intent extras, refreshes its view, like and comment counts from
 * the server, and lets a signed-in user like the card or send a report about it. onCreate checks
 * the extras, scans the shared AppConfig view_list and opt_card_list to set the viewed and liked
 * flags, fills the views, loads images through ImageLoader and starts ViewArtTask. The like
 * handler and the report send path each show a progress dialog and start an AsyncTask. Its
 * onPostExecute closes the dialog and parses a reply made of a leading '0' followed by a JSON
 * object with status and result. SendReport must store report_content before the background POST
 * reads it from the field.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CardDetailActivity extends Activity
{
	/**
	 * Card data starts with defaults and is replaced from the intent in onCreate; up, viewed and
	 * comment_count are later overwritten by the server reply.
	 */
	int card_id=0;
	String author=null;
	long post_time=0;
	String location=null;
	String content=null;
	int img_count=0;
	int up=0;
	int viewed=0;
	int comment_count=0;
	
	/**
	 * Set by SendReport on the UI thread and read by openSendReportPost on the background thread,
	 * so it must be assigned before the task starts.
	 */
	String report_content=null;
	
	/**
	 * Becomes 1 when card_id is already in AppConfig.view_list, and is sent as the IsViewed query
	 * parameter.
	 */
	private int has_viewed=0;
	/**
	 * Becomes 1 when the card is in AppConfig.opt_card_list or after a successful like; onClick
	 * refuses to send another like while it is 1.
	 */
	private int has_opted=0;
	
	// 用于存储用户信息
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	private String user_name;
    /**
     * A value of 0 or below counts as not logged in, so every request path returns early in that
     * case.
     */
    private long session_key;
    
	private EditText et_send_content;
	ImageView iv_face;
	private Typeface face;
	/**
	 * A new dialog is created for each like or report request, and the task that request starts
	 * closes it.
	 */
	private ProgressDialog progress_dialog;
	
	ImageView iv_head;
	TextView tv_author;
	TextView tv_post_time;
	ImageView iv_back;
	TextView tv_location;
	TextView tv_content;
	TextView tv_up;
	TextView tv_viewed;
	TextView tv_comment;
	TextView tv_report;
	LinearLayout ll_report_panel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_detail);
		
		// User name and session key are cached here; onClick reads them again, but SendReport uses
		// these cached values.
		shared_data = getSharedPreferences("hered", Activity.MODE_PRIVATE);
		editor = shared_data.edit();
		user_name = shared_data.getString("user", null);
		session_key = shared_data.getLong("session_key", 0);
		
		Intent intent = getIntent();
		// The -1 defaults make missing extras fail the check below; a missing img_count only skips
		// the card image.
		card_id=intent.getIntExtra("card_id", -1);
		author=intent.getStringExtra("author");
		post_time=intent.getLongExtra("post_time", -1);
		location=intent.getStringExtra("location");
		content=intent.getStringExtra("content");
		img_count=intent.getIntExtra("img_count", -1);
		up=intent.getIntExtra("up", 0);
		viewed=intent.getIntExtra("viewed", 0);
		// finish() does not end this method, so the return is needed to stop view setup on a card
		// with, for example, no author.
		if(card_id<=0 || author==null || post_time<=0 || location==null || content==null)
		{
			AppConfig.PrintInfo(CardDetailActivity.this, "获取文章错误，请重新进入");
			this.finish();
			return;
		}
		
		// Linear scans of the shared lists: a match on card_id sets the flag to 1 and stops the
		// loop.
		int i=0;
		for(i=0; i<AppConfig.view_list.size(); ++i)
		{
			if(AppConfig.view_list.get(i)==card_id)
			{
				has_viewed = 1;
				break;
			}
		}
		for(i=0; i<AppConfig.opt_card_list.size(); ++i)
		{
			if(AppConfig.opt_card_list.get(i)==card_id)
			{
				has_opted = 1;
				break;
			}
		}
		
		// initialization
		iv_head = (ImageView)findViewById(R.id.iv_card_detail_head);
		tv_author = (TextView)findViewById(R.id.tv_card_detail_name);
		tv_post_time = (TextView)findViewById(R.id.tv_card_detail_time);
		iv_back = (ImageView)findViewById(R.id.iv_card_detail_back);
		tv_location = (TextView)findViewById(R.id.tv_card_detail_location);
		tv_content = (TextView)findViewById(R.id.tv_card_detail_content);
		tv_up = (TextView)findViewById(R.id.tv_card_detail_up);
		tv_viewed = (TextView)findViewById(R.id.tv_card_detail_viewed);
		tv_comment = (TextView)findViewById(R.id.tv_card_detail_show_comment);
		tv_report = (TextView)findViewById(R.id.tv_card_detail_report);
		ll_report_panel = (LinearLayout) findViewById(R.id.ll_card_detail_report_panel);
		// The face button is hidden because this input box is only used for report text.
		iv_face = (ImageView) findViewById(R.id.iv_send_content_face); iv_face.setVisibility(View.GONE);
		et_send_content = (EditText) findViewById(R.id.et_send_content_content); 
		et_send_content.setHint("举报内容10-80字");
		
		// set values
		tv_author.setText(author);
		tv_post_time.setText(AppConfig.ConverUnixTime2Str(post_time));
		tv_content.setText(content);
		tv_location.setText(location);
		tv_up.setText(Integer.toString(up));
		tv_viewed.setText(Integer.toString(viewed));
		        
		try
		{
			String http_url;
			http_url=AppConfig.ServerURL+"here_view_card";
			
			// The request URL looks like ServerURL +
			// "here_view_card?Version=1&CardId=42&IsViewed=0"; the IOException catch also covers
			// UnsupportedEncodingException from encode.
			http_url=http_url+"?Version="+URLEncoder.encode(Integer.toString(1), "UTF-8");
			http_url=http_url+"&CardId="+URLEncoder.encode(Integer.toString(card_id), "UTF-8");
			http_url=http_url+"&IsViewed="+URLEncoder.encode(Integer.toString(has_viewed), "UTF-8");
			
	    	// The task runs asynchronously, so the counts are updated after onCreate has returned.
	    	ViewArtTask view_art_task=new ViewArtTask();
	    	view_art_task.execute(http_url);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
        
        DisplayImageOptions options;
        ImageLoader imageLoader;
        
        String target_url = null;
        
        // 选项
        options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_face)
			.showImageOnFail(R.drawable.default_face)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
        
        // The avatar URL is UserHeadURL + "/" + the URL-encoded author + "_0"; for author "ann"
        // this ends in "/ann_0".
        String str_head = AppConfig.UserHeadURL+"/";
        try
        {
        	target_url = str_head+URLEncoder.encode(author, "UTF-8");
    		target_url = target_url + "_0";
		} 
        catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
        // 单例
        imageLoader = ImageLoader.getInstance();
        // 加载并显示图片
	    imageLoader.displayImage(target_url, iv_head, options);
        
	    // The card image loads only when img_count is positive. Its URL is ImgServerURL + encoded
	    // author + "/_" + post_time + "_0", for example "ann/_1400000000_0", the same URL that
	    // onClickSrcImg builds.
	    if(img_count>0)
	    {
	    	// 选项
			options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	        
	        String str_art_img = "_"+post_time+"_0";
	        
	        try
	        {
	        	target_url = AppConfig.ImgServerURL+URLEncoder.encode(author, "UTF-8")+"/";
	        	target_url = target_url + str_art_img;
			} 
	        catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
	        // 单例
	        imageLoader = ImageLoader.getInstance();
	        // 加载并显示图片
		    imageLoader.displayImage(target_url, iv_back, options);
	    }
	    
		// The home button is handled in MenuChoice as android.R.id.home.
		ActionBar actionBar = getActionBar();
		if(actionBar!=null)
		{
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * 友盟统计用户交互数据
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.only_return, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuChoice(item);
	}

	/**
	 * The home button and the return menu item both close the screen; true is returned for every
	 * item, including items not handled here.
	 */
	private boolean MenuChoice(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
		case R.id.only_return_return:
			this.finish();
			break;
		}
		return true;
	}
	
	/**
	 * Opens the comment screen through the "HeredFetchComment" action, passing the card id and
	 * author; the guard skips this when the card data is invalid.
	 */
	public void onClickComment(View v)
	{
		if(card_id<=0 || author==null) return;
		
		Intent intent = new Intent("HeredFetchComment");
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("card_id", card_id);
    	intent.putExtra("card_author", author);
    	startActivity(intent);
	}
	
	/**
	 * Shows the card image in a dialog; ImageScaleType.NONE keeps it at its decoded size rather
	 * than scaling it to the view. The URL matches the one used for iv_back in onCreate.
	 */
	public void onClickSrcImg(View v)
	{
		AlertDialog img_dialog = new AlertDialog.Builder(CardDetailActivity.this).create();
		LayoutInflater inflater = LayoutInflater.from(CardDetailActivity.this);
		View content_view = inflater.inflate(R.layout.dialog_photo_entry, null);
		
		ImageView iv_large = (ImageView) content_view.findViewById(R.id.iv_large_dig_photo_entry);
		
		DisplayImageOptions options;
        ImageLoader imageLoader;
        String target_url = null;
        // 选项
        options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_face)
			.showImageOnFail(R.drawable.default_face)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.NONE)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
        
        String str_art_img = "_"+post_time+"_0";
        try
        {
        	target_url = AppConfig.ImgServerURL+URLEncoder.encode(author, "UTF-8")+"/";
        	target_url = target_url + str_art_img;
		} 
        catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
        // 单例
        imageLoader = ImageLoader.getInstance();
        // 加载并显示图片
	    imageLoader.displayImage(target_url, iv_large, options);
	    
	    img_dialog.setView(content_view);
		img_dialog.show();
	}
	
	public void onClickSendContent(View v)
	{
		SendReport();
	}
	
	public void onClickReport(View v)
	{
		// Each tap toggles the report panel between GONE and VISIBLE.
		if(ll_report_panel.getVisibility()==View.GONE)
		{
			ll_report_panel.setVisibility(View.VISIBLE);
		}
		else
		{
			ll_report_panel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Like handler: login data is read again because the user may have logged in after this screen
	 * was created. The checks run in this order: user name, session key, already liked.
	 */
	public void onClick(View v)
	{
		// 在这里再次尝试获取用户信息
        user_name = shared_data.getString("user", null);
        if(user_name==null || user_name.length() <= 0)
        {
        	AppConfig.PrintInfo(getBaseContext(), "对不起，登录用户才能操作！");
        	return;
        }
        session_key = shared_data.getLong("session_key", 0);
        if(session_key <= 0)
        {
        	AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
        	return;
        }
        
        if(has_opted==1)
        {
        	AppConfig.PrintInfo(getBaseContext(), "您已点赞过！");
        	return;
        }
        // show progress dialog indicate user to wait
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("请稍等...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
        
        /**
         * 访问服务器
         */
        try
		{
	        String http_url;
	        http_url=AppConfig.ServerURL+"here_opt_card";
	        
	        // Query example: "?UserName=ann&SessionKey=123&CardId=42&Opt=1", where Opt=1 requests
	        // a like, as the comment below notes.
	        http_url=http_url+"?UserName="+URLEncoder.encode(user_name, "UTF-8");
        	http_url=http_url+"&SessionKey="+URLEncoder.encode(Long.toString(session_key), "UTF-8");
        	http_url=http_url+"&CardId="+URLEncoder.encode(Long.toString(card_id), "UTF-8");
        	http_url=http_url+"&Opt=1";// 点赞
        	
        	OptCardTask opt_card_task=new OptCardTask();
        	opt_card_task.execute(http_url);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the user info screen for the card author through the "HeredUserInfo" action.
	 */
	public void onClickUserHead(View v)
	{
		Intent intent = new Intent("HeredUserInfo");
    	intent.putExtra("target", author);
    	startActivity(intent);
	}
	
	/**
	 * 监听点击Back按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back closes the activity, and the key is still passed on to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		this.finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Checks the cached login data, then requires 10 to 80 characters before showing a dialog and
	 * posting the report.
	 */
	public void SendReport()
	{
        if(user_name==null || user_name.length() <= 0)
        {
        	AppConfig.PrintInfo(getBaseContext(), "对不起，您还没有登录，不能发送！");
        	return;
        }
        if(session_key <= 0)
        {
        	AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
        	return;
        }
        
        // The text is kept in a field because openSendReportPost reads it on the background
        // thread.
        report_content = et_send_content.getText().toString();
        // Accepted length is 10 to 80 characters, as the hint says; a longer one is rejected by
        // the next check.
        if(report_content==null || report_content.length() < 10)
        {
        	AppConfig.PrintInfo(getBaseContext(), "字数不够");
    		return;
        }
        if(report_content.length() > 80)
        {
        	AppConfig.PrintInfo(getBaseContext(), "您的输入超出80字");
    		return;
        }
        // show progress dialog indicate user to wait
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在发送...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
        /**
         * 与服务器交互
         */
        String http_url;
        // This URL has no query string; all parameters go in the POST body built by
        // openSendReportPost.
        http_url = AppConfig.ServerURL+"here_report_card";
        SendReportTask send_report_task = new SendReportTask();
        send_report_task.execute(http_url);
	}
	
	/**
	 * Fetches current counts for the card with no dialog; a failed request leaves the values from
	 * the intent on screen.
	 */
	private class ViewArtTask extends AsyncTask<String, Void, String>
	{
		InputStream input_stream=null;
	 
		/**
		 * Returns null when no stream is opened or reading fails, and onPostExecute ignores null.
		 */
		protected String doInBackground(String... http_url) {
			
			String str_response=null;
			try
			{
				// open connection
				input_stream = AppConfig.openHttpConnGet(http_url[0]);
				if (input_stream == null)
					return str_response;
    		
				// read input stream
				str_response = AppConfig.ReadInputStream(input_stream);
			}catch (IOException e) {
				str_response=null;
	            e.printStackTrace();
	        }
			return str_response;
		}
		
		protected void onPostExecute(String result) {
			// A valid reply starts with the character '0', followed by JSON such as
			// {"status":0,"result":1,"viewed":5,"commented":2,"up":3}; any other reply is ignored.
			if(result==null || result.length() <= 0 || result.charAt(0)!='0')
				return;
			
			String json_str=result.substring(1);
			
	        JSONTokener jsonParser = new JSONTokener(json_str);
	        JSONObject root;
			try
			{
				root = (JSONObject)jsonParser.nextValue();
				// The int is cast to char and compared with 0, so only a status of exactly 0
				// continues.
				char json_status=(char)root.getInt("status");
	        	if(json_status!=0)
	        		return;
	        	
	        	char result_value=(char)root.getInt("result");
	        	// 1 - 查询成功
	        	if(result_value==1)
	        	{
	        		// Records the card in view_list, passing 100 as the third argument to
	        		// AddToList, so a later visit sends IsViewed=1.
	        		AppConfig.AddToList(AppConfig.view_list, card_id, 100);
	        		viewed=root.getInt("viewed");
	        		tv_viewed.setText(Integer.toString(viewed));
	        		
	        		comment_count=root.getInt("commented");
	        		tv_comment.setText("评论 "+Integer.toString(comment_count));
	        		
	        		up=root.getInt("up");
	        		tv_up.setText(Integer.toString(up));
				}
	        	return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Sends the like request and applies the result to the counter and the liked flags.
     */
    private class OptCardTask extends AsyncTask<String, Void, String>
    {
    	InputStream input_stream=null;
    	
    	@Override
    	protected String doInBackground(String... http_url)
    	{
    		String str_response=null;
			try
			{
				// open connection
				input_stream = AppConfig.openHttpConnGet(http_url[0]);
				if (input_stream == null)
					return str_response;
    		
				// read input stream
				str_response = AppConfig.ReadInputStream(input_stream);
			}catch (IOException e) {
				str_response=null;
	            e.printStackTrace();
	        }
			
			return str_response;
    	}
    	
    	@Override
		protected void onPostExecute(String result)
    	{
    		// The dialog is cancelled before the reply is checked, so it closes even when the
    		// request fails.
    		if(progress_dialog!=null)
    			progress_dialog.cancel();
    		
    		if(result==null || result.length() <= 0 || result.charAt(0)!='0')
				return;
    		
    		String json_str=result.substring(1);
			
	        JSONTokener jsonParser = new JSONTokener(json_str);
	        JSONObject root;
			try
			{
				root = (JSONObject)jsonParser.nextValue();
				char json_status=(char)root.getInt("status");
	        	if(json_status!=0)
	        		return;
	        	
	        	char result_value = (char)root.getInt("result");
	        	/*
	        	 * 点赞结果：
	        	 *  1 - 点赞成功
	        	 *  3 - 您已点过赞了
        	 	*/
	        	if(result_value==1)
	        	{
	        		AppConfig.PrintInfo(getBaseContext(), "点赞成功");
	        		// The count is incremented locally instead of being read back from the server;
	        		// for example, 3 becomes 4.
	        		up++;
	        		tv_up.setText(Integer.toString(up));
	        		// Setting the flag and adding to the shared list blocks repeat likes here and
	        		// on later screens for this card.
	        		has_opted=1;
	        		AppConfig.AddToList(AppConfig.opt_card_list, card_id, 100);
	        	}
	        	else if(result_value==3)
	        	{
	        		AppConfig.PrintInfo(getBaseContext(), "您已经点赞过了");
	        	}
	        	else
	        	{
	        		AppConfig.PrintInfo(getBaseContext(), "点赞失败");
	        	}
	        	return;
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Posts the report and, on success, clears and hides the report panel.
     */
    private class SendReportTask extends AsyncTask<String, Void, String>
    {
    	InputStream input_stream=null;
    	
    	@Override
    	protected String doInBackground(String... http_url)
    	{
    		String str_response=null;
    		try
			{
				// open connection
				input_stream = openSendReportPost( http_url[0] );
				if (input_stream == null)
					return str_response;
				// read input stream
				str_response = AppConfig.ReadInputStream(input_stream);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return str_response;
    	}
    	
    	@Override
		protected void onPostExecute(String result)
    	{
    		// The dialog is dismissed before the reply is checked, so it closes on every outcome.
        	if(progress_dialog!=null && progress_dialog.isShowing())
	        	progress_dialog.dismiss();
    		if(result==null || result.length() <= 0 || result.charAt(0)!='0')
				return;
    		
    		String json_str=result.substring(1);
			
	        JSONTokener jsonParser = new JSONTokener(json_str);
	        JSONObject root;
	        char send_result;
			try
			{
				root = (JSONObject)jsonParser.nextValue();
				char json_status=(char)root.getInt("status");
	        	if(json_status!=0)
	        		return;
	        	
	        	// 发送结果：
				//	1 - 发送成功
	        	send_result=(char)root.getInt("result");
	        	
	        	// Only a result of 1 counts as success; every other value shows the failure
	        	// message and leaves the text in the box.
	        	switch (send_result) {
				case 1:
					AppConfig.PrintInfo(getBaseContext(), "发送成功");
					et_send_content.setText("");
					ll_report_panel.setVisibility(View.GONE);
					break;
				default:
					AppConfig.PrintInfo(getBaseContext(), "发送失败");
					break;
				}
	        	return;
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
    	}	
    }
    
    /**
     * Posts the report as a form body and returns the response stream only on HTTP 200, otherwise
     * null. An exception inside the try disconnects and is rethrown as an IOException.
     */
    private InputStream openSendReportPost(String http_url) throws IOException
	{
    	InputStream in = null;
    	URL url = new URL(http_url);
		URLConnection conn = url.openConnection();

		// Only HTTP connections can be cast and configured below, so any other type is rejected
		// first.
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not a Http Connection");

		try
		{
			HttpURLConnection http_conn = (HttpURLConnection) conn;
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
					
	    	// The connection is opened before getOutputStream, and the request method and
	    	// properties are set before this point.
	    	http_conn.connect();

			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
			
			// The body looks like "UserName=ann&Content=...&SessionKey=123&CardId=42", with each
			// value URL-encoded as UTF-8; user_name and report_content must be non-null here.
			String all_content = URLEncoder.encode("UserName", "UTF-8")
					+ "="
					+ URLEncoder.encode(user_name, "UTF-8")
					+ "&"
					+ URLEncoder.encode("Content", "UTF-8")
					+ "="
					+ URLEncoder.encode(report_content, "UTF-8")
					+ "&"
					+ URLEncoder.encode("SessionKey", "UTF-8")
					+ "=" 
					+ URLEncoder.encode(Long.toString(session_key), "UTF-8")
					+ "&" 
					+ URLEncoder.encode("CardId", "UTF-8") 
					+ "="
					+ URLEncoder.encode(Integer.toString(card_id), "UTF-8");

			// The encoded string contains only ASCII characters, so getBytes gives the same bytes
			// in any default charset.
			output.write(all_content.getBytes());
			output.flush();
			output.close();

			// getResponseCode waits for the server's status line after the body is sent.
			int response_code = http_conn.getResponseCode();
			if (response_code == HttpURLConnection.HTTP_OK) {
				in = http_conn.getInputStream();
			} else {
				// On a status other than 200 the connection is closed and null is returned, so the
				// task only dismisses its dialog.
				http_conn.disconnect();
			}
		}
		catch (Exception e)
		{
			((HttpURLConnection) conn).disconnect();
			throw new IOException("error connecting");
		}
		return in;
	}
}

/*
 * Reads a user name and password, checks their lengths, and posts them to the server's here_login
 * endpoint on a background LoginTask. Any IMEI, area names and GPS coordinates held in AppConfig
 * are added to the request. The reply must start with the character '0' followed by a JSON object,
 * whose status and result fields choose between success and several failure messages. On success
 * it saves the name, the validation time and the session key in the "hered" preferences. It then
 * makes a per-user folder, opens a per-user database into AppConfig.db, starts NewInfoService and
 * opens the HeredSpace screen.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends Activity {
	EditText login_user;
	EditText login_pass;
	Button login_submit;
    /**
     * One preferences file and one editor, both created in onCreate; onPostExecute writes the
     * session data through this same editor.
     */
    private SharedPreferences shared_data;
    private SharedPreferences.Editor editor;
	/**
	 * Filled by onClick just before LoginTask starts; openHttpConnPost and onPostExecute read
	 * these fields rather than taking parameters, so onClick must run first.
	 */
	String UserName = null;
	String Password = null;
    String MainArea = null;
    String SecondArea = null;
    /**
     * Set to 1 in onCreate when a password was found in preferences.
     */
    char saved_before = 0;
	/**
	 * Created anew on each accepted click and dismissed in onPostExecute.
	 */
	private ProgressDialog progress_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		login_user = (EditText)findViewById(R.id.login_user);
		login_pass = (EditText)findViewById(R.id.login_pass);
        login_submit = (Button)findViewById(R.id.login_submit);

        // 读取已经保存的用户名和密码
        shared_data = getSharedPreferences("hered", MODE_PRIVATE);
        editor = shared_data.edit();
        // The null default tells a missing key apart from a stored value, so the field is only
        // prefilled when a name was saved earlier.
        if(shared_data.getString("saved_name", null) != null)
        {
            login_user.setText(shared_data.getString("saved_name", null));
        }
        // A successful login removes saved_pass, so after one the password field starts empty.
        if(shared_data.getString("saved_pass", null) != null)
        {
            saved_before = 1;
            login_pass.setText(shared_data.getString("saved_pass", null));
        }

        // 设置Logo图标的响应
        ActionBar action_bar = getActionBar();
        // getActionBar returns null when the theme has no action bar, and the home-as-up setup is
        // then skipped.
        if(action_bar != null){
            action_bar.setHomeButtonEnabled(true);
            action_bar.setDisplayHomeAsUpEnabled(true);
        }
	}

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 拦截回退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the screen directly, and the event still goes to the superclass
                // afterwards.
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 点击了注册按钮
    public void onClickReg(View v)
    {
        Intent intent = new Intent("HeredReg");
        // REORDER_TO_FRONT brings an existing registration screen forward instead of stacking a
        // new one, and finish keeps login off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    // 打开一个连接
    private InputStream openHttpConnPost(String http_url) throws IOException {
        // Stays null when the server answers with any status other than 200, so callers get null
        // rather than an exception and must check for it.
        InputStream in = null;
        URL url = new URL(http_url);
        URLConnection conn = url.openConnection();
        // A URL whose scheme is not HTTP is rejected before any request is made.
        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not a Http Connection");

        try {
            HttpURLConnection http_conn = (HttpURLConnection) conn;
            http_conn.setDoInput(true);
            http_conn.setDoOutput(true);
            http_conn.setRequestMethod("POST");			//设置以Post方式提交数据
            http_conn.setUseCaches(false);				//使用Post方式不能使用缓存
            http_conn.setRequestProperty("Charset", "UTF-8");
            http_conn.connect();

            // 写入需要POST的数据
            DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
            // The body is form-encoded and each name and value passes through URLEncoder, so a
            // password such as a&b is sent as a%26b and cannot split the field.
            String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" +
                                 URLEncoder.encode(UserName, "UTF-8") + "&" +
                                 URLEncoder.encode("Password", "UTF-8") + "=" +
                                 URLEncoder.encode(Password, "UTF-8");
            // 获得用户的IMEI
            if(AppConfig.MY_IMEI != null && AppConfig.MY_IMEI.length() > 0)
            {
                all_content += ("&" + URLEncoder.encode("IMEI", "UTF-8") + "=" +
                                      URLEncoder.encode(AppConfig.MY_IMEI, "UTF-8"));
            }
            // 有地理位置时，附带客户端的地理位置
            if(AppConfig.MAIN_AREA_NAME != null && AppConfig.MAIN_AREA_NAME.length() > 0 &&
               AppConfig.SECOND_AREA_NAME != null && AppConfig.SECOND_AREA_NAME.length() > 0 &&
               AppConfig.MY_POS_LAT != 0 && AppConfig.MY_POS_LNG != 0)
            {
                // 用户所处的位置
                all_content += ("&MainArea=" + URLEncoder.encode(AppConfig.MAIN_AREA_NAME, "UTF-8"));
                all_content += ("&SecondArea=" + URLEncoder.encode(AppConfig.SECOND_AREA_NAME, "UTF-8"));

                // 传送用户的GPS坐标
                all_content += ("&Lat=" + URLEncoder.encode(Double.toString(AppConfig.MY_POS_LAT), "UTF-8"));
                // The four location fields are sent only when both area names are non-empty and
                // neither coordinate is exactly 0, so a fix at latitude 0 counts as no location.
                all_content += ("&Lng=" + URLEncoder.encode(Double.toString(AppConfig.MY_POS_LNG), "UTF-8"));
            }

            // After URL encoding the body is plain ASCII, so the default charset used by getBytes
            // yields the same bytes.
            output.write(all_content.getBytes());
            output.flush();
            output.close();

            // The response stream is opened only for HTTP 200 and is handed to the caller to read.
            if (http_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = http_conn.getInputStream();
            }
        } catch (Exception e) {
            ((HttpURLConnection) conn).disconnect();
            // Any failure in setup, writing or reading the status disconnects the connection and
            // is rethrown as one IOException.
            throw new IOException("error connecting");
        }

        return in;
    }

    // 设置后退箭头
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.only_return, menu);
        return true;
    }

    // 选择后退箭头
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return MenuChoice(item);
    }

    // 点击了后退按钮
    private boolean MenuChoice(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
            // The logo (home) and the menu's return item both close the screen; the slide
            // animation is set right after finish so it applies to this exit.
            case R.id.only_return_return:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

	public void onClick(View view) {
		UserName = login_user.getText().toString();
		Password = login_pass.getText().toString();
		// Checks run in order and only the first failure is shown: an 11-character name gives the
		// length-10 message even when the password is empty.
		if (UserName.length() <= 0) {
			AppConfig.PrintInfo(this, "请输入您的用户名");
		} 
        else if (UserName.length() > 10) {
            AppConfig.PrintInfo(this, "用户名最长为 10");
        }
		else if(Password.length() <= 0) {
			AppConfig.PrintInfo(this, "请输入您的密码");
		}
        else if(Password.length() > 12)
        {
            AppConfig.PrintInfo(this, "密码最长为 12");
        }
		else {
			// 进度
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在登陆...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			// Cancelable lets Back dismiss the dialog, but the LoginTask keeps running and its
			// result is still handled.
			progress_dialog.setCancelable(true);
			progress_dialog.show();
			// 开始进行登录请求
			String query = AppConfig.ServerURL + "here_login";
			new LoginTask().execute(query);
		}
	}

	// 登录的AsyncTask
	private class LoginTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// Runs off the UI thread; an IOException is only logged and leaves result null,
				// which onPostExecute reports as a failed login.
				input_stream = openHttpConnPost(params[0]);
				if(input_stream == null)
					result = null;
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
			if(progress_dialog != null)
			{
				progress_dialog.dismiss();
			}
			if(result != null && result.length() > 0)
			{
				// A reply not starting with '0' is treated as a verification failure without
				// parsing; for "0{...}" the leading character is stripped before the JSON is read.
				if(result.charAt(0) != '0')
				{
					AppConfig.PrintInfo(getBaseContext(), "sorry~~验证失败");
				}
				else
				{
					try {
						JSONTokener parser = new JSONTokener(result.substring(1));
						JSONObject root = (JSONObject) parser.nextValue();
						char status = (char)(root.getInt("status"));
						// Only status 0 goes on to read result; any other status ends the handler
						// with no message shown.
						if(status == 0)
						{
							int ret = root.getInt("result");
							switch(ret) {
								case 1:         // 登录成功
                                    // 建立保存用户资料的文件夹
                                    {
                                        // The folder is the external storage root plus /hered/
                                        // plus the user name, so user alice gives
                                        // <root>/hered/alice; mkdirs also creates /hered if it is
                                        // missing.
                                        File sdcard_dir = Environment.getExternalStorageDirectory();
                                        String dir_path = sdcard_dir.getPath() + "/hered";
                                        dir_path = dir_path + "/" + UserName;
                                        File f_dir = new File(dir_path);
                                        if(!f_dir.exists())
                                        {
                                            f_dir.mkdirs();
                                        }
                                    }

                                    // 保存用户名和验证时间; the password is not kept, and one kept before is removed
                                    editor.putString("user", UserName);
                                    // The time is stored in seconds, so 1,700,000,000,123 ms
                                    // becomes 1,700,000,000.
                                    editor.putLong("validate_time", System.currentTimeMillis() / 1000);
                                    // If session_key is missing, getLong throws JSONException
                                    // before commit, so none of these edits is written.
                                    editor.putLong("session_key", root.getLong("session_key"));
                                    editor.putString("saved_name", UserName);
                                    editor.remove("saved_pass");
                                    // commit writes synchronously on the UI thread and returns
                                    // once the values are stored.
                                    editor.commit();
                                    AppConfig.PrintInfo(getBaseContext(), "欢迎您," + UserName);

                                    // 开启SQL数据库
                                    String db_name = "_" + UserName + "_hered.db";
                                    // Each user gets their own database file, so alice opens
                                    // _alice_hered.db, at version 1.
                                    DBHelper db_helper = new DBHelper(getBaseContext(), db_name, null, 1);
                                    AppConfig.db = db_helper.getWritableDatabase();
                                    if(AppConfig.db == null)
                                    {
                                        AppConfig.PrintInfo(getBaseContext(), "SQL打开故障，将无法保存您的聊天记录");
                                    }

                                    // 提取是否有新的消息
                                    AppConfig.HAS_NEW_INFO_DETAIL = (char)root.getInt("new_info");

                                    // 启动用户后台服务
                                    Intent start_service = new Intent(getBaseContext(), NewInfoService.class);
                                    // The background service gets the user name and the same
                                    // session key as extras.
                                    start_service.putExtra("user_name", UserName);
                                    start_service.putExtra("session_key", root.getLong("session_key"));
                                    startService(start_service);

                                    // 进入Here空间
                                    Intent intent = new Intent("HeredSpace");
                                    // CLEAR_TOP removes any screens above an existing HeredSpace
                                    // in the task instead of adding a second copy.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
									finish();
								break;
								case 2:
									AppConfig.PrintInfo(getBaseContext(), "登录失败");
                                    // Most failure codes clear only the password so the user
                                    // retypes it; code 3 (no such user) leaves both fields as
                                    // typed.
                                    login_pass.setText("");
								break;
								case 3:         // 没有此用户
									AppConfig.PrintInfo(getBaseContext(), "没有这个用户");
								break;
								case 4:         // 密码错误
									AppConfig.PrintInfo(getBaseContext(), "您的密码错误");
                                    login_pass.setText("");
                                break;
                                case 5:         // 服务器繁忙
                                    AppConfig.PrintInfo(getBaseContext(), "服务器繁忙");
                                    login_pass.setText("");
                                break;
                                case 6:         // 账号被封禁
                                {
                                    // ban_time is a Unix time that AppConfig.ConverUnixTime2Str
                                    // turns into text, shown in a long toast because the message
                                    // has two lines.
                                    long ban_time = root.getLong("ban_time");
                                    Toast.makeText(getBaseContext(), "您的账号被封禁\n解禁日期：" + AppConfig.ConverUnixTime2Str(ban_time),
                                        Toast.LENGTH_LONG).show();
                                    login_pass.setText("");
                                }
                                break;
                                case 7:         // 限制登录
                                    AppConfig.PrintInfo(getBaseContext(), "您当前被限制登录，请稍后再试...");
                                    login_pass.setText("");
                                    break;
								default:
									AppConfig.PrintInfo(getBaseContext(), "验证错误");
									// An unknown result code clears both the name and the
									// password.
									login_user.setText("");
                                    login_pass.setText("");
								break;
							}
						}
					}
					catch (JSONException e) {
						// Also reached when an expected key such as result or ban_time is missing
						// from the reply.
						AppConfig.PrintInfo(getBaseContext(), "sorry~~验证出现错误");
						e.printStackTrace();
					}
				}
			}
			else
			{
				// A null reply (HTTP error or IOException) or an empty one lands here.
				AppConfig.PrintInfo(getBaseContext(), "登录失败");
			}
		}
	}
}

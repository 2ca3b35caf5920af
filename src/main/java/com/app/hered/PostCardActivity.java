/*
 * Lets a logged-in user publish a card made of one picture, a short text and a place, and sends it
 * to the server. A picture comes from the gallery or the camera, is cropped when its stream is
 * over 200 KB, and is compressed; onActivityResult then stores it as a bitmap and a stream.
 * onClickSubmit checks the text and fills the area and position fields, then starts PostCardTask.
 * That task reads those same activity fields on a background thread and uploads them. Its
 * onPostExecute reads the reply and closes the activity on success, so the fields must be set
 * before the task starts.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//发表卡片类
public class PostCardActivity extends Activity {
	// 实例变量
	private SharedPreferences shared_data;
	private Editor editor;

	// 用户记录
	private String user_name;
	/**
	 * Read from preferences with 0 as the default and sent as SessionKey with every upload.
	 */
	private long session_key;
	private ProgressDialog progress_dialog;

	String location_src = null;
	/**
	 * The user's extra place text, appended to third_area at submit time.
	 */
	String location_append = null;
	// 操作步骤
	private ImageView iv_back;
	private TextView tv_location;
	private EditText et_location;
	private EditText et_content;
	private TextView tv_max_post;

	// 图片数据流
	private InputStream img_is = null;
	/**
	 * Set together with img_is in onActivityResult: the bitmap is shown on screen and the stream
	 * is what gets uploaded.
	 */
	private Bitmap bmp_img = null;
	// 卡片数据

	// 上传数量
	private int img_count = 0;
	/**
	 * These fields are filled only in onClickSubmit and read by PostCardTask, so the task sees the
	 * values from the latest submit.
	 */
	private String main_area = null;
	private String second_area = null;
	private String third_area = null;
	private double lat = 0;
	private double lng = 0;
	private String content = null;

	/**
	 * Fixed file read by the request-5 result branch.
	 */
	private static final String TMP_JPG_PATH = AppConfig.PHOTO_TMP_DIR
			+ "/tmp_photo.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_card);
		// 初始化共享变量
		shared_data = getSharedPreferences("hered",
				Context.MODE_PRIVATE);
		editor = shared_data.edit();

		// 获得用户信息
		user_name = shared_data.getString("user", null);
		// With no stored user the activity shows a notice and finishes, and none of the view
		// fields are looked up.
		if (user_name != null && user_name.length() > 0) {
			session_key = shared_data.getLong("session_key", 0);
			// 获得组件
			iv_back = (ImageView) findViewById(R.id.iv_post_card_back);
			tv_location = (TextView) findViewById(R.id.tv_post_card_location);
			// The place label joins the main area, passed through REVERSE_MAIN_AREA, with the
			// second and third area names.
			tv_location.setText(AppConfig.REVERSE_MAIN_AREA(AppConfig.MAIN_AREA_NAME)
					+ AppConfig.SECOND_AREA_NAME + AppConfig.THIRD_AREA_NAME);
			et_location = (EditText) findViewById(R.id.et_post_card_location);
			et_content = (EditText) findViewById(R.id.et_post_card_content);
			tv_max_post = (TextView) findViewById(R.id.tv_post_card_max);
			tv_max_post.setText("每日最多发布" + AppConfig.MAX_POST_A_DAY + "条");

			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		} else {
			AppConfig.PrintInfo(this, "您未登陆");
			finish();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// After finish() the back key is still passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	// **********************************************************//
	// ACTION BAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.only_return, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}

	/**
	 * Home and the return item both close the page with a slide-out animation, and every item is
	 * reported as handled.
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

	// *******************************************************//
	// 选择上传照片
	public void onChooseImg(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("选择图片来源");
		builder.setPositiveButton("图库", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppConfig.PrintInfo(getBaseContext(), "选择图片");
				// Any openable content type is offered; request code 1 brings the result back to
				// onActivityResult. If no app can answer, the dialog just closes.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					startActivityForResult(Intent.createChooser(intent,
							"请选择一个要上传的图片"), 1);
				} catch (ActivityNotFoundException ex) {
					return;
				}
			}
		});
		builder.setNegativeButton("相机", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 拍照
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Request code 3 gives no output location, so the result may carry only a small
				// bitmap and no Uri.
				startActivityForResult(intent, 3);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Android4.4之后的选择照片变化
		if (Build.VERSION.SDK_INT >= 19) {
			String url = AppConfig.getPath(this, uri);
			intent.setDataAndType(Uri.fromFile(new File(url)),"image/*");
		} else {
			intent.setDataAndType(uri, "image/*");
		}
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		// Asks for a square 1:1 crop scaled to 300 by 300.
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// return-data makes the crop app return the bitmap in the data extra, which request code 2
		// reads.
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bmp_get = null;
		// Cancelled or empty results are ignored, so any earlier picture stays selected.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {

			// Shows the temporary file first, then applies the same size check and compression as
			// the gallery branch.
			case 5: {
				File file = new File(TMP_JPG_PATH);
                Uri uri = Uri.fromFile(file);
                iv_back.setImageURI(uri);
                // 获得输入流
                ContentResolver resolver = getContentResolver();
                try {
                    // available() is taken as the image size, so the 200 KB limit is 200 * 1024 =
                    // 204800 bytes.
                    InputStream img_is_tmp = resolver.openInputStream(uri);
                    
                    // 判断流大小，如果太大需要裁剪
                    if (img_is_tmp.available() > 200 * 1024) {
                        AppConfig.PrintInfo(
                                this,
                                "您的头像大小已经超过200KB."
                                        + "需要进行裁剪");
                        startPhotoZoom(data.getData());
                        return;
                    }
                    // Small enough: decode directly and compress with limit 150, skipping the
                    // crop.
                    Bitmap bitmap = BitmapFactory.decodeStream(img_is_tmp);
                    img_is_tmp.close();
                    bmp_get = AppConfig
                            .compressImage(
                                    bitmap,
                                    150);
                    // 如果bmp_get为null，则表明图片位图转换错误
                    if (bmp_get == null) {
                        AppConfig.PrintInfo(this,
                                "压缩图片出错，请重新选择");
                        return;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
				break;
			}
			// 相册选取
			case 1:
				// 相机拍照
			case 3: {
				// 首先获得位图
				Uri data_uri = data.getData();
				// The camera, given no output location, returns its photo as a small bitmap in
				// the "data" extra and no Uri.
				if (data_uri == null) {
					bmp_get = AppConfig.compressImage((Bitmap) data.getParcelableExtra("data"), 150);
					break;
				}
				// 接下来就是和裁剪一样的事

				// 获得输入流
				ContentResolver resolver = getContentResolver();
				try {
					InputStream img_is_tmp = resolver.openInputStream(data_uri);
					// 判断流大小，如果太大需要裁剪
					if (img_is_tmp.available() > 200 * 1024) {
						// An image of 300000 bytes exceeds 204800, so it goes to the crop app and
						// returns here under request code 2.
						AppConfig.PrintInfo(this, "您的头像大小已经超过200KB."
								+ "需要进行裁剪");
						img_is_tmp.close();
						startPhotoZoom(data.getData());
						return;
					}
					Bitmap bitmap = BitmapFactory.decodeStream(img_is_tmp);
					img_is_tmp.close();
					bmp_get = AppConfig.compressImage(bitmap,
							150);
					// 如果bmp_get为null，则表明图片位图转换错误
					if (bmp_get == null) {
						AppConfig.PrintInfo(this, "压缩图片出错，请重新选择");
						return;
					}
				} catch (FileNotFoundException e) {
					// On a read error bmp_get stays null and the earlier picture, if any, is kept.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
			// 裁剪图片
			case 2: {
				// The cropped bitmap comes back in the extra because the crop request set
				// return-data.
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				bmp_get = AppConfig.compressImage(bitmap,
						150);
				break;
			}
			default:
				break;
			}// END SWITCH

			// 设置图像
			if (bmp_get != null) {
				// Only a non-null bitmap marks a picture as chosen, and submit checks this flag.
				img_count = 1;
				// 处理上传
				bmp_img = bmp_get;
				// The stream is built once here, and the upload task resets it before each send.
				img_is = AppConfig.Bitmap2IS(bmp_get, 100);
				iv_back.setImageBitmap(bmp_img);
			}
		}
	}

	// 发表卡片
	public void onClickSubmit(View v) {
		// Checks run in order: picture, then text length, and the first failure stops the submit.
		if (img_count == 0) {
			AppConfig.PrintInfo(this, "请选择图片");
			return;
		}

		content = et_content.getText().toString();
		// Accepts 8 to 119 characters: 7 is too short and 120 is already too long.
		if (content.length() < 8) {
			AppConfig.PrintInfo(this, "字数不够");
			return;
		}
		if (content.length() >= 120) {
			AppConfig.PrintInfo(this, "字数超出120字");
			return;
		}

		// Each area name falls back to a fixed default when the config value is null.
		if (AppConfig.MAIN_AREA_NAME == null) {
			main_area = "SZ";
		} else {
			main_area = AppConfig.MAIN_AREA_NAME;
		}
		if (AppConfig.SECOND_AREA_NAME == null) {
			second_area = "南山区科技园";
		} else {
			second_area = AppConfig.SECOND_AREA_NAME;
		}

		if (AppConfig.THIRD_AREA_NAME == null) {
			third_area = "xx";
		} else {
			third_area = AppConfig.THIRD_AREA_NAME;
		}

		location_append = et_location.getText().toString();
		// getText().toString() gives an empty string rather than null, so an empty field adds
		// nothing.
		if (location_append != null) {
			third_area += location_append;
		}

		// A coordinate of exactly 0 counts as unknown and is replaced by the fixed default.
		if (AppConfig.MY_POS_LAT == 0) {
			lat = 22.562019;
		} else {
			lat = AppConfig.MY_POS_LAT;
		}
		if (AppConfig.MY_POS_LNG == 0) {
			lng = 113.953336;
		} else {
			lng = AppConfig.MY_POS_LNG;
		}

		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在发布...");
		progress_dialog.setIndeterminate(false);
		// The dialog can be cancelled, but that only hides it; the upload task keeps running.
		progress_dialog.setCancelable(true);
		progress_dialog.show();

		String url = AppConfig.ServerURL + "here_upload_card";
		new PostCardTask().execute(url);
	}

	// **************************************************************//
	// 发表卡片线程
	private class PostCardTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the server's reply stream once uploadFile returns.
		 */
		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			// Stays null if an IOException occurs, which onPostExecute reports as a failure.
			String res_data = null;
			try {
				// 首先是输入信息
				HashMap<String, Object> text_info = new HashMap<String, Object>();
				// 上传用户名
				text_info.put("UserName", user_name);
				// 上传会话码
				text_info.put("SessionKey", session_key);
				// 上传图片数量
				text_info.put("ImgCount", 1);
				// 文字描述
				text_info.put("Content", content);

				// 主区域
				text_info.put("MainArea", main_area);

				// 第二区域
				text_info.put("SecondArea", second_area);

				// 经纬度
				text_info.put("Lat", lat);
				// Coordinates go as doubles; ImgCount and Version are always 1.
				text_info.put("Lng", lng);

				// 第三区域
				text_info.put("ThirdArea", third_area);

				// 版本号
				text_info.put("Version", 1);

				// 下一步读入图像,上传路径
				ArrayList<InputStream> is_list = new ArrayList<InputStream>();

				// 添加图片
				if (img_count > 0) {
					// The list holds at most one stream, matching ImgCount 1. It is read from its
					// start, so a second submit after a failed one sends the image again.
					img_is.reset();
					// The text fields and the stream are handed to uploadFile as one request to
					// the URL from onClickSubmit.
					is_list.add(img_is);
				}
				// 开始上传
				input_stream = AppConfig.uploadFile(params[0], text_info,
						is_list);

				// A null stream from the upload means no reply. onPostExecute then closes the dialog
				// and says that the post failed.
				if (input_stream == null) {
					return null;
				}
				// 读入响应数据
				res_data = AppConfig.ReadInputStream(input_stream);

			} catch (IOException e) {
				// Any read or upload error is logged here and null is returned.
				e.printStackTrace();
			}
			return res_data;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progress_dialog != null) {
				progress_dialog.dismiss();
			}
			// 获得了数据之后检测数据的有效性
			if (result != null && result.length() > 0 && result.charAt(0) == '0') {
				try {
					// A good reply is the character '0' followed by a JSON object, for example
					// 0{"status":0,"result":1}.
					String json_str = result.substring(1);
					JSONTokener jsonParser = new JSONTokener(json_str);
					// 将JSON_STR转化为JSON对象
					JSONObject root = (JSONObject) jsonParser.nextValue();
					// The status number is cast to a char, so the '\0' check means status 0. With
					// any other status the failure message is shown, and result is still read.
					char status = (char) root.getInt("status");
					// 查看状态是否为0
					if (status != '\0') {
						AppConfig.PrintInfo(getBaseContext(), "发布失败");
					}
					// 判断发布结果
					int result_msg = root.getInt("result");
					// Result 1 shows success and closes the page, and 3 means the daily limit was
					// reached. Other values show no message and keep the page open.
					if (result_msg == 1) {
						AppConfig.PrintInfo(getBaseContext(), "发布成功");
						// 本Activity结束
						finish();
					} else if (result_msg == 3) {
						AppConfig.PrintInfo(getBaseContext(), "已超过今日发表上限");
					}
				} catch (JSONException e) {
					// A reply that starts with '0' but holds bad JSON is shown as a failure.
					AppConfig.PrintInfo(getBaseContext(), "发布失败");
					e.printStackTrace();
				}

				return;
			}
			// No reply, or one that is not a '0' reply: the post did not go through.
			AppConfig.PrintInfo(getBaseContext(), "发布失败");
		}
	}
	

}

/*
 * Holds process-wide static settings and state that the app's screens and services share, plus
 * stateless helpers: an HTTP GET, a multipart POST, reading a stream into a UTF-8 string, area
 * name and code lookup, comma-separated id lists, a user-to-stamp map, face lookup and JPEG
 * compression. DirServerURL is read from the system property hered.dir_server once, when the class
 * is first initialized, so the property has to be set before then. The list, map and database
 * fields start null, and the helpers that use head_stamp_map need it assigned first. InitFaceSys
 * builds face_content and img_array from the two parallel face tables.
 */
package com.app.hered;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared settings, state and helpers.
 */
public class AppConfig {

	/*SERVERS*/
	// The directory server is a setting: the system property hered.dir_server.
	public static String DirServerURL = System.getProperty("hered.dir_server");
	/**
	 * These start null, and nothing in this class assigns them.
	 */
	public static String ServerURL = null;
	public static String ImgServerURL = null;
	public static String UserHeadURL = null;

	/*DATA DIRS*/
	public static String ABSOLUTE_DATA_DIR_PATH = null;
	public static String PHOTO_TMP_DIR = null;
	public static String USER_HEAD_DIR_PATH = null;

	/*LIMITS*/
	public static int MAX_POST_A_DAY = 0;
	/**
	 * 2^31 − 1, the largest signed 32-bit value, taken as seconds.
	 */
	public static final long MAX_UNIX_TIME_STAMP = 2147483647L;

	/*DEVICE AND LOCATION*/
	public static String MY_IMEI = null;
	public static double MY_POS_LAT = 0;
	public static double MY_POS_LNG = 0;
	public static String MAIN_AREA_NAME = null;
	public static String SECOND_AREA_NAME = null;
	public static String THIRD_AREA_NAME = null;

	/*STATE*/
	public static SQLiteDatabase db = null;
	public static boolean FETCH_THREAD_RUN = false;
	public static char HAS_NEW_INFO_DETAIL = 0;
	public static int SHOW_NEW_MSG = 0;

	public static ArrayList<Integer> view_list = null;
	public static ArrayList<Integer> opt_card_list = null;
	/**
	 * Keys are user ids written as decimal strings, as GetHeadStamp and SaveHeadStamp build them.
	 * It stays null until assigned, and Str2StampMap, GetHeadStamp and SaveHeadStamp all
	 * dereference it.
	 */
	public static HashMap<String, Long> head_stamp_map = null;

	/*FACES*/
	public static ArrayList<HashMap<String, Object>> face_content = new ArrayList<HashMap<String, Object>>();
	/**
	 * Empty until InitFaceSys sizes and fills it.
	 */
	public static int[] img_array = new int[0];

	/**
	 * Parallel to FACE_IMGS: name i goes with image i. Both have six entries, and FaceText2ImgRes
	 * and InitFaceSys depend on their order matching.
	 */
	private static final String[] FACE_NAMES = { "微笑", "大笑", "哭", "生气", "惊讶", "爱心" };
	private static final int[] FACE_IMGS = { R.drawable.face_smile, R.drawable.face_laugh, R.drawable.face_cry,
			R.drawable.face_angry, R.drawable.face_surprise, R.drawable.face_love };

	/*MAIN AREAS: the names the location service gives, and their codes*/
	private static final String[] AREA_NAMES = { "北京市", "天津市", "上海市", "重庆市", "河北省", "山西省", "辽宁省",
			"吉林省", "黑龙江省", "江苏省", "浙江省", "安徽省", "福建省", "江西省", "山东省", "河南省", "湖北省", "湖南省", "广东省",
			"海南省", "四川省", "贵州省", "云南省", "陕西省", "甘肃省", "青海省", "台湾省", "内蒙古自治区", "广西壮族自治区", "西藏自治区",
			"宁夏回族自治区", "新疆维吾尔自治区", "香港特别行政区", "澳门特别行政区", "深圳市", "广州市" };
	/**
	 * Parallel to AREA_NAMES, with 36 entries each, so a name and its code share an index. For
	 * example, 广东省 is GD. 贵州省 takes GZ, so 广州市 gets GZH to keep the codes distinct.
	 */
	private static final String[] AREA_CODES = { "BJ", "TJ", "SH", "CQ", "HE", "SX", "LN", "JL", "HL", "JS", "ZJ",
			"AH", "FJ", "JX", "SD", "HA", "HB", "HN", "GD", "HI", "SC", "GZ", "YN", "SN", "GS", "QH", "TW", "NM", "GX",
			"XZ", "NX", "XJ", "HK", "MO", "SZ", "GZH" };

	public static void PrintInfo(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/** Reads the whole stream as UTF-8 and closes it, also when the reading fails. */
	public static String ReadInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		// Decoding runs only once all bytes are collected, so a multi-byte character split across
		// two 4096-byte reads still decodes whole.
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Returns null, not a stream, when the response is not 200, so callers must check for null.
	 * Any failure while connecting becomes a bare IOException("error connecting"), without the
	 * caught exception chained.
	 */
	public static InputStream openHttpConnGet(String http_url) throws IOException {
		InputStream in = null;
		URL url = new URL(http_url);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not a Http Connection");

		try {
			HttpURLConnection http_conn = (HttpURLConnection) conn;
			http_conn.setRequestMethod("GET");
			http_conn.setRequestProperty("Charset", "UTF-8");
			http_conn.connect();
			// Only 200 yields a body. For example, a 404 leaves in null.
			if (http_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = http_conn.getInputStream();
			}
		} catch (Exception e) {
			throw new IOException("error connecting");
		}
		return in;
	}

	/**
	 * A multipart/form-data POST: each field as a text part, each image as a JPEG file part
	 * named img0, img1, ...
	 */
	public static InputStream uploadFile(String http_url, HashMap<String, Object> fields,
			ArrayList<InputStream> images) throws IOException {
		// The boundary is "----hered" followed by the current millisecond count. It must not occur
		// inside any part's content.
		String boundary = "----hered" + System.currentTimeMillis();
		String line_end = "\r\n";
		InputStream in = null;
		URL url = new URL(http_url);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not a Http Connection");

		try {
			HttpURLConnection http_conn = (HttpURLConnection) conn;
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
			http_conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			http_conn.connect();

			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
			// Values go through string concatenation, so a null value is sent as the text "null".
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				String part = "--" + boundary + line_end
						+ "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + line_end + line_end
						+ field.getValue() + line_end;
				output.write(part.getBytes("UTF-8"));
			}
			// Each image stream is read to its end and is not closed here, so the caller keeps
			// ownership of it.
			for (int i = 0; i < images.size(); ++i) {
				String head = "--" + boundary + line_end
						+ "Content-Disposition: form-data; name=\"img" + i + "\"; filename=\"img" + i + ".jpg\"" + line_end
						+ "Content-Type: image/jpeg" + line_end + line_end;
				output.write(head.getBytes("UTF-8"));
				byte[] buffer = new byte[4096];
				int len;
				while ((len = images.get(i).read(buffer)) != -1) {
					output.write(buffer, 0, len);
				}
				output.write(line_end.getBytes("UTF-8"));
			}
			// The closing delimiter adds "--" after the boundary and ends the body.
			output.write(("--" + boundary + "--" + line_end).getBytes("UTF-8"));
			output.flush();
			output.close();

			// The response code is read only after the whole body is flushed and closed. A code
			// other than 200 gives null.
			if (http_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = http_conn.getInputStream();
			}
		} catch (Exception e) {
			throw new IOException("error connecting");
		}
		return in;
	}

	/**
	 * Seconds are scaled to milliseconds for Date and formatted in the default time zone.
	 */
	public static String ConverUnixTime2Str(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	/**
	 * Linear search over AREA_NAMES. A name not in the table comes back unchanged: "广东省" gives
	 * "GD", while "某地" gives "某地".
	 */
	public static String CONVERSE_MAIN_AREA(String name) {
		for (int i = 0; i < AREA_NAMES.length; ++i) {
			if (AREA_NAMES[i].equals(name))
				return AREA_CODES[i];
		}
		return name;
	}

	/**
	 * This inverts CONVERSE_MAIN_AREA. "GD" gives "广东省" and "GZH" gives "广州市", and an unknown code
	 * is returned as is.
	 */
	public static String REVERSE_MAIN_AREA(String code) {
		for (int i = 0; i < AREA_CODES.length; ++i) {
			if (AREA_CODES[i].equals(code))
				return AREA_NAMES[i];
		}
		return code;
	}

	public static void InitLocationInfo() {
		MY_POS_LAT = 0;
		MY_POS_LNG = 0;
		MAIN_AREA_NAME = null;
		SECOND_AREA_NAME = null;
		THIRD_AREA_NAME = null;
	}

	/**
	 * Appends to the list and does not clear it first. "3,5,8" adds 3, 5 and 8, while null or ""
	 * adds nothing. "3,,5" throws NumberFormatException on the empty token, whereas a trailing
	 * comma is dropped by split.
	 */
	public static void Str2List(ArrayList<Integer> list, String text) {
		if (text == null || text.length() <= 0)
			return;
		for (String id : text.split(",")) {
			list.add(Integer.parseInt(id));
		}
	}

	/**
	 * The inverse of Str2List: [3,5,8] gives "3,5,8", and a null or empty list gives "".
	 */
	public static String List2Str(ArrayList<Integer> list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; list != null && i < list.size(); ++i) {
			if (i > 0)
				text.append(",");
			text.append(list.get(i));
		}
		return text.toString();
	}

	/**
	 * Keeps a bounded list with no duplicates, oldest first. With max 3, [1,2,3] plus 4 becomes
	 * [2,3,4], and adding 3 again leaves the list unchanged rather than moving 3 to the end.
	 */
	public static void AddToList(ArrayList<Integer> list, int id, int max) {
		if (list.contains(id))
			return;
		list.add(id);
		while (list.size() > max) {
			list.remove(0);
		}
	}

	/**
	 * "12:100,7:5" puts "12"→100 and "7"→5 into the existing map, overwriting keys it already has.
	 * An item without a colon throws ArrayIndexOutOfBoundsException.
	 */
	public static void Str2StampMap(String text) {
		if (text == null || text.length() <= 0)
			return;
		for (String item : text.split(",")) {
			String[] pair = item.split(":");
			head_stamp_map.put(pair[0], Long.parseLong(pair[1]));
		}
	}

	/**
	 * Gives null, not "", when there is nothing to save. Entries come out in HashMap order, which
	 * is not fixed, and Str2StampMap reads them back in any order.
	 */
	public static String StampMap2Str() {
		if (head_stamp_map == null || head_stamp_map.isEmpty())
			return null;
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Long> stamp : head_stamp_map.entrySet()) {
			if (text.length() > 0)
				text.append(",");
			text.append(stamp.getKey()).append(":").append(stamp.getValue());
		}
		return text.toString();
	}

	/**
	 * 0 when no stamp is stored for that user.
	 */
	public static long GetHeadStamp(int user_id) {
		Long stamp = head_stamp_map.get(Integer.toString(user_id));
		return stamp == null ? 0 : stamp;
	}

	public static void SaveHeadStamp(int user_id, long stamp) {
		head_stamp_map.put(Integer.toString(user_id), stamp);
	}

	public static void UILClearCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * Both structures are rebuilt from scratch, so calling this again does not duplicate entries.
	 * Each face map holds its drawable id under "img" and its name under "text".
	 */
	public static void InitFaceSys() {
		face_content = new ArrayList<HashMap<String, Object>>();
		img_array = new int[FACE_IMGS.length];
		for (int i = 0; i < FACE_NAMES.length; ++i) {
			HashMap<String, Object> face = new HashMap<String, Object>();
			face.put("img", FACE_IMGS[i]);
			face.put("text", FACE_NAMES[i]);
			face_content.add(face);
			img_array[i] = FACE_IMGS[i];
		}
	}

	/**
	 * -1 when the text is not one of FACE_NAMES.
	 */
	public static int FaceText2ImgRes(String name) {
		for (int i = 0; i < FACE_NAMES.length; ++i) {
			if (FACE_NAMES[i].equals(name))
				return FACE_IMGS[i];
		}
		return -1;
	}

	/**
	 * Rounds to the nearest pixel: 10dp at density 1.5 gives 15.0 + 0.5, so 15, and 3dp gives 4.5
	 * + 0.5, so 5.
	 */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Tries quality 100, 90, and so on down to 10 until the integer KB size is within max_kb.
	 * Sizes are floored, so 1500 bytes counts as 1 KB. At quality 10 it stops even if still too
	 * large, and returns the bitmap decoded from the last attempt.
	 */
	public static Bitmap compressImage(Bitmap image, int max_kb) {
		if (image == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() / 1024 > max_kb && quality > 10) {
			quality -= 10;
			out.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Encodes into memory and returns a stream over the JPEG bytes, in the form uploadFile takes
	 * for its images.
	 */
	public static InputStream Bitmap2IS(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * A file URI gives its path directly. Otherwise the "_data" column of the first row is
	 * queried, and the result is null when the query gives no cursor or no row.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			cursor.close();
		}
		return path;
	}
}

/*
 * Shows a pull-to-refresh list of the cards posted by the user named in the launching intent's
 * "target" extra, loading them page by page from the server's here_posted_cards endpoint. Every
 * request goes through PostedCardsTask with last_refresh_time as its LatestTime cursor. onCreate
 * sends the first request, stopping a scroll at the bottom sends the next one, and onRefresh
 * clears the list and restarts the cursor. Each reply is parsed into maps appended to content, the
 * list CardAdapter draws from, and the cursor drops to the smallest post time seen. fetch_task
 * marks the one request whose reply is still wanted, so a stale reply is ignored and load-more
 * waits while a request is pending.
 */
package com.app.hered;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements OnRefreshListener itself, so a swipe-down on the layout calls onRefresh on this
 * activity.
 */
public class PostedActivity extends ListActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * One map per card with keys id, img_count, post_time, viewed, up, down, content, day and
     * location; the adapter holds this same list, so each change must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> content;
    private CardAdapter adapter;
    /**
     * A new dialog replaces this one on each refresh, and only the dialog held here is cancelled
     * when a reply is handled.
     */
    private ProgressDialog progress_dialog;
    private SwipeRefreshLayout srl_posted_card;
    private ListView lv_self;

    /**
     * Set false when a page comes back with an empty item_list, which stops load-more until a
     * refresh sets it true again.
     */
    private boolean has_more = true;
    /** The latest page request, until its reply arrives; a reply to an older one is dropped. */
    private PostedCardsTask fetch_task = null;

    private SharedPreferences shared_data;
    private SharedPreferences.Editor editor;
    /**
     * Read from the "hered" preferences in onCreate; they are null and 0 when nothing is stored.
     */
    private String user_name;
    private long session_key;

    /**
     * Sent as TargetName in every request and used as the folder in every card's image URL.
     */
    private String target_name;

    /**
     * Built once in onCreate and shared by every row's image load.
     */
    private DisplayImageOptions options = null;

    /**
     * Paging cursor sent as LatestTime: it starts at AppConfig.MAX_UNIX_TIME_STAMP, which every
     * refresh restores, then falls to the smallest post_time received. For example, pages holding
     * times 900 and 800, then 700, leave it at 700 for the next request.
     */
    private long last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.posted_card);

        shared_data = getSharedPreferences("hered", Context.MODE_PRIVATE);
        editor = shared_data.edit();

        user_name = shared_data.getString("user", null);
        session_key = shared_data.getLong("session_key", 0L);

        Intent intent = getIntent();
        target_name = intent.getStringExtra("target");
        // Without a target nothing can be requested, so the screen reports an error and closes
        // before any view, listener or request is set up.
        if (target_name == null || target_name.length() <= 0) {
            AppConfig.PrintInfo(PostedActivity.this, "出现意外问题");
            finish();
            return;
        }

        lv_self = getListView();
        lv_self.setOnScrollListener(new ListViewListener());

        srl_posted_card = (SwipeRefreshLayout) findViewById(R.id.srl_posted_card);
        srl_posted_card.setColorScheme(R.color.bg_main_head_font_pressed, R.color.bg_white,
                R.color.bg_main_head_font_pressed, R.color.bg_white);
        // The spinner shows from the start for the first page; the current task's onPostExecute
        // turns it off.
        srl_posted_card.setRefreshing(true);
        srl_posted_card.setOnRefreshListener(this);

        ActionBar action_bar = getActionBar();
        if (action_bar != null) {
            action_bar.setHomeButtonEnabled(true);
            action_bar.setDisplayHomeAsUpEnabled(true);
        }

        // The adapter keeps a reference to this list, so replies fill it in place and refresh
        // empties it in place; it is never replaced.
        content = new ArrayList<HashMap<String, Object>>();
        adapter = new CardAdapter(PostedActivity.this, content);
        setListAdapter(adapter);

        // Images are cached in memory and on disk, decoded as RGB_565 (2 bytes a pixel instead of
        // 4) and stretched to the view; the launcher icon shows while loading and on failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        progress_dialog = new ProgressDialog(PostedActivity.this);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 转轮
        progress_dialog.setMessage("正在拉取...");
        progress_dialog.setIcon(R.drawable.ic_launcher);
        progress_dialog.setIndeterminate(false);
        progress_dialog.setCancelable(true);
        progress_dialog.show();

        // URLEncoder.encode with "UTF-8" declares UnsupportedEncodingException, a subclass of
        // IOException, which is why IOException is caught here.
        try {
            String request_url = AppConfig.ServerURL + "here_posted_cards";
            request_url += "?Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
            request_url += "&LatestTime=" + URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
            request_url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
            // execute runs onPreExecute on this thread at once, so fetch_task points at this task
            // before any scroll event can test it.
            new PostedCardsTask().execute(request_url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics library can record how long this screen
        // is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /*
     * 处理android实体返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the screen without the slide-out animation that the menu's return item
            // uses.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 处理Action Bar条目点击事件
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_return, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuChoice(item);
    }

    /**
     * Both the Action Bar home button and the return item finish with a left-to-right slide; any
     * item, handled or not, returns true.
     */
    private boolean MenuChoice(MenuItem item) {

        switch (item.getItemId()) {
            // 返回上级菜单
            case android.R.id.home:
            case R.id.only_return_return:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;

        }
        return true;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // Rows are the maps built in PostedCardsTask, so the keys read here must match the ones it
        // stores; numbers are parsed back from their string form because the map holds them as
        // Object.
        HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);

        int card_id = Integer.parseInt(item.get("id").toString());

        // Opens the detail screen by action name; CLEAR_TOP closes the activities above an
        // existing instance of it in this task instead of stacking another.
        Intent intent = new Intent("HeredCardDetail");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("card_id", card_id);
        intent.putExtra("author", target_name);
        intent.putExtra("post_time", Long.parseLong(item.get("post_time").toString()));
        intent.putExtra("location", item.get("location").toString());
        intent.putExtra("content", item.get("content").toString());
        intent.putExtra("img_count", Integer.parseInt(item.get("img_count").toString()));
        intent.putExtra("up", Integer.parseInt(item.get("up").toString()));
        intent.putExtra("viewed", Integer.parseInt(item.get("viewed").toString()));

        startActivity(intent);
    }

    private class ListViewListener implements AbsListView.OnScrollListener {

        /**
         * Only the idle state acts; touch scrolling and flinging do nothing.
         */
        public void onScrollStateChanged(AbsListView view, int scroll_state) {

            switch (scroll_state) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                // A load-more request goes out each time scrolling stops with the last row
                // visible and no request is pending. It uses the current cursor, so it asks for
                // cards older than those already shown.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    int lastVisibleIndex = view.getLastVisiblePosition();
                    // True when the last row is on screen, e.g. 20 rows are loaded and position 19
                    // is visible.
                    if (lastVisibleIndex == view.getCount() - 1) {// 拉到了最后
                        // A non-null fetch_task means a request is in flight, so repeated stops at
                        // the bottom do not send duplicate requests.
                        if (has_more && fetch_task == null && target_name != null && target_name.length() > 0) {
                            AppConfig.PrintInfo(getBaseContext(), "正在拉取更多");

                            try {
                                String request_url = AppConfig.ServerURL + "here_posted_cards";
                                request_url += "?Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
                                request_url += "&LatestTime=" + URLEncoder.encode(Long.toString(
                                        last_refresh_time), "UTF-8");
                                request_url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
                                new PostedCardsTask().execute(request_url);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    }

    @Override
    public void onRefresh() {
        // Puts the cursor and has_more back to their starting values and empties the list before
        // asking for the first page again.
        has_more = true;
        last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
        content.clear();
        adapter.notifyDataSetChanged();

        srl_posted_card.setRefreshing(true);

        progress_dialog = new ProgressDialog(PostedActivity.this);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 转轮
        progress_dialog.setMessage("正在刷新...");
        progress_dialog.setIcon(R.drawable.ic_launcher);
        progress_dialog.setIndeterminate(false);
        progress_dialog.setCancelable(true);
        progress_dialog.show();

        try {
            String request_url = AppConfig.ServerURL + "here_posted_cards";
            request_url += "?Version=" + URLEncoder.encode(Integer.toString(1), "UTF-8");
            request_url += "&LatestTime=" + URLEncoder.encode(Long.toString(
                    last_refresh_time), "UTF-8");
            request_url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
            // The new task replaces fetch_task in onPreExecute, so the reply to any request still
            // pending is dropped when it arrives.
            new PostedCardsTask().execute(request_url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page on a background thread, then merges it into the list on the UI thread.
     */
    private class PostedCardsTask extends AsyncTask<String, Void, String> {
        InputStream input_stream = null;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread when execute is called; from here on only this task's reply
            // will be used.
            fetch_task = this;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // A missing stream and an IOException both give null, which onPostExecute treats
                // as a failed fetch that leaves the list unchanged.
                input_stream = AppConfig.openHttpConnGet(params[0]);
                if (input_stream == null) {
                    result = null;
                } else {
                    result = AppConfig.ReadInputStream(input_stream);
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A refresh replaced this request: its page is not wanted.
            if (this != fetch_task)
                return;
            // Clearing fetch_task before parsing lets load-more fire again even if this reply
            // fails or is malformed.
            fetch_task = null;
            if (progress_dialog != null) {
                progress_dialog.cancel();
            }
            srl_posted_card.setRefreshing(false);
            if (result == null || result.length() <= 0) {
            } else {
                // The reply's first character is a result flag; only '0' means the rest is a JSON
                // object. Any other reply, like a null or empty one, leaves the list as it was
                // once the spinners stop.
                if (result.charAt(0) == '0') {
                    try {
                        String json_content = result.substring(1);
                        JSONTokener json_parser = new JSONTokener(json_content);
                        JSONObject results = (JSONObject) json_parser.nextValue();
                        // Only status 0 is handled; any other status adds nothing and leaves
                        // has_more unchanged.
                        char status = (char) results.getInt("status");
                        if (status == 0) {
                            JSONArray item_list = results.getJSONArray("item_list");
                            // An empty item_list marks the end: has_more goes false, so scrolling
                            // stops requesting pages until a refresh.
                            if (item_list.length() > 0) {
                                for (int i = 0; i < item_list.length(); i++) {
                                    JSONObject item_content = item_list.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("id", item_content.getInt("id"));
                                    map.put("img_count", item_content.getInt("img_count"));
                                    map.put("post_time", item_content.getLong("post_time"));
                                    map.put("viewed", item_content.getInt("viewed"));
                                    map.put("up", item_content.getInt("up"));
                                    map.put("down", item_content.getInt("down"));
                                    map.put("content", item_content.getString("content"));

                                    // Age label: whole days since posting, clamped to 0 for a post
                                    // time ahead of the device clock, shown in days up to 30, then
                                    // in 30-day months up to 365, then in 365-day years. For
                                    // example, 45 days gives 45/30 = 1, "1月前", and 400 days gives
                                    // 400/365 = 1, "1年前".
                                    long post_seconds = item_content.getLong("post_time");
                                    long seconds_past = (System.currentTimeMillis() / 1000)
                                            - post_seconds;
                                    // 距离发布共经过的天数
                                    int days_passed = (int) (seconds_past / (24 * 60 * 60));
                                    if (days_passed <= 0)
                                        days_passed = 0;
                                    String show_it;
                                    if (days_passed <= 30)
                                        show_it = days_passed + "天前";
                                    else if (days_passed <= 365)
                                        show_it = days_passed / 30 + "月前";
                                    else
                                        show_it = days_passed / 365 + "年前";
                                    map.put("day", show_it);

                                    // Location is the main area's name from
                                    // AppConfig.REVERSE_MAIN_AREA followed by the second and third
                                    // areas, joined with dots.
                                    String location = null;
                                    String main_area = item_content.getString("main_area");
                                    if (main_area != null) {
                                        location = AppConfig.REVERSE_MAIN_AREA(main_area);
                                    }
                                    String second_area = item_content.getString("second_area");
                                    if (second_area != null) {
                                        location += "." + second_area;
                                    }
                                    String third_area = item_content.getString("third_area");
                                    if (third_area != null) {
                                        location += "." + third_area;
                                    }
                                    map.put("location", location);

                                    // Keeps the cursor at the smallest post time seen so far, so
                                    // the next request passes the earliest card already shown.
                                    if (last_refresh_time > post_seconds) {
                                        last_refresh_time = post_seconds;
                                    }

                                    content.add(map);
                                }
                                // A single notify after the whole page is added redraws the list
                                // once rather than once per card.
                                adapter.notifyDataSetChanged();
                            } else {
                                AppConfig.PrintInfo(getBaseContext(), "没有更多");
                                has_more = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 拉取失败
                }
            }
        }
    }

    /**
     * Draws each map in content as a card row with its up count, age label, location and cover
     * image.
     */
    private class CardAdapter extends BaseAdapter {

        private Context context = null;
        private List<HashMap<String, Object>> cardList = null;
        private LayoutInflater inflater = null;

        public CardAdapter(Context context, List<HashMap<String, Object>> cardList) {
            super();
            this.context = context;
            this.cardList = cardList;
            inflater = LayoutInflater.from(this.context);
        }

        public int getCount() {
            return cardList.size();
        }

        public Object getItem(int position) {
            return cardList.get(position);
        }

        /**
         * The row position is used as the id, so ids are not stable across a refresh.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            final CardHolder card_holder;
            // A new row inflates the layout and keeps its views in a holder set as the tag; a
            // recycled row takes them back from the tag instead of calling findViewById again.
            if (convertView == null) {
                card_holder = new CardHolder();
                convertView = inflater.inflate(R.layout.tiny_card_item, null);

                card_holder.iv_head = (ImageView) convertView
                        .findViewById(R.id.iv_tiny_card_item_back);
                card_holder.tv_up = (TextView) convertView.findViewById(R.id.tv_tiny_card_item_up);
                card_holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_tiny_card_item_time);
                card_holder.tv_location = (TextView) convertView
                        .findViewById(R.id.tv_tiny_card_item_location);

                convertView.setTag(card_holder);
            } else {
                card_holder = (CardHolder) convertView.getTag();
            }

            HashMap<String, Object> item = cardList.get(index);

            card_holder.tv_up.setText(item.get("up").toString());

            long post_time = Long.parseLong(item.get("post_time").toString());
            card_holder.tv_time.setText(item.get("day").toString());
            card_holder.tv_location.setText(item.get("location").toString());

            // The cover image URL is ImgServerURL plus the encoded target name, "/", and "_" +
            // post_time + "_0"; for example, post_time 1500 gives a file name of "_1500_0".
            String art_img_name = "_" + post_time + "_0";
            String target_url = null;
            try {
                target_url = AppConfig.ImgServerURL + URLEncoder.encode(target_name, "UTF-8") + "/";
                target_url += art_img_name;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Loads in the background with the shared options, showing the launcher icon until the
            // image arrives or if it fails.
            ImageLoader.getInstance().displayImage(target_url, card_holder.iv_head,
                    options);

            return convertView;
        }

        /**
         * The views of one row, kept in that row's tag so a recycled row can reuse them.
         */
        private class CardHolder {
            private ImageView iv_head;
            private TextView tv_up;
            private TextView tv_time;
            private TextView tv_location;
        }
    }
}

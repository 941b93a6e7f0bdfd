/*
 * Search screen: the user types a keyword or taps a hot keyword, and both paths go through
 * startSearch. startSearch rejects blank input with a toast; otherwise it opens
 * PPSearchResultActivity with a PPSearchCondition. onCreate wires the views, fills the input from
 * the "pp_search_keyword" extra when present, and starts GetKeywordsTask. The task downloads the
 * hot keyword template, falls back to a fixed list on any failure, hands the list to
 * HotKeywordAdapter and plays a fly-in on the label and grid. The activity is the click listener
 * for the search button and for every keyword cell, and onDestroy cancels the task if it is still
 * running.
 */
package com.qq.buy.search;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.TemplateDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索用activity
 * 
 */
public class SearchActivity extends SubActivity implements
        android.view.View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Search box, read when the button is clicked and on editor actions.
     */
    private EditText mInput;
    protected GridView mKeywordView;
    protected View mLabelView;
    protected HotKeywordAdapter mKeywordsAdapter;

    /**
     * Kept so onDestroy can cancel the keyword load; set to null there.
     */
    private GetKeywordsTask mTask;
    /**
     * Used by GetKeywordsTask, which calls download on it from its background thread.
     */
    protected TemplateDownloader templateJsonDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        View submitBtn = findViewById(R.id.search_btn);
        submitBtn.setOnClickListener(this);
        mInput = (EditText) findViewById(R.id.search_input);
        mInput.setOnEditorActionListener(this);
        Intent intent = getIntent();
        // A blank or whitespace-only extra is ignored, so the box keeps its layout default.
        if (intent.hasExtra("pp_search_keyword")) {
            String keyword = intent
                    .getStringExtra("pp_search_keyword");
            if (!StringUtils.isBlank(keyword)) {
                mInput.setText(keyword);
            }
        }

        mLabelView = findViewById(R.id.label_hot_search);
        mKeywordView = (GridView) findViewById(R.id.grid_view);
        mKeywordsAdapter = new HotKeywordAdapter();
        mKeywordView.setAdapter(mKeywordsAdapter);

        templateJsonDownloader = new TemplateDownloader(this);
        // Started last, after the adapter and downloader exist, because the task uses both.
        mTask = new GetKeywordsTask();
        mTask.execute();
    }

    /**
     * The view slides in from one full own-width to the left over 500 ms while fading from
     * transparent to opaque over 600 ms. Both parts share one accelerate-decelerate interpolator
     * because the set is created with shareInterpolator true.
     */
    private Animation getFlyInAnimation() {
        AnimationSet anim = new AnimationSet(true);

        TranslateAnimation flyIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        flyIn.setDuration(500);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(600);

        Interpolator interpolator = new AccelerateDecelerateInterpolator();

        anim.addAnimation(flyIn);
        anim.addAnimation(alphaAnim);
        anim.setInterpolator(interpolator);

        return anim;
    }

    @Override
    protected boolean isSearchSupport() {
        return false;
    }

    /**
     * One handler serves the search button and every keyword cell, since getView registers this
     * activity on each cell.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn:
                if (mInput != null) {
                    String keyword = mInput.getText().toString();
                    startSearch(keyword);
                }
                break;
            default:
                // Any other clicked TextView is treated as a keyword cell, and its displayed text
                // becomes the search keyword.
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    String keyword = textView.getText().toString();
                    startSearch(keyword);
                }
                break;
        }
    }

    /**
     * Single exit point for the button, the keyboard action and keyword taps. Blank input, as
     * judged by StringUtils.isBlank, only shows a long toast and starts nothing.
     */
    private void startSearch(String keyword) {
        if (StringUtils.isBlank(keyword)) {
            String msg = "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u5173\u952e\u8bcd";
            Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_LONG).show();
        } else {
            PPSearchCondition condition = new PPSearchCondition();
            condition.setKeyword(keyword);
            condition.setPositive(true);

            Intent intent = new Intent(this, PPSearchResultActivity.class);
            intent.putExtra("pp_search_condition", condition);
            // If a result screen is already in the task, the activities above it are finished, so
            // a new search does not stack a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // A pending or running task is cancelled with interruption, so its completion callback
        // does not update this activity's views after destroy.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        mTask = null;
        super.onDestroy();
    }

    /**
     * Loads hot keywords off the main thread, then reveals them. It also listens to its own
     * animation, so the views become visible when the fly-in starts.
     */
    class GetKeywordsTask extends AsyncTaskWithProgress implements
            Animation.AnimationListener {

        public GetKeywordsTask() {
            super(SearchActivity.this, false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            JSONObject jsonObj = templateJsonDownloader
                    .download("t_android_hot_search");

            List<String> list = null;
            // A missing errCode reads as -1, so only an explicit 0 counts as success.
            if (jsonObj != null
                    && jsonObj.optInt("errCode", -1) == 0) {
                try {
                    JSONObject dataBlock = jsonObj.optJSONObject("data");
                    // If "data" or "hotKey" is missing, the opt calls return null and the next
                    // dereference throws. The catch turns that into a null result, which leads to
                    // the fallback list.
                    JSONArray hotKeyArray = dataBlock.optJSONArray("hotKey");

                    int len = hotKeyArray.length();
                    String key;
                    list = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                        key = hotKeyArray.optString(i);
                        // Blank entries are skipped. If every entry is blank the list is empty but
                        // not null, so no fallback is shown.
                        if (!StringUtils.isBlank(key)) {
                            list.add(key);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SearchResultActivity", e.getMessage(), e);
                    list = null;
                }

            }

            return list;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            List<String> keywords = new ArrayList<String>();

            // Null covers download failure, a non-zero errCode and parse errors; in those cases
            // the eight built-in keywords are shown instead.
            if (result != null) {
                keywords = (List<String>) result;
            } else {
                keywords.add("短裙");
                keywords.add("手表");
                keywords.add("凉鞋");
                keywords.add("T恤");
                keywords.add("手机");
                keywords.add("情侣装");
                keywords.add("短裤");
                keywords.add("连衣裙");
            }

            mKeywordsAdapter.setKeywords(keywords);

            // One animation instance runs on both views so they move together, and its listener
            // serves the pair.
            Animation anim = getFlyInAnimation();
            anim.setAnimationListener(this);
            mLabelView.startAnimation(anim);
            mKeywordView.startAnimation(anim);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Both views become visible when the animation starts, so they appear already moving.
            mLabelView.setVisibility(View.VISIBLE);
            mKeywordView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Grid adapter that turns each keyword into a centred, single-line, end-ellipsized clickable
     * TextView.
     */
    class HotKeywordAdapter extends BaseAdapter {
        private List<String> keywords;

        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Until setKeywords is first called the list is null and the grid shows nothing.
            return keywords == null ? 0 : keywords.size();
        }

        @Override
        public Object getItem(int position) {
            return keywords.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A new cell is built only when no recycled view is offered. A recycled cell keeps its
            // styling and listener and only gets new text below.
            if (view == null) {
                TextView textView = new TextView(SearchActivity.this);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.small_white_btn);
                // setPadding takes raw pixels, so the inset does not scale with screen density.
                textView.setPadding(10, 10, 10, 10);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                ColorStateList color = getResources()
                        .getColorStateList(R.color.label_selector);
                textView.setTextColor(color);

                textView.setOnClickListener(SearchActivity.this);

                view = textView;
            }

            TextView textView = (TextView) view;
            String keyword = keywords.get(position);
            textView.setText(keyword);
            return view;
        }
    }

    /**
     * The search IME action always searches. Any other action searches only on a key-down event,
     * so the matching key-up does not search a second time. Returning true marks every action as
     * handled.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (mInput != null) {
            String keyword = mInput.getText().toString();
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                startSearch(keyword);
            } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                startSearch(keyword);
            }
        }

        return true;
    }

}

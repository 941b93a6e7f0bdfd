/*
 * A swipeable row of Board cards for flash-sale items, fed from a server list. getSnapList records
 * the position to reselect and starts a background download. On success the old cards are
 * destroyed and one new Board is built per item, wired to the shared status listener and the
 * clock-press callback, then installed through a new adapter. The gallery must live in a
 * VoiceSnapUpBaseActivity whose application is App, because init and the task cast to these types.
 * destroy cancels a pending download and stops the image loader and every card's countdown.
 */
package com.qq.buy.snap_up;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.common.PageIds;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.SysUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 秒杀画廊
 */
public class BoardGallery extends Gallery {
    private Activity activity;
    private String SNAP_URL = "";
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
    /**
     * boards and snaps are rebuilt together in handleSnapList, and boards[i] shows snaps[i].
     */
    private List<Board> boards = new ArrayList<Board>();
    private List<SnapListResult.Snap> snaps = new ArrayList<SnapListResult.Snap>();
    private CurrentSnapStatus currentSnapStatus;
    private static final String NAME_OF_SNAP = "name_of_snap";
    private static final String ITEMCODE = "itemcode";
    /**
     * Position to reselect after the next list load; it is ignored when the new list is shorter.
     */
    private int currentPos = 0;

    public BoardGallery(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BoardGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BoardGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setCurrentSnapStatus(CurrentSnapStatus currentSnapStatus) {
        this.currentSnapStatus = currentSnapStatus;
    }

    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // True when the finger moved right, which in a gallery brings the previous card into view.
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        int keyCode;
        if (isScrollingLeft(e1, e2)) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        // Each fling becomes a single key step, so the selection moves exactly one card whatever
        // the fling velocity.
        onKeyDown(keyCode, null);
        return false;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.activity = (Activity) this.getContext();
        App app = (App) activity.getApplication();
        QQBuyUserSession userSession = new QQBuyUserSession(context);
        // The URL is built once at construction from the environment and the session's login token
        // and mobile key, so a token gained later is not sent until a new gallery is created.
        SNAP_URL = app.getEnv().getPpServerUrl()
                + "bargain/getVoiceItems.xhtml" + "?aid=" + app.getEnv().getPoolId()
                + "&uk=" + userSession.getLoginToken(context) + "&mk=" + userSession.getMoblieKey() + "&pgid=39&ptag=" + PageIds.getPtag(39, 0, 39, 1) +
                "&ver=3";
    }

    /**
     * Kept so destroy can cancel a download that has not finished.
     */
    private AsyncTask<String, Integer, SnapListResult> getSnapListAsyncTask = null;

    public void getSnapList(int currPos) {
        currentPos = currPos;
        getSnapListAsyncTask = new GetSnapListAsyncTask().execute();
    }

    private class GetSnapListAsyncTask extends AsyncTask<String, Integer, SnapListResult> {
        private VoiceSnapUpBaseActivity owner;

        @Override
        protected void onPreExecute() {
            owner = (VoiceSnapUpBaseActivity) activity;
            if (!SysUtil.isNetworkAvaliable(owner)) {
                owner.showNetworkUnavailableToast(2000);
                // Cancelled tasks get onCancelled instead of onPostExecute, so owner.onReloaded is
                // called here on this path.
                owner.onReloaded();
                this.cancel(true);
            }
        }

        @Override
        protected SnapListResult doInBackground(String... params) {
            SnapListResult snaps = new SnapListResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(BoardGallery.this.getContext(), SNAP_URL);
            snaps.setJsonObj(jsonObj);
            boolean rc = snaps.parseJsonObj();
            // A failed parse becomes null, which onPostExecute reports as a poor network.
            if (!rc) {
                snaps = null;
            }
            return snaps;
        }

        @Override
        protected void onPostExecute(SnapListResult result) {
            if (result != null) {
                handleSnapList(result);
            } else {
                String notice = getResources().getString(R.string.network_not_good);
                Toast.makeText(owner, notice, 2000).show();
            }
            // onReloaded runs after both the success branch and the failure branch.
            owner.onReloaded();
        }

        private void handleSnapList(SnapListResult result) {
            // Old cards are destroyed before the list is cleared, so their countdowns stop.
            for (int i = 0; i < boards.size(); i++) {
                boards.get(i).destroy();
            }
            boards.clear();
            snaps = result.getSnapListByOrder();
            for (int i = 0; i < snaps.size(); i++) {
                final Board board = new Board(getContext());
                final SnapListResult.Snap snap = snaps.get(i);
                board.setSnap(snap);
                board.setStatusChanged(new Board.StatusChanged() {
                    @Override
                    public void handler(SnapListResult.Snap snapResult) {
                        // A status change is forwarded only when its commodityId matches the
                        // currently selected card, so countdowns ending on other cards do not
                        // change the shared status.
                        if (getSelectedView() != null && ((Board)getSelectedView()).getSnap() != null && ((Board)getSelectedView()).getSnap().commodityId.equals(snapResult.commodityId) && currentSnapStatus != null){
                            currentSnapStatus.handler(snapResult);
                        }
                    }
                });
                // clockPressCallBack is read here when cards are built, so it must be set before
                // the list loads; setting it later does not reach existing cards.
                board.setClockPressCallBack(clockPressCallBack);
                boards.add(board);
                loadImage(snap.picUrl, board.getBoardImg());
            }
            // A fresh adapter replaces the old one and serves the prebuilt Board views rather than
            // inflating rows.
            setAdapter(new BoardAdapter());
            // For example, currentPos 4 with only 3 items keeps the gallery's default selection.
            if (currentPos < snaps.size()) {
                setSelection(currentPos);
            }
            // This runs after snaps is replaced, so the stored item code is checked against the
            // new list.
            clearClock();
        }
    }

    private void loadImage(final String imgUrl, ImageView imgView) {
        // The placeholder is decoded on each call and shown until the loader delivers the image; a
        // null drawable in the callback leaves the placeholder in place.
        BitmapDrawable default_drawable = new BitmapDrawable(BitmapFactory.decodeResource(
                getResources(), R.drawable.loading200));
        Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl, imgView, new IImageLoadedCallBack() {
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String requestUrl) {
                if (imageDrawable != null) {
                    imageView.setImageDrawable(imageDrawable);
                }
            }
        });
        if (cachedImage == null) {
            imgView.setImageDrawable(default_drawable);
        } else {
            imgView.setImageDrawable(cachedImage);
        }
    }

    public class BoardAdapter extends BaseAdapter {

        public int getCount() {
            return boards.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            Board board = null;
            if (view == null || i < getCount()) {
                board = boards.get(i);
            }

            return board;
        }
    }

    public void destroy() {
        // The boards list is left as it is after its countdowns are stopped.
        if (getSnapListAsyncTask != null && getSnapListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            getSnapListAsyncTask.cancel(true);
        }
        if (asyncImageLoader != null) {
            asyncImageLoader.destroy();
        }
        for (int i = 0; i < boards.size(); i++) {
            boards.get(i).destroy();
        }
    }

    public static interface CurrentSnapStatus {
        public void handler(SnapListResult.Snap snap);
    }

    /**
     * The stored item code is kept only if it lists some current commodityId.
     * Otherwise it is reset to an empty string.
     */
    public void clearClock() {
        boolean flag = false;
        String currentsnap = readSnap();
        for (SnapListResult.Snap snap : snaps) {
            // A stored id matches only when it is preceded by '|', and the appended '|' closes the
            // last id. For example, stored "|1001|1002" becomes "|1001|1002|", which contains
            // "|1002|", so the code is kept while item 1002 is listed.
            if ((currentsnap + "|").contains("|" + snap.commodityId + "|")) {
                //当前clock中存在列表中的产品。将当前clock保存.
                flag = true;
                break;
            }
        }
        // This is also reached when the list is empty or nothing is stored, since "|" contains no
        // "|id|".
        if (!flag) {
            // Mode 0 is private access; commit writes the empty code synchronously.
            SharedPreferences.Editor sharedata = getContext().getSharedPreferences(NAME_OF_SNAP, 0).edit();
            sharedata.putString(ITEMCODE, "");
            sharedata.commit();
        }
    }

    private String readSnap() {
        SharedPreferences sharedata = getContext().getSharedPreferences(NAME_OF_SNAP, 0);
        // Returns an empty string when no code has been stored.
        String snap = sharedata.getString(ITEMCODE, "");
        return snap;
    }
    public void refresh(){
        for(Board board:boards){
           board.refresh();
        }
    }
    private ClockPressCallBack clockPressCallBack;

    public void setClockPressCallBack(ClockPressCallBack clockPressCallBack) {
        this.clockPressCallBack = clockPressCallBack;
    }
}

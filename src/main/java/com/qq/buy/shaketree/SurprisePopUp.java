/*
 * Popup that shows a promotional image for a PopupResultVo. setData starts ImageLoader to fetch
 * prv.imgUrl, and a tap on the image opens the target encoded in prv.desc through
 * CommonClickEventUtil. The close button calls the PopUpCallback, and close() recycles the loaded
 * bitmap and cancels an unfinished download. showFailure replaces the image and text with a fixed
 * message. The content view given to the constructor must contain closeBtn, actionPic,
 * surpriseTitle and surpriseHint.
 */
package com.qq.buy.shaketree;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

/**
 * 弹出进行显示的界面
 */
public class SurprisePopUp extends PopupWindow {
    ImageView closeBtn;
    ImageView actionPic;

    TextView surpriseTitle;

    TextView surpriseHint;

    PopupResultVo prv;

    ImageLoader imgLoader;

    /**
     * Raw bitmap from the last finished load, kept so close() can recycle it.
     */
    Bitmap bm;

    PopUpCallback callback;

    public void setCallback(PopUpCallback callback) {
        this.callback = callback;
    }

    public SurprisePopUp(View contentView, int width, int height) {
        super(contentView, width, height);

        init();
    }

    private void init() {
        closeBtn = (ImageView) this.getContentView().findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A close tap does nothing until setCallback has been called; the popup does not
                // dismiss itself here.
                if (callback != null) {
                    callback.confirm();
                }
            }
        });

        actionPic = (ImageView) this.getContentView().findViewById(R.id.actionPic);
        actionPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prv != null) {
                    String action = null;
                    String params = null;
                    String desc = prv.desc;
                    int i = desc.indexOf("?");
                    int len = desc.length();
                    Log.d("desc=",desc);
                    // Splits desc at its first "?": "page?id=5" gives action "page" and params
                    // "id=5". Without a "?", params stays null.
                    if (desc.contains("?")) {
                        action = desc.substring(0, i);
                        params = desc.substring(i + 1, len);
                    } else {
                        action = desc;
                    }
                    CommonClickEventUtil.goActivity(getContentView().getContext(), action, params);
                }
            }
        });

        surpriseTitle = (TextView) this.getContentView().findViewById(R.id.surpriseTitle);

        surpriseHint = (TextView) this.getContentView().findViewById(R.id.surpriseHint);
    }

    public void setData(PopupResultVo prv) {
        this.prv = prv;
        // A new image load starts only when none is running or the last one was cancelled. A
        // setData during a load updates prv but fetches no new image.
        if (imgLoader == null || imgLoader.getStatus() == AsyncTask.Status.FINISHED
                || imgLoader.isCancelled()) {
            imgLoader = new ImageLoader();
            imgLoader.execute(prv.imgUrl);
        }
        surpriseTitle.setText("嘘,告诉你一个摇钱树的小秘密哦！");
        surpriseHint.setText("(点击图片查看详情)");
    }

    public void showFailure(){
        actionPic.setImageResource(R.drawable.languozi);
        surpriseTitle.setText("主人，你把我的烂果实摇掉了，现在我身上都是好东西，再去摇摇看吧！");
        surpriseHint.setText("");
    }

    /**
     * Frees the bitmap and stops loading, but does not dismiss the window.
     */
    public void close(){
        if(bm!=null&&!bm.isRecycled()){
            bm.recycle();
        }
        if(imgLoader!=null&&imgLoader.getStatus() != AsyncTask.Status.FINISHED){
            imgLoader.cancel(true);
        }

    }



    class ImageLoader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... param) {
            String url = param[0];
            return HttpUtils.getImage(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download (null) leaves the current image. The shown image is a
            // rounded-corner version with radius 6, while bm keeps the downloaded bitmap for
            // close() to recycle.
            if (result != null) {
                bm = result;
                actionPic.setImageBitmap(Util.toRoundCorner(new BitmapDrawable(result), 6));
            }
            super.onPostExecute(result);
        }
    }
}

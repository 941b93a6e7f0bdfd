/*
 * Shows the snap-up items in a BoardGallery and keeps the base activity's current snap in step
 * with the selection. Selecting a board updates currSnap and calls statusChanged after 200 ms, and
 * clicking a board opens SnapUpDetailActivity for that commodity. Each timer callback from the
 * base class reloads the list at the remembered position and requests stock, and stock results
 * update the selected board. A secretary tip text appears on demand and hides itself after 2.5
 * seconds.
 */
package com.qq.buy.snap_up;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;

public class SnapUpActivity extends VoiceSnapUpBaseActivity {

    public static final String TAG = "SnapUpActivity";
    
    /** 画廊 */
    BoardGallery boardGallery;
    
    private TextView mishu; //秘书提示 

    /**
     * Updated on each gallery selection and passed back when the list reloads, so a refresh keeps
     * the user's place.
     */
    private int currentPos = 0; // 默认选中第一个

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snap_layout);

        maskView = (ImageView) findViewById(R.id.snap_up_mask);
        popView = (PopUpView) findViewById(R.id.snap_up_popup);
        bottomBar = (BottomBar) findViewById(R.id.bottombar);
        boardGallery = (BoardGallery) findViewById(R.id.boardGallery);
        addressTips = (TextView) findViewById(R.id.snap_up_tips_recv_address);
        longClickTips = (TextView) findViewById(R.id.snap_up_tips_long_click);

        markAsSourcePage();

        initBottomBar();
        
        // Called in both onCreate and onResume, so the time is requested again each time the
        // screen returns to the front.
        getCurrentTime();

        initBackButton();

        initGallery();
    }

    protected void onResume() {
        if (boardGallery != null) {
            boardGallery.refresh();
        }
        getCurrentTime();
        super.onResume();
    }

    /**
     * 初始化画廊
     */
    @SuppressWarnings("deprecation")
    private void initGallery() {
        boardGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SnapUpActivity.this, SnapUpDetailActivity.class);
                Bundle bundle = new Bundle();
                // Only the commodity id is passed, along with the delivery address when one is
                // known.
                bundle.putString("itemCode", ((Board) view).getSnap().commodityId);
                if (address != null) {
                    bundle.putSerializable("address", address);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        boardGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 // The work is deferred by 200 ms. A rapid scroll therefore queues one runnable
                 // per selection, and each of them runs in order.
                 handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         if (mishu != null) {
                             mishu.setVisibility(View.GONE);
                         }
                         // If the view is not a Board, the cast throws. The error is logged and
                         // the selection is ignored.
                         try{
                             currSnap = ((Board) view).getSnap();                             
                         }catch(Exception e){
                             Log.e("snap", "handler err", e);
                             return;
                         }
                         long ctime = ((Board) view).getTime();
                         
                         currentPos = position;
                         if (currSnap != null) {
                             statusChanged(currSnap, ctime);
                         }
                     }
                 }, 200);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The gallery can also push a current snap directly. It is then applied with a time of 0.
        boardGallery.setCurrentSnapStatus(new BoardGallery.CurrentSnapStatus() {
            @Override
            public void handler(SnapListResult.Snap currSnap) {
                SnapUpActivity.this.currSnap = currSnap;
                statusChanged(currSnap, 0L);
            }
        });
        
        boardGallery.setClockPressCallBack(new ClockPressCallBack() {
            
            @Override
            public void showMishu(String text) {
                showMainMishu(text);
            }
        });

    }
    
    /**
     * 定时触发请求之后
     */
    @Override
    protected void getTimeHandler(Long time) {
        // The base class handles the time first. Reloading at currentPos keeps the selected index,
        // and the stock request follows so that setStockNum can refresh the board.
        super.getTimeHandler(time);
        boardGallery.getSnapList(currentPos);
        getCurrentStockNum();
    }

    /**
     * 页面销毁之后清除
     */
    @Override
    protected void onDestroy() {

        if (boardGallery != null) {
            boardGallery.destroy();
        }
        super.onDestroy();

        // The manager is a process-wide singleton, so leaving the screen clears its snap map. The
        // shared clock is left running.
        SnapManager.getInstantce().clear();
    }

    /**
     * 更新库存数
     */
    @Override
    protected void setStockNum(int currSkuItemNum) {
        super.setStockNum(currSkuItemNum);
        if (boardGallery.getSelectedView() != null) {
            ((Board) boardGallery.getSelectedView()).setStockNum(currSkuItemNum);
        }
        // Called even when no board is selected, so the base status logic still sees the new
        // stock.
        statusChanged(currSnap, 0L);
    }

    private void showMainMishu(String text){
        mishu = (TextView) findViewById(R.id.mishu);
        mishu.setVisibility(View.VISIBLE);
        mishu.setText(text);
        // Any pending hide is removed before rescheduling, so each new tip stays for a full 2.5
        // seconds.
        handler.removeCallbacks(run);
        handler.postDelayed(run, 2500);
    }
    
    /**
     * mishu is always set by showMainMishu before this runnable is posted.
     */
    private Runnable run = new Runnable() {
        public void run() {
            mishu.setVisibility(View.GONE);
        }
    };
}

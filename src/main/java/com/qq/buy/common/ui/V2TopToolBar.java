/*
 * A white top bar inflated from v2_top_bar_layout with a title, a right-side action and a progress
 * bar. init reads XML attributes once and fixes the action mode in rightBtnFlag: a text button, an
 * image button, or none. The setters, the show and hide methods and setDoBtnClickListener all
 * check that flag and do nothing for a mode that was not configured. The only constructor takes
 * attributes, so the bar is meant to be declared in layout XML.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;

public class V2TopToolBar extends RelativeLayout {

    private TextView titleView;
    private TextView doBtnView;
    public ImageView imgBtnView;
    private ProgressBar proBarView;
    
    /**
     * Right Btn Flag: 0 for invisible; 1 for Text; 2 for Img;
     */
    private int rightBtnFlag = 0;

    public V2TopToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    private void init(Context context,AttributeSet attrs){
        LayoutInflater flater = LayoutInflater.from(context);
        View root = flater.inflate(R.layout.v2_top_bar_layout, this);
        root.setBackgroundResource(R.color.white);
        
        titleView = (TextView)findViewById(R.id.v2_top_bar_title);
        doBtnView = (TextView)findViewById(R.id.v2_top_bar_do_btn);
        imgBtnView = (ImageView)findViewById(R.id.v2_top_bar_img_btn);
        proBarView = (ProgressBar)findViewById(R.id.v2_top_bar_progress);
        
        // Without attributes the title and both buttons keep what the inflated layout defines, and
        // rightBtnFlag stays 0.
        if (attrs != null){
            TypedArray params = context.obtainStyledAttributes(attrs, R.styleable.V2TopToolBar);
            String titleStr = params.getString(0);
            // A missing title attribute falls back to a fixed default text.
            if(titleStr != null){
                titleView.setText(titleStr);
            } else {
                titleView.setText("拍拍");
            }
            String doBtnStr = params.getString(1);
            if(doBtnStr != null){
                // Text takes precedence: if both text and image are configured, the mode is text
                // and the image is hidden.
                rightBtnFlag = 1;
                doBtnView.setVisibility(View.VISIBLE);
                doBtnView.setText(doBtnStr);
                imgBtnView.setVisibility(View.GONE);
            } else {
                rightBtnFlag = 0;
                doBtnView.setVisibility(View.GONE);
            }
            int resId = params.getResourceId(2, 0);
            // Image mode is chosen only when no button text was given.
            if(resId > 0 && rightBtnFlag != 1){
                rightBtnFlag = 2;
                imgBtnView.setImageResource(resId);
                imgBtnView.setVisibility(View.VISIBLE);
            } else {
                imgBtnView.setVisibility(View.GONE);
            }
            
            params.recycle();
        }
    }
    
    public String getTitle(){
        String ret = "";
        if(titleView != null){
            ret = titleView.getText().toString();
        }
        // Never returns null; a blank title comes back as an empty string.
        if (StringUtils.isBlank(ret)){
            ret = "";
        }
        return ret;
    }
    
    public void setTitle(String title){
        // Blank titles are ignored, so the title cannot be cleared through this method.
        if(!StringUtils.isBlank(title)){
            titleView.setText(title);
        }
    }
    
    public void setTitle(int resId){
        if(resId > 0){
            titleView.setText(resId);
        }
    }
    
    public void setDoBtnText(String doBtnText){
        // Only changes the text in text mode; otherwise the call is ignored.
        if(!StringUtils.isBlank(doBtnText) && rightBtnFlag == 1){
            doBtnView.setText(doBtnText);
        }
    }
    
    public void setDoBtnText(int resId){
        if(resId > 0 && rightBtnFlag == 1){
            doBtnView.setText(resId);
        }
    }
    
    public void setDoBtnImg(int resId){
        // Only changes the image in image mode.
        if(resId > 0 && rightBtnFlag == 2){
            imgBtnView.setImageResource(resId);
        }
    }
    
    public void setDoBtnClickListener(OnClickListener l){
        // In mode 0 no listener is attached at all.
        if(rightBtnFlag == 1){
            doBtnView.setOnClickListener(l);
        } else if (rightBtnFlag == 2){
            imgBtnView.setOnClickListener(l);
        }
    }
    
    public void showDoBtn(){
        if(rightBtnFlag == 1){
            doBtnView.setVisibility(View.VISIBLE);
            imgBtnView.setVisibility(View.GONE);
        } else if (rightBtnFlag == 2){
            doBtnView.setVisibility(View.GONE);
            imgBtnView.setVisibility(View.VISIBLE);
        } else {
            doBtnView.setVisibility(View.GONE);
            imgBtnView.setVisibility(View.GONE);
        }
    }
    
    public void hideDoBtn(){
        doBtnView.setVisibility(View.GONE);
        imgBtnView.setVisibility(View.GONE);
    }
    
    public void showProgressBar(){
        // Only in image mode; in the other modes the call does nothing.
        if (rightBtnFlag == 2){
            imgBtnView.setVisibility(View.GONE);
            proBarView.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideProgressBar(){
        proBarView.setVisibility(View.GONE);
        // Restores the button for the current mode, so a button hidden earlier with hideDoBtn
        // reappears.
        showDoBtn();
    }
}

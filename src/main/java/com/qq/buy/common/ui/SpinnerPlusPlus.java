/*
 * Shows the chosen string of an array in one text view and, when the popup flag allows, opens a
 * single-choice AlertDialog over the array on tap. currentNum is the index shared by the dialog,
 * the setters and the getters, and SpinnerPlusCallback receives the chosen string on every
 * selection path. Only the popup attribute is read, from the SpinnerPlus styleable; there is no
 * prefix or arrow view.
 */
package com.qq.buy.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class SpinnerPlusPlus extends RelativeLayout {
	
	private TextView spinnerTextView;
	private SpinnerPlusCallback callback;
	private Boolean popup = true;
	private String[] data = {};
	private int currentNum = 0;
	private String title = null;
	
	public SpinnerPlusPlus(Context context) {
		super(context);
		init(context,null);
	}

	public SpinnerPlusPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.spinner_plus_plus_layout, this);
		
		spinnerTextView = (TextView) findViewById(R.id.spinner_text);
		
		if(attrs != null){
			
			//custom attribute
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPlus);
			if(a != null){
				// Index 1 of the SpinnerPlus styleable is the popup flag; it must be set before
				// setListener below, which decides once whether to attach the click listener.
				popup = a.getBoolean(1, true);
				a.recycle();
			}
		}

		
		//set fake spinner listener
		setListener();
		
	}
	
	private synchronized void setListener(){
		if(popup){
			spinnerTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public synchronized void onClick(View v) {
					// A single-item list opens no dialog.
					boolean notSingle = true;
					if(data != null){
						if( data.length == 1){
							notSingle = false;
						}
					}
					
					if(notSingle){
						new AlertDialog.Builder(getContext())
						.setTitle(title)
						.setIcon(R.drawable.ic_dialog_menu_generic)
						.setSingleChoiceItems(data, currentNum,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Checked against the current array because the field may have
								// been replaced after the dialog was built.
								if(which < data.length){
									spinnerTextView.setText(data[which]);
	                                currentNum = which;
									if (callback != null) {
										callback.handler(data[currentNum]);
									}
								}
								dialog.dismiss();
							}
						})
						.show();
					}
				}
			});
		}
		
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	/**
	 * Stores data and which, then shows and reports data[which] only when which is below data's
	 * length; for example, three items with which 3 leaves the old text and fires no callback.
	 */
	public void setData(String[] data , int which,boolean needArrow){
		this.data = data;
		currentNum = which;
		if(data != null && data.length > which){
			this.spinnerTextView.setText(data[which]);
		}
		
		if(callback != null && data != null && data.length > currentNum){
			callback.handler(data[currentNum]);
		}
	}
	
	public String[] getData(){
		return data;
	}
	
	public void setCallback(SpinnerPlusCallback callback) {
		this.callback = callback;
	}
	
	public String getSelectedItem() {
		// Any index outside 0 to length-1, negatives included, yields an empty string.
		if(data != null && currentNum >= 0 && currentNum < data.length){
			return data[currentNum];
		}else{
			return "";
		}
	}
	
	public int getSelectedIndex(){
	    return currentNum;
	}

	public void setItemSelected(String item) {
		
		// The first equal entry wins; with no match, the previous selection is kept and reported
		// to the callback again.
		for(int i=0 ; i < data.length ; i++){
			if( data[i].equals(item) ){
				currentNum = i;
				spinnerTextView.setText(item);
				break;
			}
		}
		if(callback != null && data.length > currentNum){
		    callback.handler(data[currentNum]);
		}

	}
	
	public void setItemSelectedByIndex(int index){
	    this.currentNum = index;
	    if(data.length > index){
    		spinnerTextView.setText(data[index]);
    		if(callback != null && data.length > currentNum){
    		    callback.handler(data[currentNum]);
    		}
	    }
	}

}

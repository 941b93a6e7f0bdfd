/*
 * Imitates a spinner: a text view shows the current choice from a string array, and tapping the
 * background opens a single-choice AlertDialog listing the array. The index currentNum is shared
 * by the dialog, the setters and the getters. The SpinnerPlusCallback receives the chosen string
 * whenever a selection is made through the dialog, setData, setItemSelected or
 * setItemSelectedByIndex. init reads the popup flag from the XML attributes before calling
 * setListener, so a view built with popup false never gets a click listener.
 */
package com.qq.buy.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class SpinnerPlus extends RelativeLayout {
	
	private TextView fakeSpinner;
	private RelativeLayout spinnerBg;
	private TextView prefixSpinner;
	private SpinnerPlusCallback callback;
	private Boolean popup = true;
	private String[] data = {};
	private int currentNum = 0;
	private String title = null;
	private ImageView arrowDown;
	
	public SpinnerPlus(Context context) {
		super(context);
		init(context,null);
	}

	public SpinnerPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.spinner_plus_layout, this);
		
		fakeSpinner = (TextView) findViewById(R.id.fakeSpinner);
		
		spinnerBg  = (RelativeLayout) findViewById(R.id.spinnerBg);
		
		prefixSpinner  = (TextView) findViewById(R.id.prefixSpinner);
		
		arrowDown = (ImageView) findViewById(R.id.arrow_down);
		
		if(attrs != null){
			
			//custom attribute
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPlus);
			if(a != null){
				// Index 0 of the SpinnerPlus styleable is the prefix text, and a missing value
				// becomes an empty prefix; index 1 is the popup flag, defaulting to true.
				String prefix = a.getString(0);
				if(prefix == null){
					prefix = "";
				}
				prefixSpinner.setText(prefix);
				popup = a.getBoolean(1, true);
				a.recycle();
			}
		}

		
		//set fake spinner listener
		setListener();
		
	}
	
	private synchronized void setListener(){
		if(popup){
			spinnerBg.setOnClickListener(new OnClickListener() {
				
				@Override
				public synchronized void onClick(View v) {
					// A list of exactly one item opens no dialog, since there is nothing else to
					// choose.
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
								// which indexes the array that was shown when the dialog opened,
								// while the field may have been replaced since, so it is checked
								// against the current array.
								if(which < data.length){
									fakeSpinner.setText(data[which]);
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
	 * Replaces the items, selects index which and notifies the callback. The arrow hides only for
	 * a single-item list with needArrow false: for example, data {"A"} with which 0 and needArrow
	 * false shows A with no arrow, and a tap opens no dialog.
	 */
	public void setData(String[] data , int which,boolean needArrow){
		this.data = data;
		currentNum = which;
		if(data != null && data.length > which){
			this.fakeSpinner.setText(data[which]);
		}
		
		if(callback != null && data != null && data.length > currentNum){
			callback.handler(data[currentNum]);
		}
		
		if(data != null && data.length == 1 && !needArrow){
			this.arrowDown.setVisibility(GONE);
		}else {
			this.arrowDown.setVisibility(VISIBLE);
		}
	}
	
	public String[] getData(){
		return data;
	}
	
	public void setCallback(SpinnerPlusCallback callback) {
		this.callback = callback;
	}
	
	public void setPrefix(String prefix){
		this.prefixSpinner.setText(prefix);
	}

	public String getSelectedItem() {
		// An index past the end, which setItemSelectedByIndex can store, yields an empty string.
		if(data != null && data.length>currentNum){
			return data[currentNum];
		}else{
			return "";
		}
	}
	
	public int getSelectedIndex(){
	    return currentNum;
	}

	public void setItemSelected(String item) {
		
		// Selects the first equal entry; with no match, currentNum stays as it was and the
		// callback still fires for the previous item.
		for(int i=0 ; i < data.length ; i++){
			if( data[i].equals(item) ){
				currentNum = i;
				fakeSpinner.setText(item);
				break;
			}
		}
		if(callback != null && data.length > currentNum){
		    callback.handler(data[currentNum]);
		}

	}
	
	public void setItemSelectedByIndex(int index){
	    // The index is stored even when it is out of range, but the text and the callback change
	    // only for a valid index.
	    this.currentNum = index;
	    if(data.length > index){
    		fakeSpinner.setText(data[index]);
    		if(callback != null && data.length > currentNum){
    		    callback.handler(data[currentNum]);
    		}
	    }
	}

}

/*
 * A labelled text input with an optional history picker, built from an inflated layout holding a
 * label, two edit fields and a history button. Styled attributes choose which field is shown: a
 * number field with a character filter and length limit, or a plain one. getText reads the field
 * that matches that choice, while setText and history picks write to both fields. Picking from the
 * history dialog or calling setText passes the new text to the registered SpinnerPlusCallback.
 */
package com.qq.buy.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.util.Util;

public class EditTextPlus extends RelativeLayout {
	/**
	 * Index of the history entry preselected in the dialog; it is set by setHistoryData and by
	 * each pick.
	 */
	private int currentNum=0;
	private EditText inputNum;
	private EditText inputCh;
	private TextView label;	
	private ImageView historyBtn;
	private String[] historyData;
	private SpinnerPlusCallback callback;
	private boolean isInputNumber=true; 
	public EditTextPlus(Context context) {
		super(context);
		init(context,null);
	}

	public EditTextPlus(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context,attrs);
	}
	
	protected void init(Context context,AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.edittext_plus_layout,this);
		label=(TextView)findViewById(R.id.label);
		inputNum=(EditText)findViewById(R.id.inputNum);
		inputCh=(EditText)findViewById(R.id.inputCh);
		historyBtn=(ImageView)findViewById(R.id.historyBtn);

		if (attrs!=null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextPlus);
			// Attribute indices: 0 is the hint, 1 the label, 2 number mode (default true) and 3
			// the maximum length (default 20).
			String labelStr=a.getString(1);
			if(labelStr==null) labelStr="";
			label.setText(labelStr);

			String hintStr=a.getString(0);
			if(hintStr==null) hintStr="";
			final int maxLength = a.getInt(3,20);
			isInputNumber=a.getBoolean(2,true);
			a.recycle();
			if(isInputNumber) {
				inputCh.setVisibility(View.GONE);
				inputNum.setVisibility(View.VISIBLE);
				inputNum.setHint(hintStr);
				InputFilter[] filters = {                                                                                                      
						new InputFilter(){                                                                                                                                                                                       
							public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {                               
								// Drops input whose source text is exactly one of these single
								// characters, such as a typed "-" or "#"; any other source,
								// including a longer one, is kept as is. The length filter then
								// caps the field at maxLength.
								if (source.toString().equals("-")||source.toString().equals(".")||source.toString().equals("(")||source.toString().equals(")") ||source.toString().equals("/")
										||source.toString().equals("*")||source.toString().equals("#")||source.toString().equals(",")||source.toString().equals("+")
										|| source.toString().equals(" ") || source.toString().equals("N")) {
									return "";                                                                                                                     
								}                                                                                                                                        
								return source;                                                                                                                                             
							}                                                                                                                                        
						},                                                                                                                                               
						new InputFilter.LengthFilter(maxLength)                                                                                                          
				};                                                                                                                                               
				inputNum.setFilters(filters);

				inputNum.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent ev) {
						final EditText input=(EditText)view;
						// Selects the whole text on each touch; returning false lets the field
						// still handle the touch normally.
						input.selectAll();
						return false;
					}
				});
			} else {
				inputNum.setVisibility(View.GONE);
				inputCh.setVisibility(View.VISIBLE);
				inputCh.setHint(hintStr);
				inputCh.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent ev) {
						final EditText input=(EditText)view;
						input.selectAll();
						return false;
					}
				});

			}
		}
		// The left padding grows with the label length so text starts after the label. The value
		// is label.length()*20+5, for example 85 for a four-character label, and it is passed to
		// Util.dip2px.
		inputNum.setPadding(Util.dip2px(getContext(),label.length()*20+5),0,0,0);
		inputCh.setPadding(Util.dip2px(getContext(),label.length()*20+5),0,0,0);
		setListener();
	}

	private void setListener() {
		setInputLinstener(inputNum);
		setInputLinstener(inputCh);

		historyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty history shows the same short toast; otherwise a single-choice
				// dialog opens with currentNum checked.
				if (historyData==null) {
					Toast.makeText(getContext(),"没有历史记录",Toast.LENGTH_SHORT).show();
				} else {
					if (historyData.length>0) {
						new AlertDialog.Builder(getContext()).
						setTitle("历史记录").
						setIcon(R.drawable.ic_dialog_menu_generic).
						setSingleChoiceItems(historyData,currentNum, 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {            
								// The pick becomes the preselection for the next dialog and is
								// written to both fields, then sent to the callback.
								currentNum=which;
								dialog.dismiss();
								inputNum.setText(historyData[which]);
								inputCh.setText(historyData[which]);
								if(callback!=null) {
									callback.handler(historyData[currentNum]);
								}
							}
						}).
						show();
					} else {
						Toast.makeText(getContext(),"没有历史记录",Toast.LENGTH_SHORT).show();
					}
				}			
			}
		});
	}

	private void setInputLinstener(final EditText input) {
		input.setOnKeyListener(new OnKeyListener() { 
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				boolean ret=false; 

				// Handles only the delete key-down. With no selection it removes the character
				// before the cursor; with a selection it removes the selected range, whichever end
				// the cursor is at. Returning true stops the default delete handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)  
						&& (keyCode == KeyEvent.KEYCODE_DEL)) {
					int startInd=input.getSelectionStart();
					int endInd=input.getSelectionEnd();
					if(startInd==endInd) {
						--startInd;
						// At the start of the text the range becomes 0..0, so nothing is deleted.
						if(startInd<0) {
							startInd=0;
						}
						input.getText().delete(startInd,endInd);
						input.setSelection(startInd);
					} else {
						input.getText().delete(Math.min(startInd,endInd),Math.max(startInd,endInd));
					}
					ret=true;
				} 
				return ret; 
			} 
		});
	}

	/**
	 * Writes both fields so the text shows in whichever mode is active, and notifies the callback
	 * even when the text comes from code.
	 */
	public void setText(String text) {
		inputNum.setText(text);
		inputCh.setText(text);
		if (callback!=null) {
			callback.handler(text);
		}
	}
	public String getText() {
		return isInputNumber ? inputNum.getText().toString() : inputCh.getText().toString();
	}

	/**
	 * The history button is shown only when the array has entries; currentNum is stored without
	 * checking it against the array length.
	 */
	public void setHistoryData(String[] history,int currentNum) {
		this.historyData=history;
		if(historyData==null||historyData.length==0) {
			this.historyBtn.setVisibility(View.GONE);
		} else {
			this.historyBtn.setVisibility(View.VISIBLE);
		}
		this.currentNum=currentNum;
	}

	public void setCallback(SpinnerPlusCallback callback) {
		this.callback=callback;
	}
}

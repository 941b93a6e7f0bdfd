/*
 * Wraps an inflated search field, an AutoCompleteTextView with a trailing icon, behind a small API
 * for focus, the soft keyboard, suggestion items and listeners. A text watcher keeps the icon
 * visible only while the field holds text, and by default tapping the icon clears the field
 * through startInput. Callers move focus in with startInput and out with cancelInput. Each takes
 * one of the OLD_TEXT_STRATEGY constants to decide what happens to the existing text. The item
 * methods fill the drop-down, and all of them update one shared ArrayAdapter.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.adapter.TextWatcherAdapter;
import com.qq.buy.util.StringUtils;

import java.util.List;

public class SmartInput extends FrameLayout {
	
	private static final String TAG = "SmartInput";
	private AutoCompleteTextView input;
	private ImageView iconBtn;
	private ArrayAdapter<String> stringAdapter;
	/**
	 * Values for the oldTextStrategy argument of startInput and cancelInput; NONE, or any value
	 * other than SELECT and CLEAR, leaves the existing text and selection untouched.
	 */
	public static final int OLD_TEXT_STRATEGY_NONE = 1;
	public static final int OLD_TEXT_STRATEGY_SELECT = 2;
	public static final int OLD_TEXT_STRATEGY_CLEAR = 3;
	
	public SmartInput(Context context) {
		this(context, null);
	}

	public SmartInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
        View layout = LayoutInflater.from(context).inflate(R.layout.searchbar_input, this);
        
		input = (AutoCompleteTextView) layout.findViewById(R.id.searchbar_input);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(R.string.search_keyword_place_holder);
        input.addTextChangedListener(new TextWatcherAdapter() {
        	
            @Override
            public void afterTextChanged(Editable s) {
				int len = s.length();
				// Runs after every edit, so emptying the field hides the icon and typing the first
				// character shows it again; INVISIBLE keeps the icon's space in the layout.
				iconBtn.setVisibility((len > 0)? View.VISIBLE : View.INVISIBLE);
            }
        });
        stringAdapter = new ArrayAdapter<String>(getContext(), R.layout.searchbar_listitem){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Alternates row backgrounds by position: position 0 gets 0xd7d7d7, position 1 the
                // lighter 0xe5e5e5, position 2 the darker again, and so on.
                if(position%2 == 1) {
                	view.setBackgroundColor(Color.rgb(0xe5, 0xe5, 0xe5));
                }else {
                	view.setBackgroundColor(Color.rgb(0xd7, 0xd7, 0xd7));
                }
                return view;
            }
        };
        input.setAdapter(stringAdapter);
		
		iconBtn = (ImageView) layout.findViewById(R.id.searchbar_input_icon);
		// Default icon action clears the text; setOnIconBtnClickListener replaces this listener
		// rather than adding to it.
		iconBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startInput(OLD_TEXT_STRATEGY_CLEAR);
			}
		});
	}
	
	/**
	 * Focuses the field, shows the cursor and asks for the soft keyboard before applying the
	 * strategy; with CLEAR, the text watcher hides the icon again once the text empties.
	 */
	public void startInput(int oldTextStrategy) {
		if(input.getText().length() > 0) {
        	iconBtn.setVisibility(View.VISIBLE);
		}
        input.setCursorVisible(true);
        input.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(input, 0);
		if (oldTextStrategy == OLD_TEXT_STRATEGY_CLEAR) {
			clearKeyword();
		} else if (oldTextStrategy == OLD_TEXT_STRATEGY_SELECT) {
			input.selectAll();
		}
	}

	public void cancelInput(int oldTextStrategy) {
		if (oldTextStrategy == OLD_TEXT_STRATEGY_CLEAR) {
			clearKeyword();
		} else if (oldTextStrategy == OLD_TEXT_STRATEGY_SELECT) {
			input.selectAll();
		}
		// Sets the icon from the text length left after the strategy has been applied.
		iconBtn.setVisibility((input.getText().length() > 0)? View.VISIBLE : View.INVISIBLE);
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using this view's window token, then drops the cursor and focus from
		// the field.
		if (keyboard.isActive()) {
			keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		input.setCursorVisible(false);
		input.clearFocus();
	}
	
	public void clearKeyword() {
		input.setText("");
	}
	
	public void setOnIconBtnClickListener(OnClickListener listener){
		iconBtn.setOnClickListener(listener);
	}

	public void setOnInputClickListener(OnClickListener listener){
		input.setOnClickListener(listener);
	}
	
	public void setOnInputFocusChangeListener(OnFocusChangeListener listener){
		input.setOnFocusChangeListener(listener);
	}
	
	public void addTextChangedListener(TextWatcher watcher){
		input.addTextChangedListener(watcher);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		input.setOnItemClickListener(listener);
	}

	public void setOnEditorListener(TextView.OnEditorActionListener listener){
		input.setOnEditorActionListener(listener);
	}
	
	/**
	 * Each item method notifies the adapter itself, so callers need no separate refresh call.
	 */
	public void clearItems(){
		stringAdapter.clear();
		stringAdapter.notifyDataSetChanged();
	}
	
	public void insertItem(String item){
		stringAdapter.add(item);
		stringAdapter.notifyDataSetChanged();
	}
	
	public void insertItems(List<String> items){
		for(String item : items){
			stringAdapter.add(item);
		}
		stringAdapter.notifyDataSetChanged();
	}
	
	public void setItems(List<String> items){
		stringAdapter.clear();
		insertItems(items);
	}
	
	public String getText(){
		return input.getText().toString();
	}
	
	public void setText(String str){
		// Text is applied only when StringUtils.isNotBlank accepts it; otherwise the field keeps
		// its current text, so emptying it goes through clearKeyword.
		if(StringUtils.isNotBlank(str)) {
			input.setText(str);
			iconBtn.setVisibility((input.getText().length() > 0)? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Takes a view id; the suggestion drop-down is then positioned against that view instead of
	 * the field.
	 */
	public void setCompleteDropDownAnchor(int id){
		input.setDropDownAnchor(id);
	}
	
	public AutoCompleteTextView getInput(){
		return input;
	}
}

/*
 * Shows the outcome of submitting an evaluation. A true boolean extra under EVAL_RESULT shows a
 * success icon and two messages. A false or missing extra shows a failure icon and message, with
 * the thanks line hidden. The back button just finishes the activity.
 */
package com.qq.buy.pp.dealeval;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;

public class DealEvalResultActivity extends SubActivity{
	
	
	/**
	 * The Intent extra key that callers set when starting this screen.
	 */
	public static final String EVAL_RESULT = "eval_result";
	
	private ImageView evalResultIcon;
	private TextView evalResultText;
	private TextView evalResultThanksText;
	private Button backBtn;
	
	private boolean result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_eval_result_layout);
		
		// A missing extra counts as a failure.
		result = getIntent().getBooleanExtra(EVAL_RESULT, false);
		
		setupViews();
		
		// Must run after setupViews, which assigns backBtn.
		setupListeners();
	}
	
	private void setupViews(){
		evalResultIcon = ((ImageView) findViewById(R.id.eval_result_icon));
		evalResultText = ((TextView) findViewById(R.id.eval_result_text));
		evalResultThanksText = ((TextView) findViewById(R.id.eval_result_thanks_text));
		backBtn = ((Button) findViewById(R.id.to_back));
		
		if(result){
			evalResultIcon.setImageResource(R.drawable.deal_eval_success);
			evalResultText.setText("评价成功！");
			evalResultThanksText.setText("感谢您的评价，这对其他买家有很大帮助哦！");
		} else {
			evalResultIcon.setImageResource(R.drawable.deal_eval_fail);
			evalResultText.setText("很抱歉，评价失败！");
			evalResultThanksText.setVisibility(View.GONE);
		}
	}
	
	private void setupListeners(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

/*
 * Shown after a failed network request. It takes a saved Intent from the "intent_intent_key"
 * extra; tapping refresh shows the refresh dialog, closes this screen and relaunches that Intent.
 * With no Intent in the extra, refresh does nothing.
 */
package com.qq.buy.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.Constant;

public class NetworkFailActivity extends SubActivity implements View.OnClickListener {
    private Intent intent = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_fail_layout);
        initBackButton();
        View refreshBtn = findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(this);

        intent = (Intent) getIntent().getParcelableExtra("intent_intent_key");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.refreshBtn:
                if (intent != null) {
                    showDialog(Constant.DIALOG_REFRESH);
                    // finish() takes this screen off the back stack, so going back from the
                    // relaunched screen does not return here.
                    finish();
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}

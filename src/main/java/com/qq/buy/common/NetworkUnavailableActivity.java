/*
 * Shown when no network is available. It reads a saved Intent from the "INTENT_KEY" extra; the
 * refresh button shows the refresh dialog, closes this screen and relaunches that Intent.
 */
package com.qq.buy.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.Constant;

public class NetworkUnavailableActivity extends SubActivity implements View.OnClickListener {

    private Button refreshBtn = null;

    private Intent intent = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_unavailable_layout);
        this.refreshBtn = (Button) findViewById(R.id.refreshBtn);
        this.refreshBtn.setOnClickListener(this);
        initBackButton();
        // The key differs from NetworkFailActivity's, so senders must use this exact one.
        intent = (Intent) getIntent().getParcelableExtra("INTENT_KEY");
    }

    public void onClick(View view) {
        // The view id is not checked; in this class only refreshBtn is given this listener.
        if (intent != null) {
            showDialog(Constant.DIALOG_REFRESH);
            finish();
            startActivity(intent);

        }
    }
}

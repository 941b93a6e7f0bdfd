/*
 * Base activity that gives subclasses a click listener which behaves like the back key, plus a
 * lazy lookup of the top toolbar by its topbar id.
 */
package com.qq.buy.main;

import android.view.View;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.common.ui.V2TopToolBar;

public class SubActivity extends BaseActivity {
    protected View.OnClickListener onHistoryBack = null;

    public SubActivity() {
        onHistoryBack = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SubActivity.this.onBackPressed();
            }
        };
    }

    protected void initBackButton() {
        // Looks the toolbar up only when the field is still null, so repeated calls keep the first
        // view found.
        if (topToolBarv2 == null) {
            topToolBarv2 = (V2TopToolBar) findViewById(R.id.topbar);
        }
    }

}

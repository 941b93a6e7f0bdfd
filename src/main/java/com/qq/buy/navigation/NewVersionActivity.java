/*
 * Screen whose single button starts a manual update check, which is cancelled if the screen is
 * destroyed while it still runs.
 */
package com.qq.buy.navigation;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.update.ManulCheckUpdateListener;
import com.qq.buy.update.UpdateChecker;

public class NewVersionActivity extends SubActivity {
    /**
     * Each button press starts a new check and replaces this reference, so onDestroy can cancel
     * only the latest task.
     */
    protected UpdateChecker.UpdateTask updateWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_version_layout);

        initBackButton();
        initUI();
    }

    private void initUI() {
        Button updateBtn = (Button) findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
    }

    @Override
    protected void checkUpdate() {

        String uk = getUk();
        String mk = getMk();

        UpdateChecker updateChecker = new UpdateChecker();
        // The array carries uk, mk, this.pgid, "0" and a ptag built by PageIds.getPtag from
        // sourcePgid, prePgid and iPgid, in that order.
        updateWorker = updateChecker.checkUpdate(NewVersionActivity.this, new ManulCheckUpdateListener(), true,
                new String[] { uk, mk, this.pgid, "0", PageIds.getPtag(this.sourcePgid, this.prePgid, this.iPgid, 0) });
    }

    @Override
    protected void onDestroy() {
        // Skips cancelling when no check has started or the task already finished; cancel(true)
        // allows interrupting a running task.
        if (null != updateWorker && updateWorker.getStatus() != AsyncTask.Status.FINISHED) {
            updateWorker.cancel(true);
        }
        super.onDestroy();
    }
}

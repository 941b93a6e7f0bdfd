/*
 * Base class for the favorites list pages: the constructor stores the activity, content view,
 * session, app and the top bar's edit button, and the class holds the paging state and edit flag
 * that subclasses share. The constructor requires the activity layout to contain R.id.topbar with
 * a v2_top_bar_do_btn inside it. Subclasses supply list setup, the top-bar button visibility, the
 * editing query, the page-selection hook and teardown.
 */
package com.qq.buy.pp.main.my.favorite;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.V2TopToolBar;

public abstract class FavoriteView implements OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Number of rows asked for per page; a shorter page means the last page.
     */
    protected static final int PAGE_SIZE = 10;
    protected Activity activity;
    protected View contentView;
    protected QQBuyUserSession qqBuyUserSession;
    protected App app;
    /**
     * Next page to request, starting at 0; isFinish turns true once a short page arrives.
     */
    protected int pageNo = 0;
    protected boolean isFinish = false;

    protected TextView editBtn;
    protected boolean isEditing = false;
    protected V2TopToolBar topbar;
    protected boolean isInited = false;
    protected String pgid = "";
    protected String ptag = "";

    public FavoriteView(Activity activity, View contentView, String pgid, String ptag) {
        this.activity = activity;
        this.contentView = contentView;
        this.pgid = pgid;
        this.ptag = ptag;
        app = (App) activity.getApplication();
        topbar = (V2TopToolBar) activity.findViewById(R.id.topbar);
        editBtn = (TextView) topbar.findViewById(R.id.v2_top_bar_do_btn);
        qqBuyUserSession = new QQBuyUserSession(activity);
    }

    protected void showToast(String text) {
        Toast toast = Toast.makeText(activity, text, 2000);
        toast.show();
    }

    protected abstract void initListView();

    protected abstract void initListEmptyView();

    protected abstract boolean isTopBarDoBtnVisible();

    protected abstract boolean isEditing();

    protected abstract void onPageSelected();

    protected abstract void onDestroy();
}

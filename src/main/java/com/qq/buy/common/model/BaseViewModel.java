/*
 * Base for wrappers around widgets in an Activity's layout. The constructor stores the Activity,
 * then calls setUpViews before setUpListeners, and both run before any subclass field
 * initializers.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.view.View;

public abstract class BaseViewModel extends View {
    // parent 父Activity
    protected Activity parent;

    public BaseViewModel(Activity parent) {
        super(parent.getBaseContext());
        this.parent = parent;
        setUpViews();
        setUpListeners();
    }

    abstract protected void setUpViews();

    abstract protected void setUpListeners();
}

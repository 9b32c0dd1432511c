/*
 * Base for view controllers: it holds the activity, layout inflater, image loader and resources,
 * and builds its view from the constructor. Each constructor calls init first, then either stores
 * the layout id and calls createView, or takes a given view, and then calls initView on that view.
 * Because these hooks run inside the base constructor, a subclass's fields with initializers still
 * hold default values when createView or initView read them.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.fenteren.imageControl.ImageLoader;

public abstract class BaseController {

    private Activity mActivity;
    private View mView;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private Resources res;
    private int mLayoutId;

    public BaseController(Activity activity) {
        // Layout id 0 is for subclasses whose createView ignores getLayoutId.
        this(activity, 0);
    }

    public BaseController(Activity activity, int layoutId) {
        init(activity);
        // mLayoutId is stored before createView, which may read it through getLayoutId.
        mLayoutId = layoutId;
        mView = createView();
        initView(mView);
    }

    /**
     * An existing view skips createView, so mLayoutId stays 0 here.
     */
    public BaseController(Activity activity, View view) {
        init(activity);
        mView = view;
        initView(view);
    }

    private void init(Activity activity) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(mActivity);
        res = mActivity.getResources();
    }

    public Activity getActivity() {
        return mActivity;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    protected abstract View createView();

    protected abstract void initView(View v);

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public Resources getResources() {
        return res;
    }

    public View getView() {
        return mView;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public String getString(int resId) {
        return res.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return res.getString(resId, formatArgs);
    }
}

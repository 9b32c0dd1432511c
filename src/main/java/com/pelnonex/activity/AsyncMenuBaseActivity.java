/*
 * Base activity that builds its content view on a background AsyncTask. onCreate starts the loader
 * unless the activity is already finishing. The loader shows a wait stub, calls the subclass's
 * initContentView off the UI thread, then attaches the view on the UI thread, calls onLoadedUI and
 * hides the stub. The public setContentView overloads throw, so content can only come from
 * initContentView. onDestroy cancels the loader.
 */
package com.pelnonex.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public abstract class AsyncMenuBaseActivity extends MenuBaseActivity {
	private AsyncUILoader uiLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!isFinishing()){
			reloadUI();
		}
	}

	protected void reloadUI() {
		// Removes content added by an earlier load before a new loader runs.
		if (cLayout != null) {
			if (isContentAdded) {
				cLayout.removeAllViews();
				isContentAdded = false;
			}
		}
		// The task is kept so onDestroy can cancel it.
		uiLoader = (AsyncUILoader) new AsyncUILoader().execute();
	}

	@Override
	public void setContentView(int layoutResID) {
		throw new IllegalAccessError("init your views in initContentView instead!");
	}

	/**
	 * Goes straight to the parent's setContentView, past the overrides here that throw.
	 */
	private void addView(View view) {
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		throw new IllegalAccessError("init your views in initContentView instead!");
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new IllegalAccessError("init your views in initContentView instead!");
	}

	/**
	 * Hook that runs after the view is attached and before the wait stub is hidden.
	 */
	protected void onLoadedUI() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uiLoader != null) {
			// A cancelled AsyncTask skips onPostExecute, so a destroyed activity never receives
			// the loaded view.
			uiLoader.cancel(true);
		}
	}
	
	protected abstract View initContentView();

	/**
	 * post execute is executed in UI thread. no special actions required
	 * inside. e.g. setContentView - it can be called directly
	 */
	private class AsyncUILoader extends AsyncTask<Void, Void, View> {

		@Override
		protected void onPreExecute() {
			Log.d(AsyncMenuBaseActivity.this.getClass().getCanonicalName(),
					"AsyncUiLoader.onPreExecute");
			showWaitStub();
		}

		@Override
		protected View doInBackground(Void... params) {
			return initContentView();
		}

		@Override
		protected void onPostExecute(View view) {
			AsyncMenuBaseActivity.this.addView(view);
			onLoadedUI();
			Log.v("whp.AsyncMenuBaseActivity", "onPostExecute");
			hideWaitStub(true);
		}
	}
}

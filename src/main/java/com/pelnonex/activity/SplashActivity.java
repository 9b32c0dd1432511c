/*
 * Routes each app launch to the right screen. An http link to one of two site hosts is handled at
 * once: its URL text picks a password-restore request, an email-confirm request, or the login
 * screen. Any other launch waits 1.5 seconds, then checks the stored login state. It opens the
 * feed, sends an auth-me request, or opens the login screen. All service requests share one
 * receiver whose listener is built once and switches on request type and result code, reading the
 * restore code saved by doRestorePassw.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.GCMIntentService;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.analytics.FBIAppInstall;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.analytics.MAT;
import com.pelnonex.service.DetachableResultsReceiver;

/**
 * Initial activity that shows after launching app. 
 * When it created, it checks application state,whether the user is authorized or not.
 * Then shows appropriate activity.
 */
public class SplashActivity extends Activity {

	public static final String TAG = "whp.SplashActivity";
	
	/**
	 * Handler() binds to the looper of the thread that builds the activity, so service results
	 * come back on that thread.
	 */
	private DetachableResultsReceiver serviceReceiver = new DetachableResultsReceiver(new Handler());
	/**
	 * Built lazily by createServiceListener and shared by the restore, confirm and auth-me
	 * requests. onDestroy detaches it.
	 */
	private DetachableResultsReceiver.OnReceiveResultListener registrationListener;
	
	//pass code from the restore password URL, passed on to the feed
	private String restorePassCode; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.d(TAG, "start PelnoNex");
		getWindow().getDecorView().setBackgroundResource(0);
		setContentView(R.layout.splash);
		// The install hooks run on every launch, not only the first.
		MAT.a.onInstall();
		FBIAppInstall.onInstall(getApplicationContext());
		
		// Data is null for a plain launcher start, which skips straight to the delayed login-state
		// check.
		final Uri data = getIntent().getData();
		if(data!= null){
			boolean isHttp = data.getScheme().equalsIgnoreCase("http");
			boolean isHost = data.getHost().equalsIgnoreCase("photos.example") || data.getHost().equalsIgnoreCase("test.photos.example");
			
			//http link to one of the site hosts
			if(isHttp & isHost){
			
			// Both tests search the whole URL string, not only the path. A URL holding both
			// "preset" and "signup" takes the restore branch.
			if(data.toString().contains("preset")){ // if "change password" URL path
				doRestorePassw(data);
			}else if(data.toString().contains("signup")){
				doConfirm(data);
			}else{
				Intent authIntent = new Intent(this, AuthActivity.class);
				startActivity(authIntent);
			}
			
			// Returning here skips the delayed check, so link launches never consult the stored
			// login state.
			return;
			}
		}
		
		// Posting on the decor view runs the check on the UI thread after 1500 ms.
		getWindow().getDecorView().postDelayed(new Runnable() {
				public void run() {
					//checks status: logged or not logged
					boolean isLogged = Storage.instance.isLogged();
					if(isLogged){
						
						// The logged flag alone is not enough. Without user info or a token the
						// session is rebuilt through an auth-me request.
						if(Storage.instance.getUserInfo()== null || Storage.instance.getTokenObject() == null){
							Log.w(TAG,"app is logged, but user info or token object is null. " +
									"Then do auth");
							doAuthMe();
						} else {
							Log.d(TAG, "startPhotoFeed");
							// Any data reaching here did not match the http link test and is
							// passed on to the feed.
							startPhotoFeed(data);
						}
						
					} else {
						Log.d(TAG, "app is not logged. Start auth");
						startActivity(new Intent(SplashActivity.this, AuthActivity.class));
					}
                }
        }, 1500);
	}
	
	/**
	 * Sends email confirmation request with id and code from the signup URL
	 */
	private void doConfirm(Uri data){
		Log.d(getClass().getName(), "data = " + data.getPath());
		
		createServiceListener();
		
		String id = data.getQueryParameter("id");
		String code = data.getQueryParameter("code");
		
		Log.d(getClass().getName(), "id = " + id);
		
		// Logging out first means the account named in the link replaces any stored session.
		Storage.instance.logOut();
		
		// The reply arrives at the listener with request type 58.
		startService(Intents.getConfirmEmailIntent(this, serviceReceiver, id, code));
	}
	
	/**
	 * Sends restore password request with id and code from the URL
	 */
	private void doRestorePassw(Uri data) {
		createServiceListener();
		
		// Integer.parseInt throws if the "id" query parameter is missing or not a number; such a
		// link opens the login screen instead.
		int restoreId;
		try {
			restoreId = Integer.parseInt(data.getQueryParameter("id"));
		} catch (NumberFormatException ex) {
			Log.w(TAG, "restore link has no valid id", ex);
			startActivity(new Intent(this, AuthActivity.class));
			return;
		}
		// Kept in a field because the listener reads it on success to prefill the change-password
		// screen.
		restorePassCode = data.getQueryParameter("code");
		
		//logout from the app
		Storage.instance.logOut();

		// The reply arrives at the listener with request type 50.
		startService(Intents.getRestorePasswordIntent(this, serviceReceiver, restoreId, restorePassCode));
	}
	
	private void doAuthMe() {
		Log.d(getClass().getName(), "doAuthMe");
		
		createServiceListener();
		
		// The reply arrives at the listener with request type 112.
		Intent intent = Intents.getAuthMeIntent(this, serviceReceiver);
		
		startService(intent);
	}
	
	private void createServiceListener() {
		// The guard keeps one listener no matter how many requests this activity sends.
		if (registrationListener == null) {
			registrationListener = (new DetachableResultsReceiver.OnReceiveResultListener(){
			
				public void onReceiveResult(int resCode, Bundle resultData) {
					if (resultData == null) {
						Log.e(getClass().getName(), "result data was null");
						showNoInternet();
					} else {
						int reqCode = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
						Log.d(getClass().getName(), "resCode = " + resCode);
						Log.d(getClass().getName(), "reqCode = " + reqCode);
						
						// 5: no internet, 3: ok, 2: error
						// 50: restore password, 58: confirm email, 112: auth me
						if (resCode == 5) {
							showNoInternet();
						} else if (reqCode == 50) {					
							// Result codes other than 3 and 2 do nothing for this request.
							if (resCode == 3) {
									
									final Intent intent  = Intents.showFeedIntent(SplashActivity.this);
									//show change password with already entered code
									intent.putExtra("com.pelnonex.service.EXTRA_SHOW_CHANGE_PASS", true);
									intent.putExtra("com.pelnonex.service.EXTRA_CODE", restorePassCode); //code from Url
								
									// The login hooks run before the feed opens, the same as in
									// startPhotoFeed.
									MAT.a.onLogin();
									Flurry.onLogin();
									GCMIntentService.onLogin(getApplicationContext());
									startActivity(intent);
							
							} else if(resCode == 2){
							
								Toast.makeText(SplashActivity.this, Storage.instance.getString(R.string.something_goes_wrong__Auth), Toast.LENGTH_LONG).show();
							
							}
						
						} else if(reqCode == 58){
						
							if(resCode == 3){
						
								MAT.a.onLogin();
								Flurry.onLogin();
								GCMIntentService.onLogin(SplashActivity.this);
								startActivity(Intents.showFeedIntent(SplashActivity.this));
								// The confirm-specific event fires only after the feed has been
								// started.
								Flurry.onConfirmURLAuth();
						
							} else if(resCode == 2){
							
								Toast.makeText(SplashActivity.this, Storage.instance.getString(R.string.something_goes_wrong__Auth), Toast.LENGTH_LONG).show();
							
							}
						
						} else if (reqCode == 112) {
							if(resCode == 3){
								
								// Null, because an auth-me reply carries no link to forward.
								startPhotoFeed(null);
								
							} else if(resCode == 2){
								
								Toast.makeText(SplashActivity.this, Storage.instance.getString(R.string.something_goes_wrong__Auth), Toast.LENGTH_LONG).show();
								// Unlike the other requests, an auth-me failure also sends the
								// user back to the login screen.
								startActivity(new Intent(SplashActivity.this, AuthActivity.class));
								
							}
						}						
					}				
				}
			});
			
			serviceReceiver.setListener(registrationListener);
		}
	}
	
	@Override
	protected void onStart() {
		Flurry.onStart(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Flurry.onStop(this);
		super.onStop();
	}
	
	@Override
    public void onDestroy() {
		// Catching Throwable here also swallows failures from super.onDestroy.
		try {
			unbindDrawables(findViewById(R.id.contentView));
			// Clearing the listener stops results that arrive after destruction from reaching this
			// activity's callbacks.
			serviceReceiver.setListener(null);
			super.onDestroy();
		} catch (Throwable ex) {
			WHPLog.e(TAG, "onDestroy: " + ex.toString(), ex);
		}
    }
	
	/**
	 * Walks depth-first, detaching drawable callbacks from each child before removing the children
	 * from its parent.
	 */
	private void unbindDrawables(View view){
		if (view != null) {
			try {
				if (view.getBackground() != null) {
					// Drops the drawable's callback reference back to the view.
					view.getBackground().setCallback(null);
					}
				if (view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
						unbindDrawables(((ViewGroup)view).getChildAt(i));
						}
					try {
						((ViewGroup)view).removeAllViews();
						} catch (UnsupportedOperationException ex) {
							// AdapterViews, ListViews and potentially other ViewGroups don't support the removeAllViews operation
						}
					}
				} catch (Throwable ex) {
					// Errors are logged, not rethrown, so a parent's loop keeps visiting its
					// remaining children.
					WHPLog.w(TAG, "", ex);
				}
			}
		}
	
	/**
	 * Show dialog if there is no internet
	 */
	private void showNoInternet(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// The OK button finishes the activity. Because the dialog is cancelable, back only
		// dismisses it and leaves the splash screen open.
		AlertDialog noInternetDialog = dialogBuilder.setTitle(Storage.instance.getString(R.string.error_Splash))
		.setMessage(Storage.instance.getString(R.string.your_phone_has_no_avaliable_internet_connection_Splash))
		.setCancelable(true)
		.setPositiveButton(Storage.instance.getString(R.string.ok_Splash), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				SplashActivity.this.finish();					
			}
		}).create();
		noInternetDialog.show();
	}

	private void startPhotoFeed(Uri data) {
		MAT.a.onLogin();
		Flurry.onLogin();
		GCMIntentService.onLogin(getApplicationContext());
		//start activity UserFeed
		Intent intent = Intents.showFeedIntent(SplashActivity.this);
		if(data != null){
			intent.setData(data);
		}
		// CLEAR_TOP removes the activities above an existing feed instance in the task instead of
		// stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}

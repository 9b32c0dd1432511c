/*
 * Runs the login and registration screen, where the user signs in with e-mail and password,
 * registers in two steps (e-mail and password, then first and last name), resets a password, or
 * signs in or links an account through WebAuthActivity for Facebook, Twitter or VK. Requests go
 * out as service intents from Intents that all carry one shared DetachableResultsReceiver, and
 * registrationListener turns each reply into UI changes by request type and result code; web
 * logins return through onActivityResult instead. currentState holds the step of the flow and
 * drives next() and back(). The sign-in and registration panels sit one above the other and are
 * swapped by paired translate animations, while the background image scrolls in step. The
 * background also drifts with device tilt, and both the tilt listener and the scroll animation add
 * to the shared offsets bgLeftOffset and bgTopOffset before rebuilding the image matrix; a
 * successful login or registration ends in showTimeline.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fenteren.imageControl.BitmapUtils;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.GCMIntentService;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.analytics.MAT;
import com.pelnonex.analytics.WHPServer;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.DetachableResultsReceiver.OnReceiveResultListener;
import com.pelnonex.view.ActivitySwipeDetector;

/**
 * Fields are filled in onCreate, and the click, text, sensor and service callbacks all read them
 * afterwards, so they rely on onCreate having run to completion.
 */
public class AuthActivity extends Activity {
	public static final String TW_ACC_TYPE = "com.twitter.android.auth.login";
	public static final String FB_ACC_TYPE = "com.facebook.auth.login";
	/**
	 * Request code for results from an external Facebook app login; onActivityResult passes the
	 * returned token on to WebAuthActivity under request 17.
	 */
	public static final int FB_APP_AUTH_RETURN_CODE = 123;
	public final static String EXPIRES = "expires_in";
	/**
	 * Extra key under which that Facebook result carries the access token.
	 */
	public final static String TOKEN = "access_token";
	/**
	 * Milliseconds for both the panel slide and the background scroll, so the two move in step.
	 */
	public static final int SCROLL_ANIMATION_DURATION = 500;
	/**
	 * Scales the horizontal tilt shift; at 1, a roll of 90 degrees moves the background by the
	 * full maxAccelShift.
	 */
	public static final float ACCELEROMETR_SHIFT_REACT_COEF = 1f;
	/**
	 * Scales the vertical tilt shift, and also maxAccelShift itself when onCreate computes it.
	 */
	public static final float ACCELEROMETR_SHIFT_COEF = 1f;

	static final float ALPHA = 0.15f; // if ALPHA = 1, no filter applies.
	/**
	 * Dead band of 4 degrees in radians, about 0.0698; lowPass ignores any angle change smaller
	 * than this.
	 */
	static final float MIN = (float) (Math.PI / 180f * 4);
	/**
	 * Pitch and roll are clamped to plus or minus this value and then divided by it, so a 90
	 * degree tilt maps to a factor of 1.
	 */
	private static final float DEGREE_90 = (float) Math.PI / 2f;

	private final static String TAG = "whp.AuthActivity";

	private InputMethodManager imm;

	private ImageView bDown, bUp;
	private ImageView ivBg;
	private TextView ivForgot;
	private TextView ivReset;
	private TextView ivCancel;
	private RelativeLayout signLay, regLay, signEmailLay, resetPasswordLay,
			firsLastNameLay, connectorLay;
	private ImageButton ibConFb, ibConTw;
	private ImageView ivConnDone;
	private EditText etEmail, etPassword, etFirstName, etLastName,
			etResetPassw;
	private TextView tvError;
	ImageButton currentlyLinkingImageButton;
	private ImageView ivMailErrorIndicator;
	private ImageView ivVkAuth;
	private ImageView ivFbAuth;
	private ImageView ivTwAuth;
	/**
	 * Vertical distance covered by the panel slide animations; it is set in initScrollAnimations.
	 */
	private float animationShift = -1f;
	private ImageView ivNext;

	private ImageView ivClearEmail, ivClearPassword, ivClearFirstName,
			ivClearLastName;

	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOut;
	private ImageButton ibSignEmail;
	private TranslateAnimation toUp;
	private TranslateAnimation fromUp;
	private TranslateAnimation toDown;
	private TranslateAnimation fromDown;
	private RelativeLayout parent;

	private AnimationBackgrScroll bgMoveUp;
	private AnimationBackgrScroll bgMoveDn;

	private FrameLayout clockLay;
	private ImageView ivClockBigArr, ivClockSmallArr;

	private ImageView ivBack;
	private DetachableResultsReceiver serviceReceiver;
	/**
	 * Each flag is set once its sensor has delivered a reading since the last onResume, and
	 * orientation is computed only when both are true.
	 */
	private boolean lastAccelerometerSet = false;
	private boolean lastMagnetometerSet = false;
	private AlphaAnimation resetFadeIn;
	private AlphaAnimation resetFadeOut;
	private TextView ivTerms, ivPrivacy;
	private RelativeLayout rlConfirmLayout;
	/**
	 * Offset of the visible window inside the background bitmap, half the extra width on both
	 * axes, so the image starts centred with equal slack for tilting.
	 */
	private Point bgBaseTopLeft;
	/**
	 * maxAccelShift is the largest tilt shift in pixels; maxScrollShift is the vertical distance
	 * the background scrolls between the sign-in and registration panels.
	 */
	private float maxAccelShift, maxScrollShift;
	/**
	 * Pivot for the optional enlarging scale, which is the centre of the bitmap.
	 */
	private float scaleX;
	private float scaleY;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	boolean test = false;
	/**
	 * True while the background scroll runs; scrollDown and scrollUp refuse to start another swap
	 * until that animation ends.
	 */
	boolean scrolling = false;
	/**
	 * Stops startTwWebAuth and startVkWebAuth from launching while it is set; the button handlers
	 * clear it before each call.
	 */
	private boolean twWebauthStarted = false;
	/**
	 * Current background offsets in pixels. Both the tilt listener and AnimationBackgrScroll add
	 * to them, so tilt and scroll combine rather than overwrite each other.
	 */
	private float bgTopOffset;
	private float bgLeftOffset = 0f;
	/**
	 * Stays 1 unless the bitmap came back smaller than the screen; every matrix rebuild applies
	 * postScale only when the value differs from 1.
	 */
	private float scale = 1f;
	/**
	 * These are passed to the web login as token extras only when both are non-null, and are
	 * cleared on each launch.
	 */
	private String twToken = null, twTokenSecret = null;
	private AlphaAnimation errorFadeIn;
	private AlphaAnimation errorFadeOut;
	/**
	 * True from the start of the error fade-in until the fade-out ends; showError drops new
	 * messages while it is set.
	 */
	private boolean errorVisible;
	/**
	 * Top of the visible window frame, which stays -1 until the first global layout measures it.
	 */
	int top = -1;
	/**
	 * Smoothed orientation angles (azimuth, pitch, roll) kept by lowPass and seeded from the first
	 * reading; onResume does not reset them.
	 */
	float[] prevVal;

	/**
	 * Step of the flow that next(), back() and the service listener branch on; scrollDown and
	 * scrollUp switch it between the two panels.
	 */
	enum CurrentState {
		SignIn, ResetPassword, SignUpEmailPassw, SignUpFLName, Connector
	}
	CurrentState currentState = CurrentState.SignIn;
	/**
	 * Provider reported to Flurry when a button is tapped, and again in showTimeline on
	 * registration; the last provider tapped wins.
	 */
	Flurry.RegistrationProvider flurryRegistrationProvider = Flurry.RegistrationProvider.Mail;

	/**
	 * Pairs with onStart so that Flurry records a session for each time the screen is visible.
	 */
	@Override
	protected void onStop() {
		Flurry.onStop(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		Flurry.onStart(this);
		super.onStart();
	}

	/**
	 * The order of steps matters. The background bitmap must be decoded before initAnimations,
	 * because AnimationBackgrScroll captures maxScrollShift when it is built. If the bitmap fails
	 * to decode, maxScrollShift stays 0 and the background scroll animations move nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PelnoNexApplication.checkForUpdates(this);
		PelnoNexApplication.checkForCrashes(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth_login_lay);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		PelnoNexApplication.setAppFont((ViewGroup) findViewById(R.id.parent), Storage.instance.getTypefaceHelveticaLight());
		bDown = (ImageView) findViewById(R.id.ivDown);
		bUp = (ImageView) findViewById(R.id.ivUp);
		ivBg = (ImageView) findViewById(R.id.ivBackgr);

		// Asks for a bitmap 40 dp wider and 80 dp taller than the screen, which leaves slack to
		// shift for tilt and scroll.
		float width = DisplayUtils.instance.getDisplayWidthPx() + DisplayUtils.instance.dpToPx(40);
		float height = DisplayUtils.instance.getDisplayHeightPx() + DisplayUtils.instance.dpToPx(80);
		Log.d(TAG, "h&w = " + height + "&" + width);
		Bitmap bgBitmap = BitmapUtils.decodeBitmapFromRes(R.drawable.auth_login_backgr_n, getResources(), (int) width, (int) height);
		if (bgBitmap != null) {
			Matrix centerImageMatrix = new Matrix();
			// Half of the extra width; for example, a 1160 px bitmap on a 1080 px screen gives 40
			// px each way.
			maxAccelShift = ((bgBitmap.getWidth() - DisplayUtils.instance.getDisplayWidthPx()) / 2) * ACCELEROMETR_SHIFT_COEF;
			bgBaseTopLeft = new Point((int) maxAccelShift, (int) maxAccelShift);
			// Height left after reserving the tilt margin at top and bottom; for example, a 2080
			// px bitmap with base offset 40 on a 1920 px screen gives 2080 - 80 - 1920 = 80 px of
			// scroll.
			maxScrollShift = bgBitmap.getHeight() - 2 * bgBaseTopLeft.y - DisplayUtils.instance.getDisplayHeightPx();
			Log.d(TAG, "maxScrollShift = " + maxScrollShift + " maxAccelShift = " + maxAccelShift);
			// Shifts the bitmap left and up by the base offset so that the margin is hidden on
			// every side.
			centerImageMatrix.setTranslate(-bgBaseTopLeft.x, -bgBaseTopLeft.y);

			Log.d(getClass().getName(), bgBitmap.getWidth() + " # " + DisplayUtils.instance.getDisplayWidthPx());
			// Enlarges the image only when the bitmap came back smaller than the screen in either
			// direction.
			if (bgBitmap.getWidth() < DisplayUtils.instance.getDisplayWidthPx() || bgBitmap.getHeight() < DisplayUtils.instance.getDisplayHeightPx()) {
				float scaleW = ((float) DisplayUtils.instance.getDisplayWidthPx()) / ((float) bgBitmap.getWidth());
				float scaleH = ((float) DisplayUtils.instance.getDisplayHeightPx()) / ((float) bgBitmap.getHeight());
				// Takes the larger ratio plus 0.3 so the screen is covered with room to spare; for
				// example, 720x1280 on 1080x1920 gives 1.5 + 0.3 = 1.8, pivoting on the bitmap
				// centre.
				scale = Math.max(scaleW, scaleH) + 0.3f;
				scaleX = bgBitmap.getWidth() / 2;
				scaleY = bgBitmap.getHeight() / 2;
				centerImageMatrix.postScale(scale, scale, scaleX, scaleY);
			}
			ivBg.setImageMatrix(centerImageMatrix);
			ivBg.setImageBitmap(bgBitmap);
		}
		initAnimations();
		initScrollAnimations();

		ibSignEmail = (ImageButton) findViewById(R.id.ibAuthMail);
		// Toggles the e-mail form. A tap while the form is shown hides it; otherwise Flurry
		// records the Mail provider and the form opens. The visibility check ignores taps while
		// the button is not shown.
		ibSignEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ibSignEmail.getVisibility() == View.VISIBLE) {
					if (signEmailLay.getVisibility() == View.VISIBLE) {
						hideSignInFields();
					} else {
						flurryRegistrationProvider = Flurry.RegistrationProvider.Mail;
						Flurry.onAuthButtonTap(flurryRegistrationProvider);
						showSignInFields();
					}
				}
			}
		});

		signEmailLay = (RelativeLayout) findViewById(R.id.rlSignInEmail);
		signLay = (RelativeLayout) findViewById(R.id.rlSignInLay);
		regLay = (RelativeLayout) findViewById(R.id.rlRegisterLay);

		// Both arrow buttons act only while visible; scrollDown and scrollUp add their own guards
		// on top of this.
		bDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "bdown clicked");
				if (bDown.getVisibility() == View.VISIBLE)
					scrollDown();
			}
		});
		bUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bUp.getVisibility() == View.VISIBLE)
					scrollUp();
			}
		});
		final ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector();
		parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setOnTouchListener(activitySwipeDetector);

		// Vertical swipes mirror the arrow buttons but are ignored while the reset-password panel
		// is shown; the detector's keyboard callback hides the soft keyboard.
		final ActivitySwipeDetector.OnSwipeListener swipeListener = new ActivitySwipeDetector.OnSwipeListener() {
			@Override
			public void onTopToBottomSwipe() {
				if (bUp.getVisibility() == View.VISIBLE && resetPasswordLay.getVisibility() != View.VISIBLE)
					scrollUp();
			}

			@Override
			public void onBottomToTopSwipe() {
				if (bDown.getVisibility() == View.VISIBLE && resetPasswordLay.getVisibility() != View.VISIBLE)
					scrollDown();
			}

			@Override
			public void onHideKeyb() {
				hideKeyboard(parent);
			}
		};
		activitySwipeDetector.setOnSwipeListener(swipeListener);

		
		ivFbAuth = (ImageView) findViewById(R.id.ibAuthFb);
		// Checks connectivity before launching anything; WebAuthActivity starts with provider 2
		// under request 17, and its result comes back to onActivityResult.
		ivFbAuth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flurryRegistrationProvider = Flurry.RegistrationProvider.Fb;
				if (Storage.instance.isOnline()) {
					Flurry.onAuthButtonTap(flurryRegistrationProvider);
					Intent intent = new Intent(AuthActivity.this, WebAuthActivity.class);
					intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
					startActivityForResult(intent, 17);
				} else {
					onNoInternet();
				}
			}
		});
		ivTwAuth = (ImageView) findViewById(R.id.ibauthTw);
		ivTwAuth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flurryRegistrationProvider = Flurry.RegistrationProvider.Tw;
				if (Storage.instance.isOnline()) {
					Flurry.onAuthButtonTap(flurryRegistrationProvider);
					// Clears the launch guard first so that each tap can start a new web login.
					twWebauthStarted = false;
					startTwWebAuth();
				} else {
					onNoInternet();
				}
			}
		});
		ivVkAuth = (ImageView) findViewById(R.id.ibAuthVk);
		ivVkAuth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flurryRegistrationProvider = Flurry.RegistrationProvider.VK;
				if (Storage.instance.isOnline()) {
					Flurry.onAuthButtonTap(flurryRegistrationProvider);
					twWebauthStarted = false;
					startVkWebAuth();
				} else {
					onNoInternet();
				}
			}
		});
		// VK login is offered only when Storage reports that locale; hideSignInFields applies the
		// same test.
		ivVkAuth.setVisibility(Storage.instance.isUSSRLocale() ? View.VISIBLE : View.GONE);

		ivForgot = (TextView) findViewById(R.id.ivForgotPassword);
		ivForgot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivForgot.getVisibility() == View.VISIBLE) {
					showResetPassword();
				}
			}
		});
		resetPasswordLay = (RelativeLayout) findViewById(R.id.rlResetLay);
		ivCancel = (TextView) findViewById(R.id.ivCancel);
		ivCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivCancel.getVisibility() == View.VISIBLE) {
					hideResetPassword();
				}
			}
		});

		ivBack = (ImageView) findViewById(R.id.ivPrev);
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthActivity.this.back();
			}
		});

		ivReset = (TextView) findViewById(R.id.ivResend);
		ivReset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validates the typed address before sending. The reset and cancel buttons stay
				// hidden and the clock spins until registrationListener receives this reply or a
				// no-internet result.
				if (isEmailValid(etResetPassw.getEditableText())) {
					ivReset.setVisibility(View.GONE);
					ivCancel.setVisibility(View.GONE);
					showClock(ClockLocations.ResetPwd);
					resetPassword(etResetPassw.getEditableText().toString());
				} else {
					showError(Storage.instance.getString(R.string.doesnt_look_like_a_valid_email_Auth));
				}
			}
		});
		tvError = (TextView) findViewById(R.id.tvError);

		etPassword = (EditText) findViewById(R.id.etPassword);
		ivClearPassword = (ImageView) findViewById(R.id.ivClearPassword);
		ivClearPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etPassword.getEditableText().clear();
			}
		});
		// The keyboard Go or Next action on the password field acts like the Next arrow, in both
		// the sign-in and registration states.
		etPassword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
					next();
					return true;
				}
				return false;
			}
		});

		// Entering the password field flags the e-mail as invalid when it does not match the
		// pattern; this is the only place the indicator is shown.
		etPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (isEmailValid(etEmail.getEditableText())) {
						ivMailErrorIndicator.setVisibility(View.GONE);
					} else {
						ivMailErrorIndicator.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any typed password hides the forgot-password link. The link comes back on an
				// empty field only while the sign-in panel is visible, so it stays hidden on the
				// registration panel.
				if (etPassword.getEditableText().length() > 0) {
					ivForgot.setVisibility(View.GONE);
					ivClearPassword.setVisibility(View.VISIBLE);
				} else {
					if (signLay.getVisibility() == View.VISIBLE)
						ivForgot.setVisibility(View.VISIBLE);
					ivClearPassword.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Next is offered only when the e-mail is well formed and the password is
				// non-empty.
				boolean valid = checkLoginPassVal(etEmail.getEditableText().toString(), etPassword.getEditableText().toString());
				if (valid) {
					ivNext.setVisibility(View.VISIBLE);
				} else {
					ivNext.setVisibility(View.GONE);
				}
			}
		});
		etEmail = (EditText) findViewById(R.id.etEmail);
		// Focusing the e-mail field clears the error indicator while the user edits.
		etEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ivMailErrorIndicator.setVisibility(View.GONE);
				}
			}
		});
		ivClearEmail = (ImageView) findViewById(R.id.ivClearEmail);
		ivClearEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etEmail.getEditableText().clear();
			}
		});
		etEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the e-mail hides Next at once, and afterTextChanged then decides again
				// from both fields.
				if (etEmail.length() > 0) {
					ivClearEmail.setVisibility(View.VISIBLE);
				} else if (etEmail.length() == 0) {
					ivClearEmail.setVisibility(View.GONE);
					ivNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean valid = checkLoginPassVal(etEmail.getEditableText().toString(), etPassword.getEditableText().toString());
				if (valid) {
					ivNext.setVisibility(View.VISIBLE);
				} else {
					ivNext.setVisibility(View.GONE);
				}
				// This only clears the indicator; an invalid address is flagged later, when focus
				// moves to the password field.
				if (isEmailValid(etEmail.getEditableText())) {
					ivMailErrorIndicator.setVisibility(View.GONE);
				}
			}
		});
		ivMailErrorIndicator = (ImageView) findViewById(R.id.ivEmailErr);
		ivNext = (ImageView) findViewById(R.id.ivNext);
		ivNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		clockLay = (FrameLayout) findViewById(R.id.flClock);
		ivClockBigArr = (ImageView) findViewById(R.id.ivClockBigArrow);
		ivClockSmallArr = (ImageView) findViewById(R.id.ivClockSmallArrow);

		// Runs on every layout, but the top == -1 test makes the work happen once. It records the
		// top of the visible frame and sizes both panels to the screen height minus it; for
		// example, 1920 - 63 = 1857 px.
		signLay.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (top == -1) {
					Rect rectgle = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
					top = rectgle.top;
					RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.instance.getDisplayHeightPx() - top);
					signLay.setLayoutParams(lParams);
					regLay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.instance
							.getDisplayHeightPx() - top));
				}
			}
		});

		firsLastNameLay = (RelativeLayout) findViewById(R.id.rlFirstLastNameLay);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		// The name watchers show the clear button and Next only when both names are non-empty, so
		// clearing either name hides Next.
		etFirstName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0 && etLastName.getEditableText().length() > 0) {
					ivClearFirstName.setVisibility(View.VISIBLE);
					ivNext.setVisibility(View.VISIBLE);
				} else {
					ivClearFirstName.setVisibility(View.GONE);
					ivNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		etLastName = (EditText) findViewById(R.id.etLastName);
		etLastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (etLastName.getEditableText().length() > 0 && etFirstName.getEditableText().length() > 0) {
					ivClearLastName.setVisibility(View.VISIBLE);
					ivNext.setVisibility(View.VISIBLE);
				} else {
					ivClearLastName.setVisibility(View.GONE);
					ivNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Only the Go action submits from the last-name field.
		etLastName.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					next();
					return true;
				}
				return false;
			}
		});
		ivClearFirstName = (ImageView) findViewById(R.id.ivClearFirstName);
		ivClearFirstName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etFirstName.getEditableText().clear();
			}
		});
		ivClearLastName = (ImageView) findViewById(R.id.ivClearLastName);
		ivClearLastName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etLastName.getEditableText().clear();
			}
		});

		// The link buttons on the connector panel start WebAuthActivity in connect mode; the Done
		// button records the event and moves on to the feed.
		connectorLay = (RelativeLayout) findViewById(R.id.rlConnectLay);
		ibConFb = (ImageButton) findViewById(R.id.ibConnectorFb);
		ibConFb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkWithFb();
			}
		});
		ibConTw = (ImageButton) findViewById(R.id.ibConnectorTw);
		ibConTw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkWithTw();
			}
		});

		ivConnDone = (ImageView) findViewById(R.id.ivConnectorDone);
		ivConnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Flurry.onRegisterLinkDone();
				showTimeline();
			}
		});

		// The terms and privacy links open WebPageActivity with page values 2 and 1.
		ivTerms = (TextView) findViewById(R.id.ivTerms);
		ivTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebPage(2);
			}
		});

		ivPrivacy = (TextView) findViewById(R.id.ivPrivacy);
		ivPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebPage(1);
			}
		});

		etResetPassw = (EditText) findViewById(R.id.etEmailResend);
		
		Log.d(getClass().getName(), "orientation # " + DisplayUtils.instance.getRotation());
		
		Flurry.onViewAuthScreen();
	}

	/**
	 * Reloads the background only when the image view has no drawable. The horizontal offset is
	 * recomputed from the bitmap width, the other offset is kept from its field, and the saved
	 * scale is applied again.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ivBg = (ImageView) findViewById(R.id.ivBackgr);
		if( ivBg!=null && ivBg.getDrawable()==null ){
			float width = DisplayUtils.instance.getDisplayWidthPx() + DisplayUtils.instance.dpToPx(40);
			float height = DisplayUtils.instance.getDisplayHeightPx() + DisplayUtils.instance.dpToPx(80);
			Bitmap bgBitmap = BitmapUtils.decodeBitmapFromRes(R.drawable.auth_login_backgr_n, getResources(), (int) width, (int) height);
			ivBg.setImageBitmap(bgBitmap);
			if (bgBitmap != null) {
				Matrix centerImageMatrix = new Matrix();
				bgTopOffset = (bgBitmap.getWidth() - DisplayUtils.instance.getDisplayWidthPx()) / 2;
				centerImageMatrix.setTranslate(-bgTopOffset, -bgLeftOffset);
				if (scale != 1) {
					centerImageMatrix.postScale(scale, scale, scaleX, scaleY);
				}
				ivBg.setImageMatrix(centerImageMatrix);
			}
		}
	}

	/**
	 * Both helpers go through showError, so their messages are dropped while another error is on
	 * screen.
	 */
	private void onNoInternet() {
		showError(Storage.instance.getString(R.string.no_internet_connection_Auth));
	}

	private void onGoesWrong() {
		showError(Storage.instance.getString(R.string.something_went_wrong_Auth));

	}

	/**
	 * Clears the reading flags so that orientation is not computed from a reading taken before the
	 * pause; the listeners deliver at game rate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		lastAccelerometerSet = false;
		lastMagnetometerSet = false;
		sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(sensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Unregisters the listener from every sensor, which stops tilt updates while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Combines the last accelerometer and magnetometer readings into orientation angles and
	 * smooths them with lowPass. It then moves the background by the change since the previous
	 * position, so offsets added by the scroll animation are kept.
	 */
	SensorEventListener sensorEventListener = new SensorEventListener() {
		private float[] lastAccelerometer = new float[3];
		private float[] lastMagnetometer = new float[3];
		private float[] mR = new float[9];
		private float[] orientation = new float[3];

		private float oldX = 0f, oldY = 0f;
		private float dx, dy, newX, newY;
		private Matrix matrix = new Matrix();
		// The display rotation is read only once, when the listener is created.
		private int orient = DisplayUtils.instance.getRotation();

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor == accelerometer) {
				// Keeps a copy of the latest reading from each sensor; a new orientation needs one
				// reading of each kind.
				System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
				lastAccelerometerSet = true;
			}
			if (event.sensor == magnetometer) {
				System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
				lastMagnetometerSet = true;
			}
			if (lastAccelerometerSet && lastMagnetometerSet) {
				SensorManager.getRotationMatrix(mR, null, lastAccelerometer, lastMagnetometer);
				SensorManager.getOrientation(mR, orientation);

				// The first reading seeds the smoothed values, so the background does not jump
				// from zero.
				if (prevVal == null)
					prevVal = orientation.clone();

				if (lowPass(orientation, prevVal)) {
					// Roll drives the horizontal shift and pitch the vertical one, scaled so that
					// plus or minus 90 degrees reaches plus or minus maxAccelShift; for example,
					// roll 0.785 rad with maxAccelShift 40 gives newX 20.
					newX = (prevVal[2] / DEGREE_90) * maxAccelShift * ACCELEROMETR_SHIFT_REACT_COEF;
					newY = (prevVal[1] / DEGREE_90) * maxAccelShift * ACCELEROMETR_SHIFT_COEF;

					if (newX != oldX || newY != oldY) {
						// Only the difference from the last target is added to the shared offsets;
						// for example, oldX 20 and newX 15 add 5 to bgLeftOffset.
						dx = oldX - newX;
						dy = oldY - newY;

						oldX = newX;
						oldY = newY;
						bgLeftOffset += dx;
						bgTopOffset += dy;
						// At 270 degrees of rotation the axes swap and the signs flip before the
						// translate is built; other rotations use the default mapping.
						if (orient == Surface.ROTATION_270) {
							matrix.setTranslate(-bgBaseTopLeft.x + bgTopOffset, -bgBaseTopLeft.y + bgLeftOffset);
						} else {
							matrix.setTranslate(-bgBaseTopLeft.x - bgLeftOffset, -bgBaseTopLeft.y - bgTopOffset);
						}
						// The scale must be applied again after setTranslate, because setTranslate
						// resets the matrix.
						if (scale != 1) {
							matrix.postScale(scale, scale, scaleX, scaleY);
						}
						ivBg.setImageMatrix(matrix);
					}
				}

			}
		}
	};

	// Smooths the orientation angles into output, ignoring changes smaller than MIN.
	protected boolean lowPass(float[] input, float[] output) {
		// The returned flag reports whether any angle moved, so the caller can skip redrawing.
		boolean changed = false;
		for (int i = 0; i < 3; i++) {
			// Changes under MIN are dropped, so the output can settle short of a steady input. For
			// example, moving from 0 toward 0.2 rad it steps 0.03, 0.0555, 0.0772 and so on, then
			// stops near 0.136 once the gap falls below 0.0698.
			if (Math.abs(input[i] - output[i]) < MIN)
				continue;
			// Clamps the input array in place to plus or minus 90 degrees, so the caller's
			// orientation array is modified.
			if (input[i] > DEGREE_90)
				input[i] = DEGREE_90;
			else if (input[i] < -DEGREE_90)
				input[i] = -DEGREE_90;

			// Moves the output 15 percent of the way toward the input.
			float val = output[i] + ALPHA * (input[i] - output[i]);
			if (val != output[i]) {
				output[i] = val;
				changed = true;
			}
		}
		return changed;
	}

	protected void showResetClock() {
	}

	/**
	 * Sends the reset request to the service; the reply comes back to registrationListener through
	 * the shared receiver.
	 */
	protected void resetPassword(String email) {
		startService(Intents.getPasswordResetIntent(this, getReceiver(), email));
	}

	/**
	 * The same check drives Next visibility and the no-internet restore in registrationListener.
	 */
	protected boolean checkLoginPassVal(String email, String password) {
		return isEmailValid(email) && (password.length() > 0);
	}

	private void showWebPage(int dest) {
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtra("page", dest);
		startActivity(intent);
	}

	/**
	 * Connect-mode logins pass provider 1 for Twitter and 2 for Facebook, matching the mapping in
	 * onActivityResult; the pressed button is stored in currentlyLinkingImageButton.
	 */
	private void linkWithTw() {
		currentlyLinkingImageButton = ibConTw;
		Intent intent = new Intent(this, WebAuthActivity.class);
		intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
		intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
		startActivityForResult(intent, 17);
	}

	protected void linkWithFb() {
		currentlyLinkingImageButton = ibConFb;
		Intent intent = new Intent(this, WebAuthActivity.class);
		intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
		intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);

		startActivityForResult(intent, 17);
	}

	protected void linkWithVk() {
	}

	/**
	 * Advances the flow for the current step. Sign-in sends the credentials, the e-mail step
	 * checks the password length and shows the name fields, and the name step sends the
	 * registration; other states do nothing.
	 */
	protected void next() {
		switch (currentState) {
		case SignIn:
			Flurry.onSignInNextTap();
			ivNext.setVisibility(View.GONE);
			showClock(ClockLocations.SignIn);
			signIn(etEmail.getEditableText().toString(), etPassword.getEditableText().toString());
			break;
		case SignUpEmailPassw:
			if (Storage.instance.isOnline()) {
				Flurry.onShowEnterNameSurname();
				// The password must be 6 to 16 characters; with 5 or 17 characters an error is
				// shown and the step does not change.
				if (etPassword.getEditableText().length() < 6) {
					showError(Storage.instance.getString(R.string.please_use_at_least_6_characters_password_Auth));
					return;
				}
				if (etPassword.getEditableText().length() > 16) {
					showError(Storage.instance.getString(R.string.you_cant_use_more_than_16_characters_password_Auth));
					return;
				}
				// Focus moves to the first name only if its field is shown.
				if (etFirstName.getVisibility() == View.VISIBLE)
					etFirstName.requestFocus();
				bDown.setVisibility(View.GONE);
				ivBack.setVisibility(View.VISIBLE);
				signEmailLay.setVisibility(View.GONE);

				if (etFirstName.getEditableText().length() > 0 && etLastName.getEditableText().length() > 0)
					ivNext.setVisibility(View.VISIBLE);
				else
					ivNext.setVisibility(View.GONE);
				bUp.setVisibility(View.GONE);
				signLay.setVisibility(View.GONE);
				firsLastNameLay.setVisibility(View.VISIBLE);

				currentState = CurrentState.SignUpFLName;
			} else {
				onNoInternet();
			}
			break;
		// Hides back and next while the request runs; registrationListener brings them back on
		// failure.
		case SignUpFLName:
			showClock(ClockLocations.SignUp);
			ivBack.setVisibility(View.GONE);
			ivNext.setVisibility(View.GONE);
			signUp(etEmail.getEditableText().toString(), etPassword.getEditableText().toString(), etFirstName.getEditableText().toString(), etLastName
					.getEditableText().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the topmost layer first: the confirmation panel, then the registration panel, then
	 * the open e-mail form. Otherwise the task moves to the background instead of finishing.
	 */
	@Override
	public void onBackPressed() {
		if (rlConfirmLayout != null && rlConfirmLayout.getVisibility() == View.VISIBLE)
			hideSendedConf();
		else if (regLay.getVisibility() == View.VISIBLE) {
			scrollUp();
		} else if (signLay.getVisibility() == View.VISIBLE && signEmailLay.getVisibility() == View.VISIBLE) {
			hideSignInFields();
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Reached after a completed registration; the connector panel replaces the name form, and Done
	 * leads to showTimeline.
	 */
	private void showConnector() {
		hideKeyboard(etLastName);
		hideClock();
		ivNext.setVisibility(View.GONE);
		ivBack.setVisibility(View.GONE);
		regLay.setVisibility(View.GONE);
		firsLastNameLay.setVisibility(View.GONE);
		connectorLay.setVisibility(View.VISIBLE);
		currentState = CurrentState.Connector;
	}

	/**
	 * Analytics failures, including any exception while reading user info, are logged and do not
	 * stop the move to the feed.
	 */
	private void showTimeline() {
		try {
			if (Storage.instance.getUserInfo().user.newUser) {
				MAT.a.onRegister();
				Flurry.onRegistred(flurryRegistrationProvider);
				final String androidId = WHPServer.getAndroidId(getApplicationContext());
				final String mac = WHPServer.getMAC(getApplicationContext());
				final String imei = WHPServer.getIMEI(getApplicationContext());
				// WHPServer.onRegister runs on a plain background thread with the ids gathered on
				// the main thread; any Throwable it raises is only logged.
				new Thread() {
					public void run() {
						try {
							WHPServer.onRegister(androidId, mac, imei);
						} catch (Throwable e) {
							Log.e("WHP", "WHPServer.onRegister error: " + e.toString());
						}
					}
				}.start();
			} else {
				MAT.a.onLogin();
				Flurry.onLogin();
			}
		} catch (Exception e) {
			Log.e("WHP", "showTimeline error: " + e.toString());
		}
		GCMIntentService.onLogin(getApplicationContext());
		Intent intent = Intents.showFeedIntent(this);
		// CLEAR_TOP with NEW_TASK starts the feed fresh, and finish removes this screen so that
		// back does not return to the login.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
		finish();
	}

	/**
	 * Recycles the background bitmap and detaches the drawable callback, so the image memory is
	 * released along with the activity.
	 */
	@Override
	protected void onDestroy() {
		if (ivBg!=null){
			Drawable drawable = ivBg.getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (ivBg!=null)
					ivBg.getDrawable().setCallback(null);
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Registration request; like signIn and resetPassword, it uses the shared receiver from
	 * getReceiver.
	 */
	private void signUp(String email, String password, String firstName, String lastName) {

		startService(Intents.getSignUpIntent(this, getReceiver(), email, password, firstName, lastName));
	}

	/**
	 * Only the name step can go back, and only while the back button is visible; going back
	 * restores the e-mail form and decides Next again from the fields.
	 */
	protected void back() {
		if (ivBack.getVisibility() == View.VISIBLE) {
			switch (currentState) {
			case SignUpFLName:
				bDown.setVisibility(View.GONE);
				bUp.setVisibility(View.VISIBLE);
				ivBack.setVisibility(View.GONE);
				signEmailLay.setVisibility(View.VISIBLE);
				if (isEmailValid(etEmail.getEditableText().toString()) && etPassword.getEditableText().length() > 0)
					ivNext.setVisibility(View.VISIBLE);
				else
					ivNext.setVisibility(View.GONE);
				firsLastNameLay.setVisibility(View.GONE);
				currentState = CurrentState.SignUpEmailPassw;
				break;
			}
		}
	}

	/**
	 * Request 17 returns from WebAuthActivity logins and links. Request 30 updates the posting
	 * preferences and the Facebook connect button. FB_APP_AUTH_RETURN_CODE returns from the
	 * Facebook app login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 17) {
			if (resultCode == RESULT_OK) {
				Log.d(getClass().getName(), "in auth ok");
				// In connect mode, the provider number (1 Twitter, 2 Facebook, 3 VK) picks the
				// Flurry link event.
				boolean conect = data.getBooleanExtra("com.pelnonex.service.EXTRA_CONNECT", false);
				int prov = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
				if (conect) {
					if (prov == 2) {
						Flurry.LinkProv pr = Flurry.LinkProv.Facebook;
						Flurry.onSocialLinked(Flurry.LinkScreen.link_registr, pr);
					} else if (prov == 1) {
						Flurry.LinkProv pr = Flurry.LinkProv.Twitter;
						Flurry.onSocialLinked(Flurry.LinkScreen.link_registr, pr);
					} else if (prov == 3) {
						Flurry.LinkProv pr = Flurry.LinkProv.VK;
						Flurry.onSocialLinked(Flurry.LinkScreen.link_registr, pr);
					}
				}
				showTimeline();
				Storage.instance.addFollowUsProvider(prov);
			} else if (resultCode == RESULT_CANCELED) {
				// Error code 5 is reported as no connection, the same code registrationListener
				// treats that way; any other code shows the generic error.
				if (data != null && ((data.getIntExtra("com.pelnonex.service.EXTRA_ERROR_CODE", -1) != -1) && data.getIntExtra("com.pelnonex.service.EXTRA_ERROR_CODE", -1) == 5)) {
					onNoInternet();
				} else {
					onGoesWrong();
				}
			}
		} else if (requestCode == 30) {
			// On success, posting is turned on for each network only if that network is linked,
			// and the Facebook connect button is disabled; on failure the button is enabled again.
			if (resultCode == RESULT_OK) {
				Storage.instance.setPostToFb(Storage.instance.isLinkedFb());
				Storage.instance.setPostToTw(Storage.instance.isLinkedTw());
				ibConFb.setEnabled(false);
			} else if (resultCode == RESULT_CANCELED) {
				String code;
				if ((code = data.getStringExtra("com.pelnonex.service.EXTRA_ERROR_CODE")) != null) {
					if (code.equalsIgnoreCase("API_AlreadyInUse"))
						showError(Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Auth));
					else
						showError(Storage.instance.getString(R.string.something_goes_wrong__Auth) + code);
				}
				ibConFb.setEnabled(true);
			}
		} else if (requestCode == FB_APP_AUTH_RETURN_CODE) {
			// The returned token goes to WebAuthActivity for provider 2 under request 17, so this
			// path ends in the same place as a web login.
			if (resultCode == RESULT_OK) {
				String error = data.getStringExtra(Storage.instance.getString(R.string.error_Auth));
				if (error != null) {
					Log.e(getClass().getName(), "Error ! " + error);
				}
				Intent intent = new Intent(this, WebAuthActivity.class);
				intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
				intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", data.getStringExtra(TOKEN));
				startActivityForResult(intent, 17);
			} else if (resultCode == RESULT_CANCELED) {
				String error = null;
				if (data != null && ((error = data.getStringExtra(Storage.instance.getString(R.string.error_Auth))) != null)) {
					showError(error);
				} else {
					onGoesWrong();
				}
			}
		}

	}

	/**
	 * Sign-in request; the branch for REQUEST_TYPE 28 in registrationListener carries the sign-in
	 * messages.
	 */
	protected void signIn(String login, String passw) {
		startService(Intents.getSignInIntent(this, getReceiver(), login, passw));
	}

	/**
	 * Created once, lazily, and reused for every service request. The Handler binds to the calling
	 * thread's looper, so the first call must come from the main thread for replies to land there.
	 */
	public DetachableResultsReceiver getReceiver() {
		if (serviceReceiver == null) {
			serviceReceiver = new DetachableResultsReceiver(new Handler());
			serviceReceiver.setListener(registrationListener);
		}
		return serviceReceiver;
	}

	/**
	 * Dispatches service replies. Result 5 is handled first for every request; after that,
	 * REQUEST_TYPE picks the branch, with result 3 taking the success path and result 2 the error
	 * path.
	 */
	private final OnReceiveResultListener registrationListener = new OnReceiveResultListener() {
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Restores whichever controls the pending request hid: reset and cancel on the reset
			// panel, back and next on the name step, or next on sign-in when the fields are still
			// valid.
			if (resultCode == 5) {
				onNoInternet();
				hideClock();
				if (resetPasswordLay.getVisibility() == View.VISIBLE) {
					ivReset.setVisibility(View.VISIBLE);
					ivCancel.setVisibility(View.VISIBLE);
				} else if (currentState == CurrentState.SignUpFLName) {
					ivBack.setVisibility(View.VISIBLE);
					ivNext.setVisibility(View.VISIBLE);
				} else if (currentState == CurrentState.SignIn
						&& checkLoginPassVal(etEmail.getEditableText().toString(), etPassword.getEditableText().toString())) {
					ivNext.setVisibility(View.VISIBLE);
				}
				return;
			}
			int locResType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
			// Type 27 carries the registration replies.
			if (locResType == 27) {
				if (resultCode == 3) {
					String state = resultData.getString("com.pelnonex.service.EXTRA_STATE");
					// A pending-confirmation state shows the confirmation panel and returns to
					// sign-in. Back is made visible first because back() acts only while it is
					// shown; back() then shows the e-mail form that scrollUp requires. Any other
					// state goes on to the connector.
					if (state != null && state.equalsIgnoreCase("PENDING_CONFIRMATION")) {
						showSendedConf();
						hideClock();
						ivBack.setVisibility(View.VISIBLE);
						ivNext.setVisibility(View.VISIBLE);
						back();
						scrollUp();
					} else {
						showConnector();
					}
				} else if (resultCode == 2) {
					// Error texts map to messages, and a null text shows nothing. In every code-2
					// case the clock is hidden and back and next return so the user can retry.
					String errCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_TEXT");
					if (errCode != null) {
						if (errCode.equalsIgnoreCase("API_AlreadyInUse"))
							showError(Storage.instance.getString(R.string.this_email_already_registered_Auth));
						else if (errCode.equalsIgnoreCase("API_PendingConfirmation")) {
							showSendedConf();
							back();
							scrollUp();
						} else
							showError(Storage.instance.getString(R.string.something_goes_wrong__Auth));
					}
					hideClock();
					ivBack.setVisibility(View.VISIBLE);
					ivNext.setVisibility(View.VISIBLE);
				}
			} else if (locResType == 28) {
				// Type 28 is sign-in, where success goes straight to the feed. Errors are read
				// from the EXTRA_ERROR_CODE key, not the EXTRA_ERROR_TEXT key that the
				// registration branch uses.
				if (resultCode == 3) {
					hideClock();
					showTimeline();
				} else if (resultCode == 2) {
					String errCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
					if (errCode != null && errCode.equalsIgnoreCase("API_PendingConfirmation")) {
						showSendedConf();
						hideKeyboard(etEmail);
					} else if (errCode != null && errCode.equalsIgnoreCase("API_AuthFailed"))
						showError(Storage.instance.getString(R.string.wrong_email_and_password_combination_Auth));
					else
						showError(Storage.instance.getString(R.string.something_goes_wrong__Auth));
					hideClock();
				}
			} else if (locResType == 29) {
				// Type 29 is the password reset; both outcomes restore the reset and cancel
				// buttons, and success also closes the panel.
				if (resultCode == 3) {
					hideClock();
					ivReset.setVisibility(View.VISIBLE);
					ivCancel.setVisibility(View.VISIBLE);
					hideResetPassword();
					showError(Storage.instance.getString(R.string.password_was_sent_to_your_email_Auth));
				} else if (resultCode == 2) {
					hideClock();
					ivReset.setVisibility(View.VISIBLE);
					ivCancel.setVisibility(View.VISIBLE);
					showError(Storage.instance.getString(R.string.no_user_with_this_email_Auth));
				}
			} else if (locResType == 55) {

				// Type 55 follows the resend-confirmation request; either outcome hides the clock
				// and the confirmation panel.
				if (resultCode == 3) {
					hideClock();
					hideSendedConf();
				} else if (resultCode == 2) {
					hideClock();
					hideSendedConf();
				}
			}
		}
	};

	/**
	 * Matches the whole text against the platform e-mail pattern; an empty string does not match.
	 */
	boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Places the spinning clock near the control that started the request. SignIn and SignUp share
	 * a position, while ResetPwd sits higher and further left; the margins are given in dp and
	 * converted to pixels.
	 */
	private void showClock(ClockLocations location) {
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		switch (location) {
		case SignIn:
			lParams.topMargin = (int) DisplayUtils.instance.dpToPx(235);
			lParams.rightMargin = (int) DisplayUtils.instance.dpToPx(11);
			break;
		case SignUp:
			lParams.topMargin = (int) DisplayUtils.instance.dpToPx(235);
			lParams.rightMargin = (int) DisplayUtils.instance.dpToPx(11);
			break;
		case ResetPwd:
			lParams.topMargin = (int) DisplayUtils.instance.dpToPx(160);
			lParams.rightMargin = (int) DisplayUtils.instance.dpToPx(145);
			break;
		}

		clockLay.setLayoutParams(lParams);
		clockLay.setVisibility(View.VISIBLE);
		ivClockBigArr.startAnimation(AnimationUtils.loadAnimation(this, R.anim.clock_big_arrow));
		ivClockSmallArr.startAnimation(AnimationUtils.loadAnimation(this, R.anim.clock_small_arrow));

	}

	/**
	 * Looks up the panel lazily and attaches the resend handler only on first use.
	 */
	private void showSendedConf() {
		Flurry.onShowConfirmEmail();
		if (rlConfirmLayout == null) {
			rlConfirmLayout = (RelativeLayout) findViewById(R.id.rlConfirmationLay);
			rlConfirmLayout.findViewById(R.id.ivResend).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads serviceReceiver directly. It exists at this point because this method
					// runs only from registrationListener, which getReceiver attaches.
					startService(Intents.getResendConfirmationIntent(AuthActivity.this, serviceReceiver, etEmail.getText().toString()));
					showError(Storage.instance.getString(R.string.this_email_pending_confirmation_Auth));
				}
			});
		}
		rlConfirmLayout.setVisibility(View.VISIBLE);
		hideKeyboard(etLastName);
	}

	/**
	 * Records a Flurry tap every time it hides the panel, including hides after a resend reply.
	 */
	private void hideSendedConf() {
		if (rlConfirmLayout == null)
			rlConfirmLayout = (RelativeLayout) findViewById(R.id.rlConfirmationLay);

		rlConfirmLayout.setVisibility(View.GONE);
		Flurry.onConfirmRegOkTap();
	}

	private void hideClock() {
		clockLay.setVisibility(View.GONE);
	}

	/**
	 * errorVisible is set only when the fade-in starts, so a second call before that frame still
	 * replaces the text.
	 */
	private void showError(String text) {
		if( !errorVisible ){
			tvError.setText(text);
			tvError.setVisibility(View.VISIBLE);
	
			tvError.startAnimation(errorFadeIn);
		}
	}

	/**
	 * The panel stays visible until resetFadeOut ends and hides it, while the sign-in views return
	 * immediately.
	 */
	private void hideResetPassword() {
		resetPasswordLay.startAnimation(resetFadeOut);
		signLay.setVisibility(View.VISIBLE);
		signEmailLay.setVisibility(View.VISIBLE);
		bDown.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the sign-in views for the reset panel at once, then fades the panel in.
	 */
	private void showResetPassword() {
		signLay.setVisibility(View.GONE);
		signEmailLay.setVisibility(View.GONE);
		bDown.setVisibility(View.GONE);
		resetPasswordLay.setVisibility(View.VISIBLE);
		resetPasswordLay.startAnimation(resetFadeIn);

	}

	/**
	 * Builds the background scroll animations and the fades. The background scroll listener clears
	 * scrolling when the scroll ends, which unlocks the next panel swap.
	 */
	private void initAnimations() {
		AnimationListener bgMoveAnimationListener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivBg.setAnimation(null);
				scrolling = false;
			}
		};
		// scrollDown uses bgMoveUp, which adds maxScrollShift to bgTopOffset and so moves the
		// image up; bgMoveDn reverses it.
		bgMoveUp = new AnimationBackgrScroll(ivBg, maxScrollShift);
		bgMoveUp.setDuration(SCROLL_ANIMATION_DURATION);
		bgMoveUp.setFillAfter(true);
		bgMoveUp.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		bgMoveUp.setAnimationListener(bgMoveAnimationListener);

		bgMoveDn = new AnimationBackgrScroll(ivBg, -maxScrollShift);
		bgMoveDn.setDuration(SCROLL_ANIMATION_DURATION);
		bgMoveDn.setFillAfter(true);
		bgMoveDn.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		bgMoveDn.setAnimationListener(bgMoveAnimationListener);

		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(400);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Each fade-in of the e-mail form hides the forgot link on the registration panel
				// and shows it on sign-in.
				if (regLay.getVisibility() == View.VISIBLE)
					ivForgot.setVisibility(View.GONE);
				else
					ivForgot.setVisibility(View.VISIBLE);
				signEmailLay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Requesting focus opens the field; if the field already has focus, the keyboard
				// is asked for directly.
				if (!etEmail.isFocused()) {
					etEmail.requestFocus();
				} else {
					showKeyboard(etEmail);
				}
			}
		});
		errorFadeIn = new AlphaAnimation(0.0f, 1.0f);
		errorFadeIn.setDuration(400);
		errorFadeIn.setInterpolator(new DecelerateInterpolator());
		errorFadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				errorVisible = true;
				tvError.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The message stays for 3 seconds after the 400 ms fade-in, then fades out over
				// 400 ms, about 3.8 s in all.
				tvError.postDelayed(new Runnable() {
					@Override
					public void run() {
						tvError.startAnimation(errorFadeOut);
					}
				}, 3000);
			}
		});
		
		// The end of the fade-out hides the view and clears errorVisible, which lets the next
		// showError through.
		errorFadeOut = new AlphaAnimation(1f, 0f);
		errorFadeOut.setDuration(400);
		errorFadeOut.setInterpolator(new DecelerateInterpolator());
		errorFadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvError.setVisibility(View.GONE);
				errorVisible = false;
			}
		});
		// resetFadeIn has no listener, because showResetPassword makes the panel visible before
		// starting it.
		resetFadeIn = new AlphaAnimation(0.0f, 1.0f);
		resetFadeIn.setDuration(400);
		resetFadeIn.setInterpolator(new DecelerateInterpolator());
		resetFadeOut = new AlphaAnimation(1f, 0.0f);
		resetFadeOut.setDuration(400);
		resetFadeOut.setInterpolator(new DecelerateInterpolator());
		resetFadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				resetPasswordLay.setVisibility(View.GONE);
			}
		});
		// fadeOut hides the e-mail form only when it ends, so the form stays visible during the
		// fade.
		fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(400);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				signEmailLay.setVisibility(View.GONE);
			}
		});
	}

	private void initScrollAnimations() {
		// Runs from onCreate before the layout listener has set top, so with top at -1 the shift
		// is the screen height plus one pixel; for example, 1921 px on a 1920 px screen.
		animationShift = DisplayUtils.instance.getDisplayHeightPx() - top;
		toUp = new TranslateAnimation(0f, 0f, 0f, -animationShift);
		toUp.setDuration(SCROLL_ANIMATION_DURATION);
		toUp.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		toUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				signLay.setVisibility(View.GONE);
				bDown.setVisibility(View.GONE);
			}
		});
		// Shows sign-in when it starts, and hides registration and the up arrow when it ends.
		fromUp = new TranslateAnimation(0f, 0f, -animationShift, 0f);
		fromUp.setDuration(SCROLL_ANIMATION_DURATION);
		fromUp.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		fromUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				bDown.setVisibility(View.VISIBLE);
				signLay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				regLay.setVisibility(View.GONE);
				bUp.setVisibility(View.GONE);
			}
		});
		toDown = new TranslateAnimation(0f, 0f, 0f, animationShift);
		toDown.setDuration(SCROLL_ANIMATION_DURATION);
		toDown.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		toDown.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		fromDown = new TranslateAnimation(0f, 0f, animationShift, 0f);
		fromDown.setDuration(SCROLL_ANIMATION_DURATION);
		fromDown.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
		fromDown.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				regLay.setVisibility(View.VISIBLE);
				bUp.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once registration has slid in, the e-mail form fades in; the same fields serve
				// as the registration e-mail and password.
				signEmailLay.startAnimation(fadeIn);
			}
		});
	}

	/**
	 * Scrolls the background vertically by shift pixels over the animation. It writes into the
	 * activity's offsets rather than the view transform, so tilt keeps working during and after
	 * the scroll.
	 */
	class AnimationBackgrScroll extends Animation {
		private Matrix matrix;
		private ImageView view;
		private float shift;
		float dY;
		float newY;
		float oldY = 0f;

		/**
		 * A null view is rejected at construction.
		 */
		public AnimationBackgrScroll(ImageView pView, float pShift) {
			if (pView == null)
				throw new IllegalArgumentException();
			view = pView;
			shift = pShift;
			matrix = new Matrix();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (interpolatedTime > 0) {
				// Converts progress into the cumulative shift and adds only the step since the
				// last frame. For example, shift 80 at time 0.5 gives 40, and if the last frame
				// was at 30 it adds 10 to bgTopOffset.
				newY = shift * interpolatedTime;
				dY = newY - oldY;
				if (dY != 0) {
					bgTopOffset += dY;
					oldY = newY;
					matrix.setTranslate(-bgBaseTopLeft.x - bgLeftOffset, -bgBaseTopLeft.y - bgTopOffset);
					if (scale != 1) {
						matrix.postScale(scale, scale, scaleX, scaleY);
					}
					view.setImageMatrix(matrix);
				}
			}
			// Resets the progress at the end so the same instance can run again from zero.
			if (interpolatedTime == 1) {
				oldY = 0f;
			}

		}

	}

	/**
	 * Acts only from the sign-in panel and not during a scroll. The background, the panels and the
	 * e-mail form animate together, and the state becomes the registration e-mail step.
	 */
	private void scrollDown() {
		if (signLay.getVisibility() == View.VISIBLE && !scrolling) {
			scrolling = true;
			ivBg.startAnimation(bgMoveUp);
			signLay.startAnimation(toUp);
			if (signEmailLay.getVisibility() == View.VISIBLE)
				signEmailLay.startAnimation(fadeOut);
			regLay.startAnimation(fromDown);
			currentState = CurrentState.SignUpEmailPassw;
			hideKeyboard(etEmail);
		}
	}

	/**
	 * Requires the registration panel with its e-mail form visible; hideSignInFields then restarts
	 * the fade-out and brings the provider buttons back.
	 */
	private void scrollUp() {
		if (regLay.getVisibility() == View.VISIBLE && signEmailLay.getVisibility() == View.VISIBLE && !scrolling) {
			scrolling = true;
			ivBg.startAnimation(bgMoveDn);
			signLay.startAnimation(fromUp);
			if (signEmailLay.getVisibility() == View.VISIBLE)
				signEmailLay.startAnimation(fadeOut);
			regLay.startAnimation(toDown);
			currentState = CurrentState.SignIn;
			hideKeyboard(etEmail);

			hideSignInFields();
		}
	}

	/**
	 * The provider buttons reappear while the form fades, with VK shown only under the same locale
	 * test as onCreate.
	 */
	private void hideSignInFields() {
		signEmailLay.startAnimation(fadeOut);
		ivFbAuth.setVisibility(View.VISIBLE);
		ibSignEmail.setVisibility(View.VISIBLE);
		ivTwAuth.setVisibility(View.VISIBLE);
		if (Storage.instance.isUSSRLocale())
			ivVkAuth.setVisibility(View.VISIBLE);
		hideKeyboard(etEmail);

	}

	/**
	 * The provider buttons become INVISIBLE, not GONE, so the layout keeps their space.
	 */
	private void showSignInFields() {
		signEmailLay.setVisibility(View.VISIBLE);
		signEmailLay.startAnimation(fadeIn);
		ivFbAuth.setVisibility(View.INVISIBLE);
		ibSignEmail.setVisibility(View.INVISIBLE);
		ivTwAuth.setVisibility(View.INVISIBLE);
		if (Storage.instance.isUSSRLocale())
			ivVkAuth.setVisibility(View.INVISIBLE);
		showKeyboard(etEmail);

	}

	/**
	 * The window token comes from the given view, so that view must be attached to this window.
	 */
	private void hideKeyboard(View view) {
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Flag 1 is InputMethodManager.SHOW_IMPLICIT.
	 */
	private void showKeyboard(View view) {
		imm.showSoftInput(view, 1);
		view.requestFocus();
	}

	/**
	 * Positions where showClock places the spinner.
	 */
	enum ClockLocations {
		SignIn, SignUp, ResetPwd
	}

	/**
	 * Starts the Twitter web login under request 17 unless the guard is already set. Stored tokens
	 * are sent only when both are present, and they are cleared either way.
	 */
	private void startTwWebAuth() {
		if (!twWebauthStarted) {
			twWebauthStarted = true;
			Log.d(getClass().getName(), "startTwWebAuth");
			Intent intent = new Intent(this, WebAuthActivity.class);
			if (twToken != null && twTokenSecret != null) {
				intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", twToken);
				intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", twTokenSecret);
			}
			twToken = null;
			twTokenSecret = null;
			intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
			startActivityForResult(intent, 17);
		}
	}

	/**
	 * Works like startTwWebAuth but passes provider 3, sharing the same guard and token fields.
	 */
	private void startVkWebAuth() {
		if (!twWebauthStarted) {
			twWebauthStarted = true;
			Log.d(getClass().getName(), "startVkWebAuth");
			Intent intent = new Intent(this, WebAuthActivity.class);
			if (twToken != null && twTokenSecret != null) {
				intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", twToken);
				intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", twTokenSecret);
			}
			twToken = null;
			twTokenSecret = null;
			intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 3);
			startActivityForResult(intent, 17);
		}
	}

}

/*
 * Shows a translucent dialog that invites the user to rate the app or report a bug. Tapping
 * outside the content closes it. The rate action opens the store page, records an app-rated
 * setting through a service and closes. The report actions close the dialog, try to send a stack
 * trace and open an email chooser prefilled with device and version details from getAppInfoText.
 * The handler created in onCreateDialog backs the receiver for the setting request, whose reply is
 * ignored.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.data.SettingType;

public class RateUsDialog extends DialogFragment {

	public static final String TAG = "whp." + RateUsDialog.class.getSimpleName();

	private Handler handler;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Created here because getReceiver, used by rateUs, builds its receiver on this handler;
		// rateUs can only run from the views built below.
		handler = new Handler();

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.rate_us_dialog);
		ImageLoader imageLoader = ImageLoader.getWrappedInstance(getActivity());
		CacheableImageView ivFeedback = (CacheableImageView) dialog.findViewById(R.id.bFeedback);
		imageLoader.loadImage(getResources(), R.drawable.ic_menu_feedback_n, ivFeedback);
		CacheableImageView ivLogo = (CacheableImageView) dialog.findViewById(R.id.ivLogo);
		imageLoader.loadImage(getResources(), R.drawable.logo_dialog, ivLogo);
		dialog.findViewById(R.id.dialog).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss dialog
				dismiss();
			}

		});
		// The empty listener makes the content clickable, so taps inside it are consumed and never
		// reach the outer view that dismisses.
		dialog.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing
			}

		});
		setHelvetica((TextView) dialog.findViewById(R.id.tvDescription));
		CacheableImageView ivReportBug = (CacheableImageView) dialog.findViewById(R.id.ivReportBug);
		imageLoader.loadImage(getResources(), R.drawable.ic_report_bug, ivReportBug);
		ivReportBug.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportBug();
			}

		});
		TextView tvReportBug = (TextView) dialog.findViewById(R.id.tvReportBug);
		setHelvetica(tvReportBug);
		String reportBugString = getString(R.string.feedback_report_bug);
		// The bug-report phrase is inserted into a longer sentence, and indexOf then finds where
		// it landed. For example, "Having problems? Report a bug" with the phrase "Report a bug"
		// gives start 17 and end 29.
		String problemsString = getString(R.string.rate_us_if_problem, reportBugString);
		SpannableStringBuilder reportBugSpan = new SpannableStringBuilder(problemsString);
		// The formatted text must contain the phrase; if a translation changed it, indexOf returns
		// -1 and setSpan rejects the negative start.
		int startPosition = problemsString.indexOf(reportBugString);
		reportBugSpan.setSpan(this.reportBugSpan, startPosition, startPosition + reportBugString.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvReportBug.setText(reportBugSpan);
		tvReportBug.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportBug();
			}

		});
		TextView tvRateUs = (TextView) dialog.findViewById(R.id.tvRateUs);
		setHelvetica(tvRateUs);
		tvRateUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateUs();
			}

		});
		return dialog;
	}

	/**
	 * Colours the phrase with menu_baby_blue and removes the underline; its click leads to the
	 * same reportBug as the icon and the text view.
	 */
	private ClickableSpan reportBugSpan = new ClickableSpan() {

		@Override
		public void onClick(View widget) {
			reportBug();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(getResources().getColor(R.color.menu_baby_blue));
		}

	};

	private void reportBug() {
		// The dialog closes first; the email step below runs only if the fragment still has an
		// activity that is not finishing.
		dismiss();
		// Any Throwable from sending the stack trace is only logged, so the email step still runs.
		try {
			PelnoNexApplication.sendStackTrace();
		} catch (Throwable e) {
			Log.e("", e.toString());
		}
		if (getActivity() != null && !getActivity().isFinishing()) {
			try {
				Log.d("", "started send email");
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The message/rfc822 type targets apps that declare they handle email messages.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "bug@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						Storage.instance.getString(R.string.we_heart_pics_bug_MenuBase));

				StringBuilder sb = new StringBuilder(1024);
				sb.append(Storage.instance
						.getString(R.string.please_describe_the_problem_youre_experiencing_thank_you_for_helping_us_improve_we_heart_pics_MenuBase));
				// The body is the localized prompt followed by getAppInfoText, whose leading blank
				// lines leave room for the user's own text.
				sb.append(getAppInfoText(getActivity()));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
				Intent launch = Intent.createChooser(emailIntent,
						Storage.instance.getString(R.string.send_email_MenuBase));
				// FLAG_ACTIVITY_NEW_TASK starts the chooser as a new task.
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(launch);
				Log.d("", "end send email");
			} catch (ActivityNotFoundException t) {
				Log.e("", t.toString());
				Toast.makeText(getActivity(), "There are no email applications installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds a plain-text block with the package name, version name, build fields and ANDROID_ID;
	 * if the package lookup fails, the version reads Unknown. It is static and uses only its
	 * Activity argument.
	 */
	public static String getAppInfoText(Activity ctx) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("\n\n\n-- Version Info --\nApplication: ").append(ctx.getPackageName());
		sb.append("\nVersion: ");
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getApplication().getPackageName(), 0);
			sb.append(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			sb.append("Unknown");
		}
		sb.append("\nManufacturer: ").append(android.os.Build.MANUFACTURER);
		sb.append("\nProduct: ").append(android.os.Build.PRODUCT);
		sb.append("\nModel: ").append(android.os.Build.MODEL);
		sb.append("\nRelease Version: ").append(android.os.Build.VERSION.RELEASE);
		sb.append("\nSDK Version: ").append(android.os.Build.VERSION.SDK);
		sb.append("\nID : ").append(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		sb.append("\n\n");
		return sb.toString();
	}

	private void setHelvetica(TextView view) {
		if (view != null) {
			view.setTypeface(Storage.instance.getTypefaceHelvetica());
		}
	}

	private void rateUs() {
		// open Google Play
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelnonex"));
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("", e.toString());
		}
		// store in settings that user-rated
		Intent intent = Intents.getSetSettingsIntent(getActivity(), getReceiver(), SettingType.APP_RATED.getParamName(),
						true);
		getActivity().startService(intent);
		dismiss();
	}

	private DetachableResultsReceiver getReceiver() {
		DetachableResultsReceiver receiver = new DetachableResultsReceiver(handler);
		// The listener does nothing, so the outcome of the setting request never reaches this
		// dialog.
		receiver.setListenerInHandlerThread(new DetachableResultsReceiver.OnReceiveResultListener() {

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// not interested
			}
		});
		return receiver;
	}

}

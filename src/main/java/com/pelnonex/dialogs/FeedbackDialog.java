/*
 * Builds a full-screen translucent feedback menu from the feedback_dialog layout and routes each
 * tap to an action. Bug reports and ideas open an email chooser, the rate entry hands over to a
 * RateUsDialog, and the social icons start follow intents. Every action dismisses this dialog
 * first, except the rate entry, which dismisses only after showing its replacement. The public
 * static getAppInfoText builds the version and device block for bug reports and needs only an
 * Activity, not this fragment.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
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
import com.pelnonex.service.data.SocialType;

public class FeedbackDialog extends DialogFragment {
	public static final String TAG = "whp.FeedbackDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The translucent no-title theme lets the layout fill the whole window, so its outer area
		// can act as the dismiss zone wired below.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.feedback_dialog);

		ImageLoader imageLoader = ImageLoader.getWrappedInstance(getActivity());

		CacheableImageView ivFeedbackTitle = (CacheableImageView) dialog.findViewById(R.id.bFeedback);
		imageLoader.loadImage(getResources(), R.drawable.ic_menu_feedback_n, ivFeedbackTitle);
		
		CacheableImageView ivLogo = (CacheableImageView) dialog.findViewById(R.id.ivLogo);
		imageLoader.loadImage(getResources(), R.drawable.logo_dialog, ivLogo);

		dialog.findViewById(R.id.dialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The empty listener makes the content panel clickable, so taps inside it are consumed
		// there; without it they would fall through to the root view and dismiss the dialog.
		dialog.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});

		CacheableImageView ivReportBug = (CacheableImageView) dialog.findViewById(R.id.ivReportBug);
		imageLoader.loadImage(getResources(), R.drawable.ic_report_bug, ivReportBug);
		// Icon and label trigger the same action, so either is a tap target; the same pairing
		// repeats for ideas and rating.
		ivReportBug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBug();
			}
		});
		TextView tvReportBug = (TextView) dialog.findViewById(R.id.tvReportBug);
		setHelvetica(tvReportBug);
		tvReportBug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBug();
			}
		});

		CacheableImageView ivSubmitIdea = (CacheableImageView) dialog.findViewById(R.id.ivSubmitIdea);
		imageLoader.loadImage(getResources(), R.drawable.ic_submit_idea, ivSubmitIdea);
		ivSubmitIdea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitIdea();
			}
		});
		TextView tvSubmitIdea = (TextView) dialog.findViewById(R.id.tvSubmitIdea);
		setHelvetica(tvSubmitIdea);
		tvSubmitIdea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitIdea();
			}
		});

		CacheableImageView ivRateUs = (CacheableImageView) dialog.findViewById(R.id.ivRateUs);
		imageLoader.loadImage(getResources(), R.drawable.ic_rate_us, ivRateUs);
		ivRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateUs();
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
		
		TextView tvLetsBeFriends = (TextView) dialog.findViewById(R.id.tvLetsBeFriends);
		setHelveticaBold(tvLetsBeFriends);
		
		// Each round social icon calls followSocial with its own SocialType.
		CacheableImageView ivFacebook = (CacheableImageView) dialog.findViewById(R.id.ivFacebook);
		imageLoader.loadImage(getResources(), R.drawable.ic_round_facebook, ivFacebook);
		ivFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followSocial(SocialType.FACEBOOK);
			}
		});
		
		CacheableImageView ivtwitter = (CacheableImageView) dialog.findViewById(R.id.ivTwitter);
		imageLoader.loadImage(getResources(), R.drawable.ic_round_twitter, ivtwitter);
		ivtwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followSocial(SocialType.TWITTER);
			}
		});		
		
		CacheableImageView ivVk = (CacheableImageView) dialog.findViewById(R.id.ivVk);
		imageLoader.loadImage(getResources(), R.drawable.ic_round_vk, ivVk);
		ivVk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followSocial(SocialType.VKONTAKTE);
			}
		});

		return dialog;
	}

	/**
	 * Closes the dialog, uploads the stored stack trace, then opens an email chooser prefilled
	 * with a subject, a request to describe the problem and the getAppInfoText block.
	 */
	private void reportBug() {
		dismiss();

		// send the stack trace first
		try {
			// Any Throwable from the upload is logged and dropped, so the email step still runs.
			PelnoNexApplication.sendStackTrace();
		} catch (Throwable e) {
			Log.e("", e.toString());
		}

		// After dismiss and the upload, the fragment may be detached or its activity closing; the
		// steps below need a live activity, so the method stops quietly.
		if (getActivity() == null || getActivity().isFinishing())
			return;

		try {
			Log.d("", "started send email");
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "bug@feedback.example" });

			email.putExtra(Intent.EXTRA_SUBJECT, Storage.instance.getString(R.string.we_heart_pics_bug_MenuBase));

			StringBuilder text = new StringBuilder(1024);
			text.append(Storage.instance.getString(R.string.please_describe_the_problem_youre_experiencing_thank_you_for_helping_us_improve_we_heart_pics_MenuBase));
			text.append(getAppInfoText(getActivity()));
			email.putExtra(Intent.EXTRA_TEXT, text.toString());
			
			Intent send = Intent.createChooser(email, Storage.instance.getString(R.string.send_email_MenuBase));
			send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(send);

			Log.d("", "end send email");
		} catch (ActivityNotFoundException ex) {
			// Raised when nothing can handle the chooser; the user gets a short toast instead of a
			// crash.
			Log.e("", ex.toString());
			Toast.makeText(getActivity(), "There are no email applications installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns plain text that starts with three blank lines, then package name, version name,
	 * manufacturer, product, model, release, SDK string and the secure ANDROID_ID, each on its own
	 * line. Example: a version name of 2.1 yields Version: 2.1; if the package manager cannot find
	 * the package, the line reads Version: Unknown. A null ANDROID_ID is appended as the text
	 * null.
	 */
	public static String getAppInfoText(Activity activity) {
		StringBuilder text = new StringBuilder(1024);
		text.append("\n\n\n");
		text.append("-- Version Info --\n");
		text.append("Application: ").append(activity.getPackageName()).append("\n");
		text.append("Version: ");
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(activity.getApplication().getPackageName(), 0);
			text.append(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			text.append("Unknown");
		}
		text.append("\n");

		text.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
		text.append("Product: ").append(Build.PRODUCT).append("\n");
		text.append("Model: ").append(Build.MODEL).append("\n");
		text.append("Release Version: ").append(Build.VERSION.RELEASE).append("\n");
		text.append("SDK Version: ").append(Build.VERSION.SDK).append("\n");
		text.append("ID : ").append(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)).append("\n\n");
		
		return text.toString();
	}

	/**
	 * Same email flow as reportBug, but with the idea address, subject and a fixed body, and with
	 * no stack trace or device block; the chooser is started from the fragment itself.
	 */
	private void submitIdea() {
		dismiss();

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "hi@feedback.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, Storage.instance.getString(R.string.we_heart_pics_idea_MenuBase));
		i.putExtra(Intent.EXTRA_TEXT, Storage.instance.getString(R.string.we_appreciate_any_and_all_suggestions_thank_you_for_helping_us_improve_we_heart_pics_MenuBase));

		Intent send = Intent.createChooser(i, Storage.instance.getString(R.string.send_email_MenuBase));
		send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(send);
	}

	/**
	 * Shows RateUsDialog only if no fragment is registered under its tag, and dismisses this
	 * dialog only in that case; a repeat tap while the rating dialog is present does nothing.
	 */
	private void rateUs() {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.findFragmentByTag("whp.RateUsDialog") == null) {
			RateUsDialog rateUsDialog = new RateUsDialog();
			rateUsDialog.show(fragmentManager, "whp.RateUsDialog");
			dismiss();
		}
	}
	
	/**
	 * Dismisses, then starts the intent Intents.followUsIntent builds for the given network.
	 */
	private void followSocial(SocialType social) {
		dismiss();
		startActivity(Intents.followUsIntent(social));		
	}
	
	/**
	 * Applies the shared typeface from Storage; a null view, as findViewById returns for an id not
	 * in the layout, is skipped.
	 */
	private void setHelvetica(TextView view) {
		if (view != null) {
			view.setTypeface(Storage.instance.getTypefaceHelvetica());
		}
	}
	
	/**
	 * Like setHelvetica, but with the bold typeface and an explicit BOLD style.
	 */
	private void setHelveticaBold(TextView view) {
		if (view != null) {
			view.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
		}
	}

}

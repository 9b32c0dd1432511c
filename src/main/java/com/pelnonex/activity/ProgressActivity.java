/*
 * Shows a checklist of profile-completion steps. Each row is built from ITEMS with its own
 * percent, title, description, colour and click action, and is marked done or pending from a
 * ProgressObject. The first state comes from the launching intent. After that, updateSteps asks
 * the service again on resume, on return from a step's screen and after uploads, and
 * onReceiveResult applies the reply and redraws the rows. Avatar and cover run a photo flow: a
 * dialog, then a camera or library result, then a preview screen whose result postImage turns into
 * an upload task.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.UploadTask;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.ProgressObject;
import com.pelnonex.utils.BitmapUtils;
import com.pelnonex.utils.FileUtils;
import com.pelnonex.view.LinearLayoutWithAdapter;

public class ProgressActivity extends AsyncMenuBaseActivity {

	/**
	 * Request code for screens that may complete a step; returning from any of them triggers
	 * updateSteps.
	 */
	public static final int REQUEST_CHANGE_PROGRESS = 327;

	private static final String TAG = "whp.ProgressActivity";
	public static final String EXTRA_CHANGE_BIO = "com.pelnonex.EXTRA_CHANGE_BIO";

	/**
	 * Step ids double as positions in ITEMS. onReceiveResult marks ITEMS[7] as the rate step, so
	 * the ids and the array order must stay in step.
	 */
	private static final int ID_AVATAR = 0;
	private static final int ID_COVER = 1;
	private static final int ID_BIO = 2;
	private static final int ID_SOCIAL = 3;
	private static final int ID_FOLLOW = 4;
	private static final int ID_INVITE = 5;
	private static final int ID_PHOTOS = 6;
	private static final int ID_RATE = 7;

	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ItemAdapter adapter = new ItemAdapter();
	private ViewGroup cView;
	/**
	 * Area of the photo flow in progress, "avatar" or "bg". It is passed to the dialog and to the
	 * preview screen, whose result returns it.
	 */
	private String currentArea;

	private OnClickListener onAddAvatarClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showSetUserPhoto();
		}
	};

	private OnClickListener onSetCoverClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showSetBackground();
		}
	};

	private OnClickListener onAddBioClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addBio();
		}
	};
	private OnClickListener onAddSocialClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addSocial();
		}
	};

	private OnClickListener onSubscribeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			follow();
		}
	};

	private OnClickListener onInviteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			invite();
		}
	};

	private OnClickListener onAddPhotoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			{
				onAddPhotoClick(-1);
			}
		}
	};

	private OnClickListener onRateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			rateUs();
		}
	};

	/**
	 * Field initializers run in declaration order, so the listener fields must be declared above
	 * this array or the items would hold null listeners.
	 */
	private Item[] ITEMS = new Item[] {
			new Item(ID_AVATAR, R.string.progress_avatar, R.string.progress_add_avatar_percent, R.string.progress_add_avatar_description, R.color.progress_add_avatar,
					onAddAvatarClickListener),
			new Item(ID_COVER, R.string.progress_cover, R.string.progress_set_cover_percent, R.string.progress_set_cover_description, R.color.progress_set_cover,
					onSetCoverClickListener),
			new Item(ID_BIO, R.string.progress_bio, R.string.progress_add_bio_percent, R.string.progress_add_bio_description, R.color.progress_add_bio, onAddBioClickListener),
			new Item(ID_SOCIAL, R.string.progress_social, R.string.progress_add_social_percent, R.string.progress_add_social_description, R.color.awesome_blue,
					onAddSocialClickListener),
			new Item(ID_FOLLOW, R.string.progress_follow, R.string.progress_subscribe_percent, R.string.progress_subscribe_description, R.color.progress_subscribe,
					onSubscribeClickListener),
			new Item(ID_INVITE, R.string.progress_invite, R.string.progress_invite_friends_percent, R.string.progress_invite_friends_description, R.color.progress_invite_friends,
					onInviteClickListener),
			new Item(ID_PHOTOS, R.string.progress_photo, R.string.progress_add_photos_percent, R.string.progress_add_photo_description, R.color.progress_add_photo,
					onAddPhotoClickListener),
			new Item(ID_RATE, R.string.progress_rate, R.string.progress_rate_percent, R.string.progress_rate_description, R.color.progress_rate, onRateClickListener) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.imageLoader = ImageLoader.getWrappedInstance(this);

		// The flags and cView are prepared before super.onCreate, and initContentView dereferences
		// cView.
		enableTopBar = false;
		enableMenu = false;
		enableCameraButton = false;
		enableNotificationButton = false;
		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The intent must carry a progress object, because updateItemsState reads its steps
		// without a null check.
		ProgressObject progressObject = getIntent().getParcelableExtra("com.pelnonex.EXTRA_PROFILE_PROGRESS");
		updateItemsState(progressObject);
		this.cView = (ViewGroup) inflater.inflate(R.layout.profile_progress_lay, null);

		// load cover image from resources
		CacheableImageView ivCover = (CacheableImageView) cView.findViewById(R.id.ivCover);
		imageLoader.loadImage(this.getResources(), R.drawable.progress_cover, ivCover);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected View initContentView() {
		cView.findViewById(R.id.ivClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setHelvetica((TextView) cView.findViewById(R.id.tvTopBarLabel));
		setHelvetica((TextView) cView.findViewById(R.id.tvHeader));

		LinearLayoutWithAdapter content = (LinearLayoutWithAdapter) cView.findViewById(R.id.content);
		content.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return cView;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores images held by the loader, then fetches the current step state so changes made
		// on other screens show up.
		imageLoader.restoreImageViews();

		updateSteps();
	}

	private void updateItemsState(ProgressObject progressObject) {
		ProgressObject.Steps steps = progressObject.steps;

		// Copies each step's flag onto the item with the matching id; an id with no case would
		// keep its previous state.
		for (Item item : ITEMS) {
			switch (item.id) {
			case ID_AVATAR:
				item.isCompleted = steps.avatar;
				break;
			case ID_COVER:
				item.isCompleted = steps.cover;
				break;
			case ID_BIO:
				item.isCompleted = steps.bio;
				break;
			case ID_SOCIAL:
				item.isCompleted = steps.social;
				break;
			case ID_FOLLOW:
				item.isCompleted = steps.follow;
				break;
			case ID_INVITE:
				item.isCompleted = steps.invite;
				break;
			case ID_PHOTOS:
				item.isCompleted = steps.photo;
				break;
			case ID_RATE:
				item.isCompleted = steps.rate;
				break;
			}
		}
	}

	protected void showSetUserPhoto() {
		currentArea = "avatar";
		// Both photo steps open the same dialog; only currentArea tells the later results which
		// image is being set.
		showAddPhotoDialog(-4, currentArea);
	}

	protected void showSetBackground() {
		currentArea = "bg";
		showAddPhotoDialog(-4, currentArea);
	}

	private void postImage(Uri imageUri, String photoType, String photoSource) {
		Log.d(TAG, "in postImage. area = " + photoType + " uri = " + imageUri + " source = " + photoSource);

		String photoPath = FileUtils.getPath(getApplicationContext(), imageUri);
		UploadTask task = new UploadTask(imageUri.toString(), photoType, -1, photoPath);
		// Profile images are posted to no network. The cover gets its own server path, while the
		// avatar keeps the task's default.
		task.postToFb = false;
		task.postToPi = false;
		task.postToTw = false;
		task.postToOpenGraph = false;

		if (photoType.equals("bg")) {
			task.serverURLextention = "profile/uploadbackground/";
		}

		// photoSource must be the exact name of a Flurry.PhotoSource constant. valueOf throws
		// IllegalArgumentException for any other name and NullPointerException for null.
		task.photoSource = Flurry.PhotoSource.valueOf(photoSource);
		// The task is stored before the upload service starts, then setUploadNextImage is called.
		Storage.instance.addTask(task);
		startService(Intents.getPhotoUploadIntent(getApplicationContext(), task));

		setUploadNextImage();
	}

	private void addBio() {
		// The bio is not edited on this screen: a local broadcast asks for the edit and this
		// screen closes. No progress refresh is requested on this path.
		Intent intent = new Intent("com.pelnonex.ACTION_CHANGE_BIO");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	private void addSocial() {
		Intent intent = Intents.showSettingsIntent(getApplicationContext());
		// Settings, tops and invite are all started with REQUEST_CHANGE_PROGRESS, so returning
		// from any of them refreshes the steps.
		startActivityForResult(intent, REQUEST_CHANGE_PROGRESS);
	}

	private void follow() {
		Intent intent = Intents.showTopsIntent(getApplicationContext());
		startActivityForResult(intent, REQUEST_CHANGE_PROGRESS);
	}

	private void invite() {
		Intent intent = new Intent(getApplicationContext(), InviteActivity.class);
		startActivityForResult(intent, REQUEST_CHANGE_PROGRESS);
	}

	private void rateUs() {
		// Start Google Play
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelnonex"));
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			// Without an app to open the store link, the method returns early. The server is then
			// not told the app was rated, and the step stays pending.
			Log.w(TAG, "No activity to open the store link", e);
			return;
		}
		// Notifying server about App rating
		Intent intent = Intents.getSetAppRated(getApplicationContext(), getReceiver());
		startService(intent);
	}

	private void updateSteps() {
		Intent intent = Intents.getProfileProgressIntent(getApplicationContext(), this.getReceiver(), Storage.instance.getMyId());
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 130) {
			if (resultCode == RESULT_OK) {
				// The camera has returned: the image at captureIntentImageUri goes to the preview
				// screen, tagged with the current area.
				startActivityForResult(Intents.showPhotoPreviewIntent(getApplicationContext(), captureIntentImageUri, currentStoryID, Flurry.PhotoSource.Camera, currentArea),
						1338);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Photo cancelled.", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 131) {
			if (resultCode == RESULT_OK) {
				// For a library pick, a file that BitmapUtils does not accept as an image is
				// rejected with a message before any preview.
				if (!BitmapUtils.isImage(data.getData(), getApplicationContext())) {
					Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.wrong_format_error), Toast.LENGTH_LONG).show();
				} else {
					startActivityForResult(Intents.showPhotoPreviewIntent(getApplicationContext(), data.getData(), currentStoryID, Flurry.PhotoSource.Library, currentArea),
							1338);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Photo was not selected.", Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == 1338) {
			// The preview was accepted: its extras carry the photo URL and area, which are
			// uploaded through postImage. The steps are then refreshed for either area.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Uri uri = Uri.parse(extras.getString("com.pelnonex.service.EXTRA_PHOTO_URL"));
				final String area = extras.getString("com.pelnonex.service.EXTRA_AREA_TYPE");
				if (uri == null) {
					Toast.makeText(getApplicationContext(), "Error! uri == null\t", Toast.LENGTH_SHORT).show();
				} else {
					Log.d(TAG, "uri =  " + uri);
					String photoSource = data.getStringExtra(Flurry.PhotoSource.class.getName());
					postImage(uri, area, photoSource);
					if (area.equals("bg")) {
						updateSteps();
					} else if (area.equals("avatar")) {
						updateSteps();
					}
				}
			}
		} else if (requestCode == REQUEST_CHANGE_PROGRESS) {
			// Screens started for a step land here; the steps are refreshed whatever their result
			// code, and the base class also sees the result.
			updateSteps();
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onUploadFinished() {
		super.onUploadFinished();
		// Once an upload ends, the steps and the user's own info are reloaded and photo changes
		// are flagged, so a finished avatar or cover shows as done.
		updateSteps();
		updateMyUserInfo();
		Storage.instance.userPhotosChanged = true;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		int req = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		if (req == 101) {
			// A rate reply with result code 3 marks the rate row done locally without a new
			// progress fetch; setResult reports a change to the launcher.
			if (resultCode == 3) {
				setResult(RESULT_OK);
				ITEMS[7].isCompleted = true;
				adapter.notifyDataSetChanged();
			}
		} else if (req == 97) {
			// A progress reply replaces every item's state from the returned object, then the rows
			// are redrawn.
			if (resultCode == 3) {
				setResult(RESULT_OK);
				ProgressObject progressObject = resultData.getParcelable("com.pelnonex.EXTRA_PROFILE_PROGRESS");
				updateItemsState(progressObject);
				adapter.notifyDataSetChanged();
			}
		}
		super.onReceiveResult(resultCode, resultData);
	}

	/**
	 * Per-row views are kept in the row's tag, so a recycled row skips findViewById.
	 */
	private static class ItemHolder {

		private View divider;
		private TextView tvPercent;
		private TextView tvTitle;
		private TextView tvDescription;
		private CacheableImageView ivState;

	}

	private class Item {

		private int id;
		private int titleRes;
		private int percentRes;
		private int descriptionRes;
		private int colorRes;
		/**
		 * Set from the ProgressObject steps, and by a successful rate reply. Completed rows show
		 * the done icon and are disabled.
		 */
		private boolean isCompleted;
		private OnClickListener listener;

		private Item(int id, int titleRes, int percentRes, int descriptionRes, int colorRes, OnClickListener listener) {
			this.id = id;
			this.titleRes = titleRes;
			this.percentRes = percentRes;
			this.descriptionRes = descriptionRes;
			this.colorRes = colorRes;
			this.listener = listener;
		}

	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Always the full fixed ITEMS list; no row is filtered out.
			return ITEMS.length;
		}

		@Override
		public Item getItem(int position) {
			return ITEMS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a row with nothing to recycle is inflated and given a holder; a recycled row
			// already carries one in its tag.
			if (convertView == null) {
				convertView = createView(parent);
			}
			updateView(position, convertView);
			return convertView;
		}

		private View createView(ViewGroup parent) {
			View v = inflater.inflate(R.layout.profile_progress_item, parent, false);
			ItemHolder holder = new ItemHolder();
			holder.divider = v.findViewById(R.id.divider);
			holder.tvPercent = (TextView) v.findViewById(R.id.tvPercent);
			setHelvetica(holder.tvPercent);
			holder.tvTitle = (TextView) v.findViewById(R.id.tvItemTitle);
			setHelvetica(holder.tvTitle);
			holder.tvDescription = (TextView) v.findViewById(R.id.tvItemDescription);
			setHelvetica(holder.tvDescription);
			holder.ivState = (CacheableImageView) v.findViewById(R.id.ivState);
			v.setTag(holder);
			return v;
		}

		private void updateView(int position, View v) {
			ItemHolder holder = (ItemHolder) v.getTag();
			// The first row has no divider above it.
			if (position == 0) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			Item item = getItem(position);
			holder.tvPercent.setText(item.percentRes);
			holder.tvPercent.setBackgroundResource(item.colorRes);

			holder.tvTitle.setText(item.titleRes);
			holder.tvTitle.setBackgroundResource(item.colorRes);

			int stateRes = item.isCompleted ? R.drawable.ic_progress_done : R.drawable.ic_progress_arrow;
			imageLoader.loadImage(ProgressActivity.this.getResources(), stateRes, holder.ivState);

			holder.ivState.setBackgroundResource(item.colorRes);

			holder.tvDescription.setText(item.descriptionRes);

			v.setOnClickListener(item.listener);
			// Completed rows are disabled, so taps on them do not trigger their listener.
			v.setEnabled(!item.isCompleted);
		}
	}

}

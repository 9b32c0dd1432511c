/*
 * Binds a list of notification events to rows that each show a time stamp, an action sentence, a
 * type icon and a photo, and routes taps to profile, photo, verdict or tops screens. getView
 * builds the sentence with getActionString and marks the user name range with getStartUserSpan and
 * getEndUserSpan. It then attaches a user span and a grey clickable body span. Row click listeners
 * read the current position from the ViewHolder and pass the event to onClickEvent, which picks a
 * handler by event type and ClickArea. Opening an event clears isNew and calls
 * notifyDataSetChanged so the row's grey background turns white.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.Glim.UserSpan;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
	/**
	 * Callbacks for a tapped event; in the shown listeners the index form looks the event up with
	 * getItem and delegates to the object form.
	 */
	public interface EventClickListener {
		public void onClick(int eventObjectPos);

		public void onClick(EventObject eventObject);
	}

	private static final String TAG = "whp.NotificationAdapter";

	/**
	 * Backing list; add, addFirst and clear change it without calling notifyDataSetChanged, so the
	 * caller must call it for the list to redraw.
	 */
	private ArrayList<EventObject> events = new ArrayList<EventObject>();
	private Activity context;

	private final LayoutInflater inflater;

	/**
	 * Maps event type to icon resource; types 8 and 9 share one icon, 13 and 15 another, 14 and 16
	 * a third.
	 */
	private SparseIntArray mDrawableResources = new SparseIntArray();

	private Resources res;

	/**
	 * Passed to the glimmer effect for users whose isAwesome returns true.
	 */
	private AdapterScrollDetector scrollDetector;

	private ImageLoader imageLoader;

	private int defaultUserNameColor;

	public NotificationAdapter(Activity context, LayoutInflater inflater, AdapterScrollDetector scrollDetector) {
		this.context = context;
		this.inflater = inflater;
		this.res = context.getResources();
		this.scrollDetector = scrollDetector;
		this.imageLoader = ImageLoader.getWrappedInstance(context);
		this.defaultUserNameColor = context.getResources().getColor(R.color.red_author_text);

		mDrawableResources.append(2, R.drawable.ic_notif_comment);
		mDrawableResources.append(1, R.drawable.ic_notif_like);
		mDrawableResources.append(8, R.drawable.ic_notif_tag);
		mDrawableResources.append(9, R.drawable.ic_notif_tag);
		mDrawableResources.append(11, R.drawable.ic_notif_reject);
		mDrawableResources.append(10, R.drawable.ic_notif_approved);
		mDrawableResources.append(12, R.drawable.ic_notif_tribunal);
		mDrawableResources.append(15, R.drawable.ic_notif_up);
		mDrawableResources.append(13, R.drawable.ic_notif_up);
		mDrawableResources.append(16, R.drawable.ic_notif_down);
		mDrawableResources.append(14, R.drawable.ic_notif_down);
		mDrawableResources.append(18, R.drawable.ic_notif_daily);
		mDrawableResources.append(17, R.drawable.ic_notif_popular);
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public EventObject getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they shift when addFirst inserts at the front.
		return position;
	}

	public void add(EventObject eventObject) {
		events.add(eventObject);
	}

	public void clear() {
		events.clear();
	}

	public void addFirst(EventObject eventObject) {
		events.add(0, eventObject);

	}

	/**
	 * Cached child views of a row; position is rewritten on every bind so the listeners made once
	 * per inflated row resolve to the event currently shown.
	 */
	private static class ViewHolder {
		public CacheableImageView ivIco;
		public CacheableImageView ivPhoto;
		public TextView tvText;
		public TextView tvTime;
		public int position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventObject eventObject = getItem(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			// A new row gets its listeners once here; recycled rows reuse them and only their
			// ViewHolder changes below.
			convertView = inflater.inflate(R.layout.notification_item, null);
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder vh = (ViewHolder) v.getTag();
					onClickEvent(getItem(vh.position), ClickArea.Body);
				}
			});

			viewHolder = new ViewHolder();
			viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvUserName);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			viewHolder.ivIco = (CacheableImageView) convertView.findViewById(R.id.ivIco);
			viewHolder.ivPhoto = (CacheableImageView) convertView.findViewById(R.id.ivPhoto);
			viewHolder.ivPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder vh = (ViewHolder) v.getTag();
					onClickEvent(getItem(vh.position), ClickArea.Image);
				}
			});
			// The photo carries the same ViewHolder as the row so its listener can read the
			// current position.
			viewHolder.ivPhoto.setTag(viewHolder);
			viewHolder.tvText.setTypeface(Storage.instance.getTypefaceHelvetica());
			viewHolder.tvTime.setTypeface(Storage.instance.getTypefaceHelvetica());
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Rows of unsupported types stay in the list but are hidden; the other branch makes a
		// recycled row visible again at its end.
		if (!eventObject.isTypeSupported()) {
			Log.e(TAG, "Unknown event type: " + eventObject.type);
			convertView.setVisibility(View.GONE);
		} else {
			final Resources res = context.getResources();
			// date is parsed as an int, so a non-numeric value throws NumberFormatException here.
			viewHolder.tvTime.setText(res.getString(R.string.notification_date_time_format,
					PelnoNexApplication.timestampToString(Integer.parseInt(eventObject.date), true)));

			String action = getActionString(eventObject);
			int startUserSpan = getStartUserSpan(action, eventObject);
			int endUserSpan = getEndUserSpan(action, startUserSpan, eventObject);

			// Type 3 puts a fixed icon on a turquoise background in the photo slot and hides the
			// small icon. Other types reset that background, scale type and icon visibility, since
			// the view may be recycled from a type 3 row, then load the photo URL chosen for the
			// row's photo dimension.
			if (eventObject.type == 3) {
				viewHolder.ivIco.setVisibility(View.INVISIBLE);
				viewHolder.ivPhoto.setBackgroundColor(res.getColor(R.color.notification_turquoise));
				viewHolder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageLoader.loadImage(res, R.drawable.ic_notif_follow, viewHolder.ivPhoto);
			} else {
				viewHolder.ivIco.setVisibility(View.VISIBLE);
				viewHolder.ivPhoto.setBackgroundResource(0);
				viewHolder.ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
				int width = res.getDimensionPixelSize(R.dimen.notification_item_photo_size);
				String url = eventObject.photo.getMaxSizeUrl(width);
				imageLoader.loadImage(url, viewHolder.ivPhoto, Storage.instance.smallImageLoadingOptions);
			}

			// SparseIntArray.get returns 0 for a type with no entry, so such types load no icon.
			int iconRes = mDrawableResources.get(eventObject.type);
			if (iconRes != 0) {
				imageLoader.loadImage(res, iconRes, viewHolder.ivIco);
			}

			Spannable description = new SpannableStringBuilder(action);

			// indexOf gives -1 when the name is not found in the text, and setSpan needs a
			// non-negative start.
			if (startUserSpan == -1) {
				startUserSpan = 0;
			}

			UserSpan userSpan;
			if (eventObject.user.isAwesome()) {
				userSpan = GlimmerAnimations.startSpanGlimEffect(scrollDetector, viewHolder.tvText,
						eventObject.user.awesomness, defaultUserNameColor, userClickListener);
			} else {
				userSpan = new UserSpan(defaultUserNameColor, userClickListener);
			}
			// For type 1 with user name Ann the action is Ann, a space, then the liked text, so
			// the user span covers 0 to 3 and the body span below starts at 4, past the space.
			description.setSpan(userSpan, startUserSpan, endUserSpan, 0);

			// The body span starts one character past the user span; for types without a user
			// range both bounds are 0, so it runs from 1 to the end.
			if (description.length() >= (endUserSpan + 1)) {
				description.setSpan(bodySpan, (endUserSpan + 1), description.length(), 0);
			}

			// bodySpan reads this tag to find the tapped event.
			viewHolder.tvText.setTag(position);
			// LinkMovementMethod lets the clickable spans in the text receive taps.
			viewHolder.tvText.setMovementMethod(LinkMovementMethod.getInstance());
			viewHolder.tvText.setText(description, TextView.BufferType.SPANNABLE);

			if (eventObject.isNew) {
				convertView.setBackgroundResource(R.color.light_grey_row);
			} else {
				convertView.setBackgroundResource(R.color.white);
			}

			// The touch delegate widens the text's tap area by 12 dp above and below inside its
			// parent; it is posted so getHitRect runs after layout, when the text view has real
			// bounds.
			final View delegate = viewHolder.tvText;
			final View cv = (View) viewHolder.tvText.getParent();
			if (cv == null) {
				throw new NullPointerException();
			}

			cv.post(new Runnable() {
				@Override
				public void run() {
					final Rect r = new Rect();
					delegate.getHitRect(r);
					// Extend the touch area.
					r.top -= DisplayUtils.instance.dpToPx(12);
					r.bottom += DisplayUtils.instance.dpToPx(12);
					cv.setTouchDelegate(new TouchDelegate(r, delegate));
				}
			});

			// Stored at the end of binding so the listeners see this row's position.
			viewHolder.position = position;
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Types 1, 10 and 11 go to onLikeClick, 2, 5 and 9 to onCommentClick, 12 to onVerdictClick and
	 * 13 to 18 to onTopClick, while 3 and any other type open the user's profile.
	 */
	private void onClickEvent(EventObject eventObject, ClickArea area) {

		switch (eventObject.type) {
		case 1:
		case 10:
		case 11:
			onLikeClick(eventObject, area);
			break;
		case 2:
		case 5:
		case 9:
			onCommentClick(eventObject, area);
			break;
		case 3:
			userClickListener.onClick(eventObject);
			break;
		case 12:
			onVerdictClick(eventObject);
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			onTopClick(eventObject, area);
			break;
		default:
			userClickListener.onClick(eventObject);
			break;
		}

	}

	/**
	 * Which part of a row was tapped; the like and comment handlers use it to choose between the
	 * profile and the photo.
	 */
	private enum ClickArea {
		Body, Image, UserSpan
	}

	/**
	 * A tap on the body or the user name opens the profile; a tap on the photo opens the photo
	 * viewer.
	 */
	private void onLikeClick(EventObject eventObject, ClickArea area) {
		switch (area) {
		case Body:
		case UserSpan:
			if (null != userClickListener) {
				userClickListener.onClick(eventObject);
			}
			break;
		case Image:
			if (null != pictureClickListener) {
				pictureClickListener.onClick(eventObject);
			}
			break;
		}
	}

	/**
	 * Opposite of onLikeClick: body and photo open the photo viewer, and only the user name opens
	 * the profile.
	 */
	private void onCommentClick(EventObject eventObject, ClickArea area) {
		switch (area) {
		case Body:
		case Image:
			if (null != pictureClickListener) {
				pictureClickListener.onClick(eventObject);
			}
			break;
		case UserSpan:
			if (null != userClickListener) {
				userClickListener.onClick(eventObject);
			}
			break;
		}
	}

	/**
	 * Marks the event as read, then opens the verdict screen only when Storage still lists the
	 * photo for approval; otherwise the tap does nothing further.
	 */
	private void onVerdictClick(EventObject eventObject) {
		if (eventObject.isNew) {
			eventObject.isNew = false;
			notifyDataSetChanged();
		}
		if (Storage.instance.containsPhotoInApprove(eventObject.photo)) {
			Intent intent = Intents.showVerdict(context, eventObject.photo.id);
			context.startActivity(intent);
		}
	}

	/**
	 * When to is 7 or less, opens the tops screen with to and tab 0 for types 13, 14 and 17 or tab
	 * 1 for 15, 16 and 18; a larger to opens the single photo view. onClickEvent only routes types
	 * 13 to 18 here, so it never reaches the throwing default.
	 */
	private void onTopClick(EventObject eventObject, ClickArea area) {
		if (eventObject.to <= 7) {
			int tab;
			switch (eventObject.type) {
			case 17:
			case 14:
			case 13:
				tab = 0;
				break;
			case 18:
			case 16:
			case 15:
				tab = 1;
				break;
			default:
				throw new IllegalArgumentException("Illegal event type: " + eventObject.type);
			}
			final Intent intent = Intents.showPhotoInTopsIntent(context, tab, eventObject.to);
			context.startActivity(intent);
		} else {
			final Intent intent = Intents.showSinglePhotoViewIntent(context, eventObject.photo);
			context.startActivity(intent);
		}
	}

	/**
	 * Builds the row sentence from string resources and the event's user name, val, from and to;
	 * an unhandled type yields an empty string.
	 */
	public String getActionString(EventObject eventObject) {
		String action;
		switch (eventObject.type) {
		case 2:
			// For types 2 and 5, a valType of smile in any letter case replaces the comment text
			// with the smile string.
			if ("smile".equalsIgnoreCase(eventObject.valType)) {
				action = res.getString(R.string.event_smile, eventObject.user.name);
			} else {
				action = res.getString(R.string.event_comment, eventObject.val, eventObject.user.name);
			}
			break;
		case 1:
			action = eventObject.user.name + " " + res.getString(R.string.event_liked);
			break;
		case 8:
			action = res.getString(R.string.event_tagged, eventObject.user.name);
			break;
		case 5:
			if ("smile".equalsIgnoreCase(eventObject.valType)) {
				action = res.getString(R.string.event_smile, eventObject.user.name);
			} else {
				action = res.getString(R.string.event_replied, eventObject.val, eventObject.user.name);
			}
			break;
		case 9:
			action = res.getString(R.string.event_mentioned, eventObject.user.name);
			break;
		case 3:
			action = eventObject.user.name + " " + res.getString(R.string.event_follow);
			break;
		case 10:
			action = res.getString(R.string.event_approved) + " "
					+ res.getString(R.string.event_by_user, eventObject.user.name);
			break;
		case 11:
			action = res.getString(R.string.event_rejected) + " "
					+ res.getString(R.string.event_by_user, eventObject.user.name);
			break;
		case 12:
			action = res.getString(R.string.event_verdict) + " " + res.getString(R.string.event_verdict2);
			break;
		case 15:
			// A from of 0 selects the enter string, which takes only to; otherwise the up string
			// takes both from and to.
			if (eventObject.from == 0) {
				action = res.getString(R.string.event_daily_enter, eventObject.to);
			} else {
				action = res.getString(R.string.event_daily_up, eventObject.from, eventObject.to);
			}
			break;
		case 16:
			action = res.getString(R.string.event_daily_down, eventObject.from, eventObject.to);
			break;
		case 13:
			if (eventObject.from == 0) {
				action = res.getString(R.string.event_popular_enter, eventObject.to);
			} else {
				action = res.getString(R.string.event_popular_up, eventObject.from, eventObject.to);
			}
			break;
		case 14:
			action = res.getString(R.string.event_popular_down, eventObject.from, eventObject.to);
			break;
		case 18:
			action = res.getString(R.string.event_daily_result, eventObject.to);
			break;
		case 17:
			action = res.getString(R.string.event_popular_result, eventObject.to);
			break;
		default:
			action = "";
			break;
		}
		return action;
	}

	/**
	 * For types 1, 2, 3, 5, 10 and 11 returns where the user name first occurs in action, or -1 if
	 * it does not; other types return 0.
	 */
	public int getStartUserSpan(String action, EventObject eventObject) {
		int startUserSpan;
		switch (eventObject.type) {
		case 2:
		case 1:
		case 3:
		case 5:
		case 10:
		case 11:
			startUserSpan = action.indexOf(eventObject.user.name);
			break;
		default:
			startUserSpan = 0;
			break;
		}
		return startUserSpan;
	}

	/**
	 * For the same six types adds the name length to startUserSpan, so start 0 and name Ann give
	 * 3; other types return 0, leaving an empty range.
	 */
	public int getEndUserSpan(String action, int startUserSpan, EventObject eventObject) {
		int endUserSpan;
		switch (eventObject.type) {
		case 2:
		case 1:
		case 3:
		case 5:
		case 10:
		case 11:
			endUserSpan = startUserSpan + eventObject.user.name.length();
			break;
		default:
			endUserSpan = 0;
			break;
		}
		return endUserSpan;
	}

	/**
	 * Clears isNew, then opens the photo viewer on a one-photo list starting at index 0.
	 */
	EventClickListener pictureClickListener = new EventClickListener() {

		@Override
		public void onClick(EventObject eventObject) {
			if (eventObject.isNew) {
				eventObject.isNew = false;
				notifyDataSetChanged();
			}
			final ArrayList<PhotoObject> photos = new ArrayList<PhotoObject>();
			photos.add(eventObject.photo);

			context.startActivity(Intents.showPhotoViewIntent(context, photos, 0, -3));
		}

		@Override
		public void onClick(int eventObjectPos) {
			onClick(getItem(eventObjectPos));
		}

	};

	/**
	 * Clears isNew, then opens the profile for the event's uid.
	 */
	EventClickListener userClickListener = new EventClickListener() {

		@Override
		public void onClick(EventObject eventObject) {
			if (eventObject.isNew) {
				eventObject.isNew = false;
				notifyDataSetChanged();
			}
			context.startActivity(Intents.showProfileIntent(context, eventObject.uid));
		}

		@Override
		public void onClick(int eventObjectPos) {
			onClick(getItem(eventObjectPos));
		}

	};

	/**
	 * Draws the non-name text grey without an underline and treats a tap on it like a tap on the
	 * row body, using the position stored in the text view's tag.
	 */
	ClickableSpan bodySpan = new ClickableSpan() {

		@Override
		public void onClick(View view) {
			int pos = (Integer) view.getTag();
			onClickEvent(getItem(pos), ClickArea.Body);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(context.getResources().getColor(R.color.grey_text));
			ds.setUnderlineText(false);
		}

	};

}

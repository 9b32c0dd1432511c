/*
 * Shows a small badge panel for unread dialogs and new events, and plays each queued event through
 * a chain of animations before returning to the counter badge. Broadcasts from the service and a
 * result callback feed counts into the panel. Storage.instance holds the event queue, the event
 * count and the new-dialog count, and the panel's decisions read these. The chain runs counter
 * flip-out, icon flip-in, description slide-in, a 2-second hold, then either the next event or
 * slide-out, icon flip-out and counter flip-in, repeating while the queue has events.
 * isEventAnimationInProgress keeps count refreshes from disturbing a running chain, and
 * onResume/onPause register listeners and start or stop polling as a pair.
 */
package com.pelnonex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.DialogListActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.controllers.EventController;
import com.pelnonex.controllers.EventControllerFactory;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.animations.EventTranslateAnimation;
import com.pelnonex.view.animations.Flip3dAnimation;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationsPanel extends Fragment {
	public static final String TAG = "whp.NotificationPanel";
	private final static boolean DEBUG = false;

	/**
	 * Length in milliseconds of each flip; one event not followed by another takes
	 * 500+500+200+2000+200+500+500 = 4400 ms from counter flip-out back to counter.
	 */
	private static final int NOTIFICATION_ANIMATE_DURATION = 500;

	/**
	 * X offset of the description panel when fully shown; the slides move between this and
	 * notificationEndPos.
	 */
	private static final int notificationStartPos = 0;
	
	/**
	 * Set in onCreateView to the panel width minus the description's left and right padding, e.g.
	 * a 300 px panel with 10 px padding each side gives 280, so a slide from 280 to 0 brings the
	 * text in from the right.
	 */
	protected int notificationEndPos;
	/**
	 * Pivot height for the flips, half the icon container's height; it stays 0 until the first
	 * layout pass sets it.
	 */
	protected float notificationCenterY;
	/**
	 * Horizontal pivot for the flips, 30 dp in pixels, e.g. 60 px on a screen with density 2.
	 */
	private float notificationCenterX = DisplayUtils.instance.dpToPx(30); 

	private View notificationPanel;
	private View eventDescriptionPanel; 
	private TextView eventDescriptionTitle;
	private TextView eventDescriptionSubtitle;
	private View lEventIcon;
	private ImageButton eventIcon;

	private View lEventCounter;
	private TextView tvEventCounter;
	private View bgEventCounter;

	/**
	 * Set when a counter flip starts and cleared by endEventCounterAnimation when the queue is
	 * empty, or by the paths that cut a chain off; while true, updateNotificationIcon and
	 * showNotificationPopup(true) leave the panel alone so a chain is not restarted or
	 * overwritten.
	 */
	private boolean isEventAnimationInProgress = false;

	/**
	 * Shared 250 ms fades used when one event's text replaces another without a slide.
	 */
	Animation inAnimation;
	Animation outAnimation;

	/**
	 * Guards against registering refreshMessageBroadcast twice or unregistering it when it is not
	 * registered.
	 */
	private boolean messageBroadcastRegistered = false;

	/**
	 * Static, so ids of events already displayed persist across instances of this fragment;
	 * nextEvent uses it to skip repeats, and no code here removes entries.
	 */
	private static Map<Long,EventObject> shownEvents = new HashMap<Long,EventObject>();

	/**
	 * Each event listener first closes the panel through onOpenedEventClicked, which returns the
	 * EventObject stored as the clicked view's tag, then marks it read and opens the matching
	 * screen; updateNotificationDescription puts that tag on lEventIcon.
	 */
	View.OnClickListener userClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			EventObject obj = onOpenedEventClicked(v);
			onNotificationRead(obj);
			if (obj != null) {
				getActivity().startActivity(Intents.showProfileIntent(getActivity(), obj.uid));
			}							
		}
	};
	/**
	 * Opens the photo viewer with a one-item list holding the event's photo, starting at index 0.
	 */
	private View.OnClickListener pictureClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			EventObject obj = onOpenedEventClicked(v);
			onNotificationRead(obj);			
			if (obj != null) {
				ArrayList<PhotoObject>photos = new ArrayList<PhotoObject>();
				photos.add(obj.photo);
				Intent intent = Intents.showPhotoViewIntent(getActivity(), photos, 0, -3);
				getActivity().startActivity(intent);		
			}
		}
	};
	private View.OnClickListener pictureInTopsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			EventObject obj = onOpenedEventClicked(v);
			onNotificationRead(obj);			
			if (obj != null) {
				// A to value above 7 opens the photo alone; 7 or less opens the tops screen at
				// position obj.to in the tab chosen by getTopsTab.
				if (obj.to > 7) {
					ArrayList<PhotoObject>photos = new ArrayList<PhotoObject>();
					photos.add(obj.photo);
					
					Intent intent = Intents.showPhotoViewIntent(getActivity(), photos , 0, -3);
					getActivity().startActivity(intent);					
				}
				else {
					int tab = getTopsTab(obj);
					Intent intent = Intents.showPhotoInTopsIntent(getActivity(), tab, obj.to);
					getActivity().startActivity(intent);					
				}
			}
		}
	};

	/**
	 * Maps event types 13, 14 and 17 to tab 0 and 15, 16 and 18 to tab 1; any other type gives -1,
	 * e.g. type 16 yields 1.
	 */
	private int getTopsTab(EventObject obj){
		int tab;
		switch(obj.type) {
			case 13:
			case 14:
			case 17:
				tab = 0;
				break;
			case 15:
			case 16:
			case 18:
				tab = 1;
				break;
			default:
				tab = -1;
				break;
		}
		return tab;

	}
	
	/**
	 * Opens the promote screen for the tapped event's photo.
	 */
	private View.OnClickListener verdictClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG,"onVerdictClick");
			
			EventObject obj = onOpenedEventClicked(v);			
			onNotificationRead(obj);						
			if (obj != null) {
				PhotoObject photoObject = obj.photo;
				Intent intent = Intents.showPromotePhotoActivity(getActivity(), photoObject);
				getActivity().startActivity(intent);				
			}
		}
	};

	/**
	 * Unlike the other event listeners this one does not call onNotificationRead; it opens the
	 * dialog whose id is the event's own id.
	 */
	private View.OnClickListener messageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG,"onMessageClick");

			EventObject obj = onOpenedEventClicked(v);			
			if (obj != null) {
				long dialogId = obj.id;
				Intent intent = Intents.showDialogIntent(getActivity(), dialogId);
				startActivity(intent);							
			}
		}
	};

	/**
	 * Bound to the title, subtitle and counter views, and to lEventIcon once a chain ends, so
	 * tapping them opens the dialog or event list rather than a single event.
	 */
	View.OnClickListener showEventsListener = new View.OnClickListener() {
		public void onClick(View v) {
			onShowEvents(v);
		}
	};

	private View.OnClickListener onNullEventClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v(TAG, "empty OnClickListener: onClick");
		}
	};

	/**
	 * The flip most recently started, so pauseAnimation and resumeAnimation can reach it; the
	 * slides and the 2-second holds are not tracked here.
	 */
	private Flip3dAnimation mCurrentAnimation;

	/**
	 * Routes the three handled actions to onMessagesAdded, onNewEvents and updateNotificationIcon.
	 */
	BroadcastReceiver refreshMessageBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intents.logExtras(intent, DEBUG);
			if("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE".equals(intent.getAction())){
				// The dialog id defaults to -1 when the extra is missing, which onMessagesAdded
				// ignores.
				long dlgId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID",-1);
				onMessagesAdded(dlgId);
			} else if("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS".equals(intent.getAction())){
				onNewEvents();
			} else if("com.pelnonex.service.BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED".equals(intent.getAction())){
				updateNotificationIcon();
			}
		}		
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		notificationPanel = inflater.inflate(R.layout.notification_panel, container, false);

		// Heights are 0 until layout, so the pivot is read on the first global layout and the
		// listener then removes itself to run only once.
		notificationPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {							
				View eventIcon = notificationPanel.findViewById(R.id.lEventIcon);
				notificationCenterY = eventIcon.getHeight() / 2.0f;
				
				notificationPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
				
			}
		});


		View vText = notificationPanel.findViewById(R.id.notification_event_description);
		final int notificationPanelWidth = getResources().getDimensionPixelSize(R.dimen.notifications_panel_width);
		notificationEndPos = notificationPanelWidth - vText.getPaddingLeft() - vText.getPaddingRight();


		eventDescriptionPanel = notificationPanel.findViewById(R.id.notification_event_text); 
		eventDescriptionTitle = (TextView)notificationPanel.findViewById(R.id.notification_event_user);  
		eventDescriptionSubtitle = (TextView)notificationPanel.findViewById(R.id.notification_event_description); 
		lEventIcon = notificationPanel.findViewById(R.id.lEventIcon); 
		eventIcon = (ImageButton)notificationPanel.findViewById(R.id.notification_event_icon);  

		lEventCounter = notificationPanel.findViewById(R.id.lEventCounter);
		tvEventCounter = (TextView)notificationPanel.findViewById(R.id.tvEventCounter);		
		bgEventCounter = notificationPanel.findViewById(R.id.bgEventCounter);

		// Only non-null views get the typeface and showEventsListener; in the counter block the
		// check on tvEventCounter stands for lEventCounter and bgEventCounter too.
		if ( eventDescriptionTitle != null ) {
			eventDescriptionTitle.setTypeface(Storage.instance.getTypefaceHelvetica());	
			eventDescriptionTitle.setOnClickListener(showEventsListener);
		}

		if( eventDescriptionSubtitle != null ) {
			eventDescriptionSubtitle.setTypeface(Storage.instance.getTypefaceHelvetica());
			eventDescriptionSubtitle.setOnClickListener(showEventsListener);		
		}


		if (tvEventCounter != null ) {
			tvEventCounter.setTypeface(Storage.instance.getTypefaceHelveticaNeue());

			lEventCounter.setOnClickListener(showEventsListener);		
			tvEventCounter.setOnClickListener(showEventsListener);		
			bgEventCounter.setOnClickListener(showEventsListener);		
		}

		inAnimation = new AlphaAnimation(0.0f, 1.0f);
		inAnimation.setDuration(250);

		outAnimation = new AlphaAnimation(1.0f, 0.0f);
		outAnimation.setDuration(250);

		// The listener is attached here and again in onResume, because onPause drops the receiver
		// and onResume builds a fresh one.
		notificationsServiceReceiver.setListener(notificationsListener);

		return notificationPanel;
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no new dialogs the panel is hidden and any chain is cut off, with the event badge
		// restored when events remain; otherwise updateNotificationIcon shows any counts. The
		// final GONE branch is reached only when lEventIcon is null and the event count is 0.
		Log.d(TAG, "onResume");

		/*
		 * synchronize notification popup with storage
		 */
		if (getDialogNewCount() == 0 && lEventIcon != null){
			if(notificationPanel != null) {
				showNotificationPopup(false);
				this.isEventAnimationInProgress = false;
				this.lEventIcon.clearAnimation();
				this.eventDescriptionPanel.clearAnimation();
				// Pending events get their badge back once the animations are cleared.
				if (Storage.instance.getEventCount() > 0) {
					updateNotificationIcon();
				}
			}
		} else if (getDialogNewCount() > 0 || Storage.instance.getEventCount() > 0){
			updateNotificationIcon();
		} else if(getDialogNewCount() == 0 && notificationPanel != null){
			notificationPanel.setVisibility(View.GONE);
		}

		// Registration and the polling started below are undone in onPause, so each resume is
		// paired with a pause.
		if (!messageBroadcastRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE");
			filter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");
			filter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS");
			filter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED");

			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshMessageBroadcast, filter);

			messageBroadcastRegistered = true;
		}

		// onPause sets the receiver to null, so a resumed fragment needs a new one with the
		// listener reattached.
		if (notificationsServiceReceiver == null) {
			notificationsServiceReceiver = new DetachableResultsReceiver(new Handler());
			notificationsServiceReceiver.setListener(notificationsListener);
		}
		
		PelnoNexApplication.startDialogPolling();
		PelnoNexApplication.startEventPolling();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Nulling the field means getReceiver hands later requests the new receiver created in
		// onResume.
		notificationsServiceReceiver = null;

		if (messageBroadcastRegistered) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshMessageBroadcast);
			messageBroadcastRegistered = false;				 
		}
		PelnoNexApplication.stopDialogPolling();
		PelnoNexApplication.stopEventPolling();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Pauses the tracked flip only; a slide or a pending 2-second hold keeps running.
	 */
	public void pauseAnimation(){
		if (mCurrentAnimation != null) mCurrentAnimation.pause();
	}
	
	public void resumeAnimation(){
		if (mCurrentAnimation != null) mCurrentAnimation.resume();
	}

	/**
	 * Cuts off whatever chain is running: hides the panel, clears the flag and both animations,
	 * then returns the tapped view's tag with isNew cleared, or null when the view has no tag.
	 */
	private EventObject onOpenedEventClicked(View v) {
		showNotificationPopup(false);

		this.isEventAnimationInProgress = false;


		this.lEventIcon.clearAnimation();
		this.eventDescriptionPanel.clearAnimation();

		EventObject obj = (EventObject)v.getTag();

		if (obj == null)
			obj = null;
		else 
			obj.isNew = false;
		return obj;
	}

	private void onShowEvents(View view) {

		Intent intent;		

		// New dialogs take priority over events, as on the counter, which also shows the dialog
		// count first.
		if(getDialogNewCount() > 0){
			// dialog
			long dlgId = Storage.instance.isOnlyOneNewDialog();
			// When isOnlyOneNewDialog returns -1 the dialog list opens, unless the current
			// activity already is the list; any other value is used as the id of the dialog to
			// open directly.
			if(dlgId == -1){
				if( !(getActivity() instanceof DialogListActivity)) {
					intent = new Intent(getActivity(), DialogListActivity.class);
					getActivity().startActivity(intent);										
				}
			} else {
				intent = new Intent(getActivity(), DialogActivity.class);
				intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dlgId);
				getActivity().startActivity(intent);
				showNotificationPopup(false);
			}
		} else { // events
			getActivity().startActivity(Intents.showNotificationsIntent(getActivity()));
			showNotificationPopup(false);
		}

	}

	/**
	 * Returns the stored new-dialog count, or, only when that is 0, the number of queued type 6
	 * events, e.g. stored 0 with two type 6 events queued gives 2.
	 */
	private int getDialogNewCount() {
		int nCount =  Storage.instance.getDialogNewCount(); 
		if (nCount == 0){
			// also count pending new-message events
			for (EventObject eo: Storage.instance.newEvents) {
				if ( eo != null && eo.type == 6 )
					nCount++;
			}
		}
		return nCount;
	}

	/**
	 * false hides the panel with GONE and empties the event counter text; true starts a chain only
	 * when none is running and the queue has events, and otherwise just refreshes the badge.
	 */
	private void showNotificationPopup(boolean setVisible) {

		if( !setVisible ) {
			// clear new event counter if hide option is true
			if (tvEventCounter != null) {
				updateEventNotificationIcon(0);
			}

			if (notificationPanel != null) {
				notificationPanel.setVisibility(View.GONE);
			}
		} else {
			// Leftover fill-after transforms from an earlier chain are cleared first so the new
			// flips start from an unrotated view.
			if (!isEventAnimationInProgress && !Storage.instance.newEvents.isEmpty()) {
				clearAnimation(lEventIcon);
				clearAnimation(lEventCounter);
				clearAnimation(eventDescriptionPanel);
				clearAnimation(notificationPanel);

				startEventCounterAnimation();					
			} else {
				updateNotificationIcon();
			}				
		}
	}

	/**
	 * First step of the chain: sets the flag, shows the counter and takes the next unseen event;
	 * the counter flips from 0 to 90 degrees and, on its end, the icon flips in for that event.
	 * When nextEvent returns null no animation starts. Exceptions are logged rather than thrown.
	 */
	private void startEventCounterAnimation() {
		try {
			this.isEventAnimationInProgress = true;

			notificationPanel.setVisibility(View.VISIBLE);

			lEventCounter.setVisibility(View.VISIBLE);
			lEventIcon.setVisibility(View.INVISIBLE);
			eventIcon.setVisibility(View.INVISIBLE);
			eventDescriptionPanel.setVisibility(View.INVISIBLE);

			final EventObject eventObject = nextEvent();

			if (eventObject != null) {

				updateNotificationDescription(eventObject);


				final Flip3dAnimation rotation = new Flip3dAnimation(0, 90, notificationCenterX, notificationCenterY);

				rotation.setDuration(NOTIFICATION_ANIMATE_DURATION);
			    rotation.setFillAfter(true); //will not return to its original z-order, we should set
			    rotation.setInterpolator(new AccelerateInterpolator());
			    rotation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The count is refreshed while the counter is edge-on at 90 degrees, so
						// the number changes out of sight.
						updateEventCounterView();
						mCurrentAnimation = null;
						startEventIconAnimation(eventObject);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});

				mCurrentAnimation = rotation;
				lEventCounter.startAnimation(rotation);
			
			}		

		} catch (Exception ex) {
			Log.e(TAG, "startEventCounterAnimation error: " + ex.toString());
		}

	}
	
	/**
	 * Last step of the chain: the counter flips back from -90 to 0 with the refreshed count; on
	 * its end lEventIcon is rebound to showEventsListener and the chain restarts if more events
	 * are queued, otherwise the flag is cleared.
	 */
	private void endEventCounterAnimation() {
		lEventIcon.setVisibility(View.INVISIBLE);
		eventIcon.setVisibility(View.INVISIBLE);
		eventDescriptionPanel.setVisibility(View.INVISIBLE);

		lEventCounter.setVisibility(View.VISIBLE);

		updateEventCounterView();

		final Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, notificationCenterX, notificationCenterY);

		rotation.setDuration(NOTIFICATION_ANIMATE_DURATION);
		rotation.setFillAfter(true); //will not return to its original z-order, we should set
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {

				lEventIcon.setOnClickListener(showEventsListener);

				if (!Storage.instance.newEvents.isEmpty()) {
					startEventCounterAnimation();
				} else {
					isEventAnimationInProgress = false;
				}
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		mCurrentAnimation = rotation;

		lEventCounter.startAnimation(rotation);
		
	}

	/**
	 * Shows the dialog count when getDialogNewCount is above 0, otherwise the stored event count.
	 */
	private void updateEventCounterView(){
		final int dialogNewCount = getDialogNewCount();
		if (dialogNewCount > 0) {
			updateDialogNotificationIcon(dialogNewCount);
		} else {
			final int count = Storage.instance.getEventCount();
			updateEventNotificationIcon(count);			
		}
	}

	/**
	 * Flips the icon away from 0 to 90 degrees after the description has slid out, then hands over
	 * to endEventCounterAnimation.
	 */
	private void endEventIconAnimation() {
		lEventCounter.setVisibility(View.INVISIBLE);
		eventDescriptionPanel.setVisibility(View.INVISIBLE);

		lEventIcon.setVisibility(View.VISIBLE);
		eventIcon.setVisibility(View.VISIBLE);

		final Flip3dAnimation rotation = new Flip3dAnimation(0, 90, this.notificationCenterX, this.notificationCenterY);
		rotation.setDuration(NOTIFICATION_ANIMATE_DURATION);
		rotation.setFillAfter(true); //will not return to its original z-order, we should set
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCurrentAnimation = null;
				
				lEventCounter.setVisibility(View.INVISIBLE);
				
				lEventIcon.setVisibility(View.VISIBLE);
				eventIcon.setVisibility(View.VISIBLE);
				eventDescriptionPanel.setVisibility(View.VISIBLE);
				
				endEventCounterAnimation();				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		mCurrentAnimation = rotation;

		lEventIcon.startAnimation(rotation);
		
	}

	/**
	 * Resetting before clearing drops the fill-after state, so the view draws untransformed; null
	 * views are skipped.
	 */
	private void clearAnimation(View view){
		if(view != null){
			Animation animation = view.getAnimation();

			if(animation != null){
				animation.reset();
			}
			view.clearAnimation();
			view.setAnimation(null);
		}
	}


	/**
	 * Does nothing once the activity is gone or finishing. Otherwise the event's controller fills
	 * icon and text, and the event becomes the tag of the panel, the description and lEventIcon so
	 * the click listeners can read it back.
	 */
	private void updateNotificationDescription(EventObject eventObject) {

		if ( getActivity() == null || getActivity().isFinishing() )
			return;

		EventController eventController = EventControllerFactory.getEventController(eventObject);

		eventController.setUpIcon(eventIcon);
		eventController.setUpText(eventDescriptionTitle, eventDescriptionSubtitle, eventObject);

		notificationPanel.setTag(eventObject);
		eventDescriptionPanel.setTag(eventObject);
		lEventIcon.setTag(eventObject);

		setOnEventClickListener(eventObject);
	}

	/**
	 * Chooses the tap action by event type; types not listed get a listener that only logs.
	 */
	private void setOnEventClickListener(EventObject eventObject) {
		switch (eventObject.type) {
		case 1:
		case 2:
		case 5:
		case 8:
		case 9:
		case 10:
		case 11:
			lEventIcon.setOnClickListener(pictureClickListener);
			break;
		case 3:
			lEventIcon.setOnClickListener(userClickListener);
			break;
		case 6:
			lEventIcon.setOnClickListener(messageClickListener);
			break;
		case 12:
			lEventIcon.setOnClickListener(verdictClickListener);
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			lEventIcon.setOnClickListener(pictureInTopsClickListener);
			break;

		default:
			lEventIcon.setOnClickListener(onNullEventClickListener);
			break;
		}
	}

	/**
	 * isOpen true slides the description from notificationEndPos to 0 and, after a 2-second hold,
	 * shows the next unseen event with a fade or slides this one back out; isOpen false slides
	 * from 0 to notificationEndPos and then flips the icon away. Each shown event id is recorded
	 * in shownEvents.
	 */
	private void startEventDescriptionAnimation(final boolean isOpen, final EventObject eventObject) {

		lEventCounter.setVisibility(View.INVISIBLE);

		updateNotificationDescription(eventObject);

		lEventIcon.setVisibility(View.VISIBLE);
		eventIcon.setVisibility(View.VISIBLE);

		eventDescriptionPanel.setVisibility(View.VISIBLE);

		eventDescriptionPanel.setTag(eventObject);

		shownEvents.put(eventObject.id, eventObject);


		final int fromXDelta;
		final int toXDelta;
		if (!isOpen) {
			fromXDelta    = notificationStartPos;
			toXDelta	= notificationEndPos;
		} else {
			fromXDelta    = notificationEndPos;
			toXDelta	= notificationStartPos;
		}

		TranslateAnimation animation = new EventTranslateAnimation(fromXDelta, toXDelta, 0.0f, 0.0f, eventDescriptionPanel);

		animation.setDuration(200);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {

				if (isOpen) {
					// The Handler is created inside an animation callback on the main thread, so
					// the hold also ends on it.
					new Handler().postDelayed(new Runnable() {						
						@Override
						public void run() {
							// An empty queue and a queue holding only already-shown events both
							// end with the slide-out; nextEvent drains the skipped entries as it
							// goes.
							if (!Storage.instance.newEvents.isEmpty()) {			            
								final EventObject nextEvent = nextEvent();
								if (nextEvent == null) {				            	
									startEventDescriptionAnimation(false, eventObject);				            	
								} else {
									showEventDescriptionWithoutAnimation(nextEvent);															
								}				
							} else {
								startEventDescriptionAnimation(false, eventObject);				            						
							}
						}

					}, 2000);
				} else {

					endEventIconAnimation();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		eventDescriptionPanel.startAnimation(animation);


	}

	/**
	 * Swaps in the next event's text in place, keeps the icon and description visible, and holds 2
	 * seconds before making the same choice as after a slide-in, so a run of events is shown back
	 * to back without sliding.
	 */
	private void showEventDescriptionWithoutAnimation(final EventObject eventObject) {
		eventDescriptionTitle.startAnimation(outAnimation);
		eventDescriptionTitle.setVisibility(View.GONE);
		eventDescriptionSubtitle.startAnimation(outAnimation);
		eventDescriptionSubtitle.setVisibility(View.GONE);

		updateNotificationDescription(eventObject);

		// Starting inAnimation on the same views replaces outAnimation, so the visible effect is a
		// 250 ms fade-in of the new text.
		eventDescriptionTitle.startAnimation(inAnimation);
		eventDescriptionTitle.setVisibility(View.VISIBLE); 
		eventDescriptionSubtitle.startAnimation(inAnimation);
		eventDescriptionSubtitle.setVisibility(View.VISIBLE);

		lEventIcon.setVisibility(View.VISIBLE);
		eventIcon.setVisibility(View.VISIBLE);

		eventDescriptionPanel.setVisibility(View.VISIBLE);

		lEventCounter.setVisibility(View.INVISIBLE);

		shownEvents.put(eventObject.id, eventObject);

		new Handler().postDelayed(new Runnable() {						
			@Override
			public void run() {
				if (!Storage.instance.newEvents.isEmpty()) {			            
					final EventObject nextEvent = nextEvent();
					if (nextEvent == null) {				            	
						startEventDescriptionAnimation(false, eventObject);				            	
					} else {
						showEventDescriptionWithoutAnimation(nextEvent);				            	
					}				
				} else {
					startEventDescriptionAnimation(false, eventObject);						            	
				}
			}

		}, 2000);
	}


	/**
	 * Passed to the service with count and clear requests; results come back to
	 * notificationsListener through the Handler made here.
	 */
	private DetachableResultsReceiver notificationsServiceReceiver = new DetachableResultsReceiver(new Handler());

	/**
	 * Leaves the panel alone while a chain runs; endEventCounterAnimation shows the latest count
	 * when it ends. Otherwise it shows the counter with the dialog count if any, else the event
	 * count, or hides the panel with INVISIBLE when both are 0.
	 */
	public void updateNotificationIcon() {
		if ( getActivity() == null ) {
			return;
		}

		final int dialogNewCount = getDialogNewCount();
		final int eventCount = Storage.instance.getEventCount();

		if (!isEventAnimationInProgress && (dialogNewCount > 0 || eventCount > 0)) {

			if (dialogNewCount > 0) {
				updateDialogNotificationIcon(dialogNewCount);
			} else {
				updateEventNotificationIcon(eventCount);
			}

			if (lEventCounter != null) {

				lEventIcon.setVisibility(View.INVISIBLE);
				eventIcon.setVisibility(View.INVISIBLE);
				eventDescriptionPanel.setVisibility(View.INVISIBLE);

				lEventCounter.setVisibility(View.VISIBLE);

			}

			if (notificationPanel != null) {
				notificationPanel.setVisibility(View.VISIBLE);
			}

		} else if (!isEventAnimationInProgress) {
			if (notificationPanel != null) {
				notificationPanel.setVisibility(View.INVISIBLE);
			}			
		}
	}

	/**
	 * Dialog counts always get the dialogs drawable below the number.
	 */
	private void updateDialogNotificationIcon(int dialogNewCount) {
		if (tvEventCounter != null) {
			tvEventCounter.setText(String.valueOf(dialogNewCount));
			tvEventCounter.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.ic_notification_dialogs);
			this.setNotiftextSize(dialogNewCount,true);
		}

	}

	/**
	 * A count of 0 shows an empty badge; any drawable is removed and padding reset so the number
	 * sits alone.
	 */
	private void updateEventNotificationIcon(int count) {
		if (tvEventCounter != null) {
			tvEventCounter.setText(count == 0 ? "" : String.valueOf(count));
		
			tvEventCounter.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			
			this.setNotiftextSize(count,false);
			
			tvEventCounter.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Flips the icon in from -90 to 0 degrees and then slides the description open for
	 * eventObject.
	 */
	private void startEventIconAnimation(final EventObject eventObject) {
		lEventCounter.setVisibility(View.INVISIBLE);
		eventDescriptionPanel.setVisibility(View.INVISIBLE);

		lEventIcon.setVisibility(View.VISIBLE);
		eventIcon.setVisibility(View.VISIBLE);

		final Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, this.notificationCenterX, this.notificationCenterY);

		rotation.setDuration(NOTIFICATION_ANIMATE_DURATION);
	    rotation.setFillAfter(true); //will not return to its original z-order, we should set
	    rotation.setInterpolator(new DecelerateInterpolator());
	    rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				mCurrentAnimation = null;
			    startEventDescriptionAnimation(true, eventObject);
			}
			public void onAnimationRepeat(Animation animation) {}
		});

		mCurrentAnimation = rotation;
		
		lEventIcon.startAnimation(rotation);
	}

	/**
	 * Picks one of four sizes by digit count, with separate sets for dialogs and events; e.g. 42
	 * uses the _10 size, 150 the _100 size, 5000 the _1000 size and 12000 the _10000 size.
	 * Negative counts fall into the first bucket.
	 */
	private void setNotiftextSize(int count,boolean dlgMessages) {
		
		if ( getActivity() == null ) return;
				
		int sz;
		Resources res = this.getResources();
		if(dlgMessages){
			if(count < 100){
				sz = res.getDimensionPixelSize(R.dimen.dialog_count_text_size_10);
			}
			else if(count < 1000){
				sz = res.getDimensionPixelSize(R.dimen.dialog_count_text_size_100);
			}
			else if(count < 10000){
				sz = res.getDimensionPixelSize(R.dimen.dialog_count_text_size_1000);
			}
			else {
				sz = res.getDimensionPixelSize(R.dimen.dialog_count_text_size_10000);
			}
		} else {
			if(count < 100 ){
				sz = res.getDimensionPixelSize(R.dimen.event_count_text_size_10);
			} else if(count < 1000 ){
				sz = res.getDimensionPixelSize(R.dimen.event_count_text_size_100);
			} else if(count < 10000 ){
				sz = res.getDimensionPixelSize(R.dimen.event_count_text_size_1000);
			} else {
				sz = res.getDimensionPixelSize(R.dimen.event_count_text_size_10000);
			}
		}
		tvEventCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
	}

	/**
	 * A dialog id of -1 is ignored. The sound is skipped for the dialog currently open in
	 * DialogActivity; the popup is then shown when events are queued and hidden otherwise.
	 */
	private void onMessagesAdded(long dialogId) {
		if (dialogId == -1)
			return;
		
		if ( dialogId != DialogActivity.currentOpenedDialogId ) {
			playNotificationSound();
		}
		
		showNotificationPopup(!Storage.instance.newEvents.isEmpty());
	}
	
	/**
	 * With no new dialogs the event count is fetched from the service and handled in
	 * notificationsListener; with dialogs the popup refreshes from the queue directly.
	 */
	private void onNewEvents() {
		if (getDialogNewCount() == 0) { 
			Intent intent = Intents.getNewEventCountIntent(getActivity(), this.getReceiver());
			if (!getActivity().isFinishing())
				getActivity().startService(intent);
		} else {
			showNotificationPopup(!Storage.instance.newEvents.isEmpty());
		}
	}
 
	private void clearAnimation () {
		showNotificationPopup(false);
		
		this.isEventAnimationInProgress = false;

		if (this.lEventIcon != null) 
			this.lEventIcon.clearAnimation();
		if (this.eventDescriptionPanel != null) 
		this.eventDescriptionPanel.clearAnimation();
	}

	/**
	 * Returns the current receiver field, which is null between onPause and the next onResume.
	 */
	private ResultReceiver getReceiver() {
		return this.notificationsServiceReceiver;
	}

	/**
	 * Plays the asset mes.mp3 on the notification stream; failures to open or prepare it are
	 * logged and the player is released.
	 */
	private void playNotificationSound() {  

		if ( getActivity() != null ) {
			
		    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		   
		    audioManager.setMode(AudioManager.MODE_NORMAL);
		 
		    // A new player is created on every call and is released once playback completes.
		    MediaPlayer mediaPlayer = new MediaPlayer();
		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        @Override
		        public void onCompletion(MediaPlayer mp) {
		            mp.release();
		        }
		    });
		 
		    AssetFileDescriptor assetFileDescriptor = null;
		 
		    try {		  
		        assetFileDescriptor = getActivity().getAssets().openFd("mes.mp3");
		 
		        FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
		        mediaPlayer.reset();
		        mediaPlayer.setDataSource(fileDescriptor, assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
		        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		        mediaPlayer.prepare();
		        mediaPlayer.start();
		    } catch (IOException e) {
		    	WHPLog.e(TAG, "Error in uri parsing", e);
		    	mediaPlayer.release();
		    } finally {
		        // The asset descriptor is closed whether or not playback started; the player does
		        // not need it once setDataSource has returned.
		        try {
		            if (assetFileDescriptor != null) {
		                assetFileDescriptor.close();
		            }
		        } catch (IOException e) {
			    	WHPLog.e(TAG, "Error in closing assertFileDescription", e);		        	
		        }
		    }
		}
	}

	/**
	 * A null bundle is replaced by an empty one, so the request-type lookup below returns its
	 * default -1 and nothing further happens. Result codes 2 and 5 are only logged.
	 */
	private final DetachableResultsReceiver.OnReceiveResultListener notificationsListener = new DetachableResultsReceiver.OnReceiveResultListener() {
		public void onReceiveResult(int resultCode, Bundle resultData) {
			Intents.logExtras(resultData);

			if (resultData == null) {
				resultData = new Bundle();
				Log.e(TAG, "result data was null");					
			}
			else if( resultCode == 2 ||
					 resultCode == 5 ) {
				Log.e(TAG,"error on get notifications count. notifications paused");
			}

			if (resultData.getInt("com.pelnonex.service.REQUEST_TYPE", -1) == 96) {
				// Only result code 3 for request type 96, and only while there are no new dialogs,
				// updates the stored event count; the popup then starts a chain if the count is
				// positive and hides otherwise.
				if(resultCode == 3 && getDialogNewCount() == 0) {
					int eventCount = resultData.getInt("com.pelnonex.EXTRA_EVENT_COUNT"); 

					Storage.instance.setEventCount(eventCount);

					showNotificationPopup(eventCount > 0);					
				} 
			}
		}
   };

   

	/**
	 * Polls the queue until it finds a type 6 event or one whose id is not in shownEvents; skipped
	 * events are removed from the queue. Example: queue [id 4 already shown, id 9 new] returns id
	 * 9 and leaves the queue empty; null means the queue ran out.
	 */
	private EventObject nextEvent() {
		EventObject eo;
		do {
			eo = Storage.instance.newEvents.poll(); 
            if ( eo == null ) return null;
            // new-message events are shown even if already seen
            if ( eo.type == 6) break;
		} while ( shownEvents.containsKey(eo.id));
		return eo;
	}

	/**
	 * Asks the service to clear this event, drops it from the queue and lowers the stored count by
	 * one but never below 0, e.g. 3 becomes 2 and 0 stays 0.
	 */
	private void onNotificationRead(EventObject eo) {
		Intent intent = Intents.getNotificationsClearIntent(getActivity(), this.getReceiver(), eo.id);
		getActivity().startService(intent);

		Storage.instance.newEvents.remove(eo);
		
		int newEventCount = Storage.instance.getEventCount();
		if(newEventCount > 0){
			Storage.instance.setEventCount(--newEventCount);
		}
	}
	

}

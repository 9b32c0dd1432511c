/*
 * Shows the contacts found by an e-mail scan and lets the user follow or unfollow each of them.
 * onCreate collects contact uids through getEmails, starts the scan service with the activity's
 * receiver and keeps the wait stub up. onReceiveResult then stores the scan result in userList,
 * builds UserListAdapter on the first result and only notifies it afterwards. A row's button
 * disables itself and starts a follow or unfollow service through the listener, and that request's
 * result sets the matching UserObject's following flag and redraws the list. userList, adapter and
 * listView are shared by these callbacks.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.SubsAdapter;
import com.pelnonex.service.data.ContactObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.UserObject;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends MenuBaseActivity {
	
	private static final String TAG = "whp.UserListActivity";
	private ListView listView;
	private ImageLoader imageLoader;
	private UserListAdapter adapter;
	/**
	 * Replaced on each finished scan result; follow and unfollow results find their item in it by
	 * uid or by list index.
	 */
	private ArrayList <UserObject> userList;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The loader and the two flags are set before super.onCreate, so they are already in place
		// while the base class's onCreate runs.
		this.imageLoader = ImageLoader.getWrappedInstance(this);
		this.enableCameraButton = false;
		this.enableMenu = false;
        super.onCreate(savedInstanceState);
        setContentView(inflater.inflate(R.layout.user_list_lay, null));
        // The wait stub stays up until onReceiveResult gets a finished or error result for the
        // e-mail scan, or until no scan is started.
        showWaitStub();
        TextView tvEmpty = (TextView) this.findViewById(R.id.tvEmpty);
        setHelveticaBold(tvEmpty);
        String [] emails = getEmails();
        // With no contact e-mails no scan is started, so the wait stub is hidden here and the
        // empty label is shown.
        if (emails == null) {
    		hideWaitStub(false);
    		this.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
        } else {
        	// The scan result comes back to onReceiveResult through getReceiver(), tagged with
        	// request type 59.
        	startService(Intents.getScanEmailIntent(this, emails, getReceiver()));
        }
        listView = (ListView) this.findViewById(R.id.lvContacts);
        // Tapping a row opens the profile of the UserObject at that position; any other item, or
        // null, is only logged.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 Log.d(TAG, "clicked " +position);
				 
				 if(parent.getItemAtPosition(position) instanceof UserObject) {
					UserObject userObject = (UserObject) parent.getItemAtPosition(position);
					Intent intent = Intents.showProfileIntent(UserListActivity.this, userObject.id);
					startActivity(intent);
				 } else {
					if(parent.getItemAtPosition(position) != null)
						 Log.e(TAG, "not instance! " + parent.getItemAtPosition(position).toString());
					else
						Log.e(TAG, "not instance!");
				 }
			}
		});
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();
		imageLoader.restoreImageViews();
	}
    
    /**
     * Returns each contact's uid in list order, or null rather than an empty array when the
     * contact list is null or empty; onCreate relies on that null to skip the scan. Three contacts
     * give an array of three uids.
     */
    private String [] getEmails() {
		List <ContactObject> list = SelectContactsActivity.getContactsEmail(this);
		String [] result = null;
		if (list == null || list.size() == 0) {
			Log.d(getClass().getName(), "list was empty or null");
		} else {
			Log.d(getClass().getName(), "gotcha list size = " + list.size());
			result = new String [list.size()];
			for (int i = 0, size = list.size(); i < size; i++) {
				result[i] = list.get(i).getUid();
			}
		}
		return result;
	}
    
	/**
	 * Joins the contacts' uids with commas and drops the trailing comma, or returns null for a
	 * null or empty list. For uids "a@b" and "c@d" the builder holds "a@b,c@d," (length 8), and
	 * deleting index 7 leaves "a@b,c@d".
	 */
	private String getContactsEmailString() {
		Log.d(getClass().getName(), "in getContactsEmailString");
		List <ContactObject> list = SelectContactsActivity.getContactsEmail(this);
		String result = null;
		if (list == null || list.size() == 0) {
			Log.d(getClass().getName(), "list was empty or null");
		} else {
			Log.d(getClass().getName(), "gotcha list size = " + list.size());
			StringBuilder sb = new StringBuilder();
			final String delim = ",";
			final int delimLen = delim.length();
			Log.d(getClass().getName(), "appending : ");
			for (ContactObject co : list) {
				sb.append(co.getUid()).append(delim.charAt(0));
				Log.d(getClass().getName(), co.getUid());
			}
			// A builder of three characters or fewer, such as "ab," for one two-letter uid, is not
			// trimmed and leaves the result null.
			if (sb.length() > 3) {
				// delimLen is 1, so this removes only the final comma.
				sb.deleteCharAt(sb.length() - delimLen);
				result = sb.toString();
			}
		}
		return result;
	}
    
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {

		// The request type in the bundle tells which service call this result answers, and the
		// result code tells its outcome.
		int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		switch (request) {
			case 59 : { // scan e-mails
				switch (resultCode) {
					case 3 : { // finished
						userList = resultData.getParcelableArrayList("com.pelnonex.service.EXTRA_CONTACTS");
						if (userList != null) {
							// The adapter is built only once and keeps the list it was given;
							// later finished scans only call notifyDataSetChanged.
							if (adapter == null) {
								adapter = new UserListAdapter(this, getLayoutInflater(), userList, new SubsAdapter.ButtonClickListener() {
									
									@Override
									public void onSubscribeClick(long uid, int position) {
										startService(Intents.getFollowIntent(UserListActivity.this, getReceiver(), uid, position, false));
									}
									
									@Override
									public void onRemoveClick(long uid, int position) {
										startService(Intents.getUnFollowIntent(UserListActivity.this, getReceiver(), uid, position, false));
									}
								});
								if (listView == null) {
									listView = (ListView) findViewById(R.id.lvContacts);
								}
								listView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							// The empty label follows the list size: shown for zero users, hidden
							// otherwise.
							if(userList.size() == 0) {
				        		this.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
				        	} else {
				        		this.findViewById(R.id.tvEmpty).setVisibility(View.GONE);
				        	}
						} else {
							showGoesWrongError();
						}
						// The wait stub is hidden after a finished scan whether or not the list
						// came back.
						hideWaitStub(false);
						break;
					}
					case 2 : { // error
				        hideWaitStub(false);
						break;
					}
				}
				break;
			}
			case 41 : // follow
			case 42 : { // unfollow
				switch (resultCode) {
					case 3 : { // finished
						
						if (listView == null) {
							listView = (ListView) findViewById(R.id.lvContacts);
						}
						long uid = resultData.getLong("com.pelnonex.service.EXTRA_UID");
						// Looked up by uid; if the user is not in userList, uo is null and only
						// the redraw happens.
						UserObject uo = getUserObject(uid);
						if (request == 41) {
							if (uo != null) {
								uo.following = true;
							}
							// When Open Graph posting is on, a follow also starts a second service
							// call that uses the stored Facebook token.
							if (Storage.instance.isPostToOpenGraph()) {
								/// Open Graph API (sharing followed user follower with Facebook OpenGraph)
								String fbToken = WebAuthActivity.restoreToken(this, SocialType.FACEBOOK).getToken();
								Intent i = Intents.getOpenGraphFollowIntent(this, fbToken, uid);
								startService(i);
							}
						} else {
							if (uo != null) {
								uo.following = false;
							}
						}
						// Redrawing rebinds every visible row, which re-enables its button and
						// sets its label from the following flag.
						adapter.notifyDataSetChanged();
						break;
					}
					case 2 : { // error
						// The position is the one the row passed into the follow or unfollow
						// intent, so it indexes userList directly.
						int position = resultData.getInt("com.pelnonex.service.EXTRA_POSSITION");
						UserObject uo = userList.get(position);
						String errCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
						
		        		if("API_Banned".equalsIgnoreCase(errCode)) {
		        			String message = String.format(getString(R.string.username_blocked_you), uo.name);
		        			Toast.makeText(UserListActivity.this, message, Toast.LENGTH_LONG).show(); 
							uo.following = false;
		        			adapter.notifyDataSetChanged();
		        			// This early return skips super.onReceiveResult for the banned case.
		        			return;
		        		} else {
							Toast.makeText(
									this.getApplicationContext(),
									"There was error. User id "
											+ resultData
													.getLong("com.pelnonex.service.EXTRA_UID")
											+ " not followed or unfollowed",
									Toast.LENGTH_LONG).show();
							// Restores the flag to what it was before the tap: a failed follow
							// (41) leaves false, a failed unfollow (42) leaves true.
							uo.following = request != 41;
							adapter.notifyDataSetChanged();
		        		}
						break;
					}
				}
				break;
			}
		}

        // Passed on to the base class after this class's own handling, except on the banned return
        // above.
        super.onReceiveResult(resultCode, resultData);
	}
	
	/**
	 * Linear search that returns the first user with this id, or null when none matches or
	 * userList is still null.
	 */
	private synchronized UserObject getUserObject (long userId) {
		UserObject result = null;
		if (userList != null) {
			for (UserObject uo : userList) {
				if (uo.id == userId) {
					result = uo;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Binds each UserObject to a subscribers_item row, reading and writing the same list object
	 * that it was constructed with.
	 */
	class UserListAdapter extends ArrayAdapter<UserObject> {
		
		private final List<UserObject> objects;
		private final LayoutInflater inflater;
		/**
		 * Holds the item of the most recent getView call.
		 */
		UserObject us;
		
		SubsAdapter.ButtonClickListener buttonClickListener;
		public UserListAdapter(Context context, final LayoutInflater inflater, List<UserObject> objects, SubsAdapter.ButtonClickListener buttonClickListener) {
			super(context,R.layout.subscribers_item, objects);
			this.inflater = inflater;
			this.objects = objects;
			this.buttonClickListener = buttonClickListener;
		}
		
		@Override
		public UserObject getItem(int position) {
			return objects.get(position);
		}
		
		@Override
		public int getCount() {
			return objects.size();
		}
		
		/**
		 * Holds the holder of the row bound last; each getView call overwrites it.
		 */
		ViewHolder viewHolder;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			us = objects.get(position);
			
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.subscribers_item, null);
				viewHolder = new ViewHolder();
				viewHolder.bRemove = (Button) convertView.findViewById(R.id.bRemove);
				// The listener is attached only when a view is first inflated, so it reads the row
				// index from the button tag that every bind updates; a recycled view therefore
				// acts on the row it currently shows.
				viewHolder.bRemove.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 if (buttonClickListener != null) {
							// The button stays disabled with the wait label until a redraw after
							// the service result binds it again.
							int pos = (Integer) v.getTag();
	    					Log.d(TAG, "clicked " + getItem(pos).id);
	    					
	    					((Button) v).setEnabled(false);
							((Button) v).setText(Storage.instance.getString(R.string.wait_SubsAdapter_java));
	    					
	    					// The current flag picks the action: a followed user is unfollowed,
	    					// any other is followed.
	    					if(getItem(pos).following) {
	    						buttonClickListener.onRemoveClick(getItem(pos).id, pos);
	    					}else {
	    						buttonClickListener.onSubscribeClick(getItem(pos).id, pos);
	    					}
	    				}
					}
				});
				viewHolder.bRemove.setTypeface(Storage.instance.getTypefaceHelvetica());
				viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tvUserName);
				viewHolder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
				viewHolder.ivPhoto = (CacheableImageView) convertView.findViewById(R.id.ivUserPhoto);

				convertView.setTag(viewHolder);
			} else {
				
				viewHolder = (ViewHolder) convertView.getTag();
				
			}
			
			viewHolder.id = us.id;
			viewHolder.bRemove.setTag(position);
			viewHolder.position = position;
			// A user with a photo gets its 106 URL loaded; without one the stub drawable is shown.
			if (us.photo != null) {
				imageLoader.loadImage(us.photo.getPhotoUrl106(), viewHolder.ivPhoto, Storage.instance.smallImageLoadingOptions);
			} else {
				imageLoader.loadImage(getResources(), R.drawable.subscr_photo_stub_n, viewHolder.ivPhoto);
			}
			viewHolder.tvUser.setText(us.name);
			if(us.following) {
				// REMOVE
				viewHolder.bRemove.setText(Storage.instance.getString(R.string.remove_SubsAdapter_java));
				viewHolder.bRemove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subscr_remove, 0, 0, 0);
			}else {
				// SUBSCRIBE
				viewHolder.bRemove.setText(Storage.instance.getString(R.string.subsribe_SubsAdapter_java));
				viewHolder.bRemove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subscr_subscr, 0, 0, 0);
			}
			
			// Each bind re-enables the button, undoing the disable from the click handler.
			viewHolder.bRemove.setEnabled(true);
		    
		    return convertView;
		}
		
		 /**
		  * Caches a row's views so recycled rows skip findViewById; toString gives the bound
		  * position.
		  */
		 class ViewHolder {
			 public int position;
			 public TextView tvUser;
			 public Button bRemove;
			 public CacheableImageView ivPhoto;
			 public long id;

			@Override
			public String toString() {
				return String.valueOf(position);
			}
		 }
	}
	
}

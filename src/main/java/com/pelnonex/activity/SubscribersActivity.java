/*
 * Lists the users who follow, or are followed by, a given user, and lets the viewer follow or
 * unfollow them from the list. onCreate reads the target uid, name and request type from the
 * intent, builds the list view and starts the fetch. onReceiveResult then fills the list from the
 * shared Storage.instance.subscribers list. For the viewer's own subscriptions with pending new
 * faces, it puts a new faces section above that list through a MergeAdapter. Follow and unfollow
 * results from either adapter come back to onReceiveResult, which updates the matching
 * UserObject's following flag and refreshes the adapters.
 */
package com.pelnonex.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.NewFacesAdapter;
import com.pelnonex.adapters.SubsAdapter;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.view.overscroll.ListViewOverscroll;

import java.util.List;

public class SubscribersActivity extends MenuBaseActivity {
    private final static String TAG = "whp.SubsribersActivity";
    private int reqType;
    private ListView lvSubscriptions;
    private SubsAdapter adapter;
    private MergeAdapter mergeAdapter;
	private NewFacesAdapter facesAdapter;
    private long uid;
    private String userName;
    private List<UserObject> userObjects;
    private View cView;
    private View vEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate. A missing request type leaves -1, so any
        // value other than 39 gets the subscriptions header and request.
        uid = getIntent().getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
        userName = getIntent().getStringExtra("com.pelnonex.service.EXTRA_FNAME");
        reqType = getIntent().getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
        super.onCreate(savedInstanceState);

        cView = inflater.inflate(R.layout.subscribers_lay, null);
        lvSubscriptions = (ListView) cView.findViewById(R.id.scrollView);
        vEmpty = cView.findViewById(R.id.vEmpty);
        vEmpty.setVisibility(View.GONE);
        TextView tvEmpty = (TextView) vEmpty.findViewById(R.id.tvEmpty);
        setHelveticaBold(tvEmpty);

        // Header rows and merged header views can yield items that are not a UserObject, or null.
        // Only UserObject rows open a profile; the rest are just logged.
        lvSubscriptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "clicked " + position);
                if (parent.getItemAtPosition(position) instanceof UserObject){
                    UserObject userObject = (UserObject) parent.getItemAtPosition(position);
                    startActivity(Intents.showProfileIntent(SubscribersActivity.this, userObject.id));
                }else if (parent.getItemAtPosition(position) != null){
                    Log.e(TAG, "not instance! " + parent.getItemAtPosition(position).toString());
                }else{
                    Log.e(TAG, "not instance!");
                }
            }
        });

        // The header is skipped only when the uid is the viewer's own and new faces exist. For
        // example, with uid equal to getMyId and one new face, no header is added here.
        if (!isMine() || !isNewFaces()) {
            if (reqType == 39) {
                lvSubscriptions.addHeaderView(createHeader(userName + Storage.instance.getString(R.string._subscribers_Subscribers)));
            } else {
                lvSubscriptions.addHeaderView(createHeader(userName + Storage.instance.getString(R.string._subscribtions_Subscribers)));
            }
        }

        lvSubscriptions.setFastScrollEnabled(true);

        // dontHide stays true until the list result arrives, where it is cleared just before
        // hideWaitStub.
        dontHide = true;
        setContentView(cView);

        startService();
        setLabel(null);
    }

    protected void startService() {
        // Request type 39 asks for subscribers and every other value asks for subscriptions.
        // Results go to getReceiver and are handled in onReceiveResult.
        if (reqType == 39) {
            startService(Intents.getSubscribersIntent(this, getReceiver(), uid));
        } else {
            startService(Intents.getSubscribtionsIntent(this, getReceiver(), uid));
        }
    }

    private View createHeader(String text) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View llHeaderLayout = inflater.inflate(R.layout.subs_header_lay, null);
        TextView tvHeader = (TextView) llHeaderLayout.findViewById(R.id.tvHeader);
        tvHeader.setText(text);
        tvHeader.setTypeface(Storage.instance.getTypefaceHelvetica());

        return llHeaderLayout;
    }

    private boolean isMine() {
        // True when the shown uid equals the signed-in user's id from Storage.
        return uid == Storage.instance.getMyId();
    }
    private boolean isNewFaces(){
    	// True only for a non-null, non-empty Storage.instance.newFaces list.
    	return Storage.instance.newFaces != null  && Storage.instance.newFaces.size() > 0;
    }
    @Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
	    int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
	
		switch (request) {
		case 39:
		case 40:
			// Only result code 3 rebuilds the list; any other code for 39 or 40 changes nothing
			// here and goes straight to the superclass.
			if (resultCode == 3) {
				if (lvSubscriptions == null)
					lvSubscriptions = (ListViewOverscroll) findViewById(R.id.scrollView);
	
				// Both request types read the same Storage.instance.subscribers list, and the
				// adapter gets that same reference. Later additions to userObjects therefore
				// appear in the adapter after notifyDataSetChanged.
				userObjects = Storage.instance.subscribers;
				Log.d(getClass().getName(), "got subscribers " + userObjects.size());
				if (userObjects.size() == 0) {
					Log.d(getClass().getName(), "mine & empty!");
					vEmpty.setVisibility(View.VISIBLE);
				} else {
					vEmpty.setVisibility(View.GONE);
				}
	
				adapter = new SubsAdapter(SubscribersActivity.this, getLayoutInflater(), userObjects,
						new SubsAdapter.ButtonClickListener() {
	
							@Override
							public void onSubscribeClick(long id, int pos) {
								startService(Intents.getFollowIntent(SubscribersActivity.this, getReceiver(), id,
										pos, false));
							}
	
							@Override
							public void onRemoveClick(long id, int pos) {
								startService(Intents.getUnFollowIntent(SubscribersActivity.this, getReceiver(), id,
										pos, false));
							}
	
						});			
				// For the viewer's own subscriptions with pending new faces, rows are ordered as
				// new faces header, new faces, subscriptions header, then subscriptions. Otherwise
				// the subscription adapter is set alone.
				if(request == 40 && isMine() && isNewFaces()){
					
					mergeAdapter = new MergeAdapter();
		            View newfacesHeader = createHeader(Storage.instance.getString(R.string.new_faces_Subscribers));
		            mergeAdapter.addView(newfacesHeader,false);
		            
		            facesAdapter = new NewFacesAdapter(this, Storage.instance.newFaces, new NewFacesAdapter.ButtonClickListener() {
						
						@Override
						public void onRemoveClick(long id, int pos) {
							startService(Intents.getUnFollowIntent(SubscribersActivity.this, getReceiver(), id,
									pos,true));
						}
						
						@Override
						public void onOkClick(long id, int pos) {
							startService(Intents.getFollowIntent(SubscribersActivity.this, getReceiver(), id,
										pos,true));
						}
					});
					mergeAdapter.addAdapter(facesAdapter);
					mergeAdapter.addView(createHeader(userName + Storage.instance.getString(R.string._subscribtions_Subscribers)),false);
					mergeAdapter.addAdapter(adapter);
					lvSubscriptions.setAdapter(mergeAdapter);
				}else{
					lvSubscriptions.setAdapter(adapter);
				}
				dontHide = false;
				hideWaitStub(false);
			}
			break;
		case 41:
		case 42:
			if (resultCode == 3) {
				if (lvSubscriptions == null) {
					lvSubscriptions = (ListViewOverscroll) findViewById(R.id.scrollView);
				}
				// The user is looked up in both lists by the id from the result, not by position.
				long userId = resultData.getLong("com.pelnonex.service.EXTRA_UID");
				boolean isNewFace = resultData.getBoolean("com.pelnonex.service.EXTRA_NEWFACE", false);
				
				UserObject user = getUserObject(userId);
				if (request == 41){
					if (user != null) {
						user.following = true;
					}
					// A new face that was followed is moved out of newFaces and appended to the
					// subscription list if no entry with that id is already there.
					if (isNewFace) {
						UserObject tmp = getNewFacesUser(userId);
						if(tmp != null && Storage.instance.newFaces != null){
							Storage.instance.newFaces.remove(tmp);
							tmp.following = true;
							if(user == null)
								userObjects.add(tmp);
						}
						// Once the last new face is gone, the merge adapter is rebuilt with only
						// the subscriptions header and list, which drops the empty new faces
						// section.
						if(Storage.instance.newFaces != null && Storage.instance.newFaces.size() == 0 ){
							mergeAdapter = new MergeAdapter();
							mergeAdapter.addView(createHeader(userName + Storage.instance.getString(R.string._subscribtions_Subscribers)),false);
							mergeAdapter.addAdapter(adapter);
				            lvSubscriptions.setAdapter(mergeAdapter);
						}
						facesAdapter.notifyDataSetChanged();
					}
					
					// When posting to Open Graph is enabled, a successful follow also starts a
					// follow request carrying the stored Facebook token.
					if (Storage.instance.isPostToOpenGraph()) {
						startService(Intents.getOpenGraphFollowIntent(this, WebAuthActivity.restoreToken(this,
								SocialType.FACEBOOK).getToken(), userId));
					}
				} else {
					if (user != null) {
						user.following = false;
					}
					// An unfollowed new face is only removed from newFaces; unlike the follow
					// path, it is not added to the subscription list.
					if (isNewFace) {
						UserObject tmp = getNewFacesUser(userId);
						if(tmp != null && Storage.instance.newFaces != null){
							Storage.instance.newFaces.remove(tmp);
							tmp.following = false;
						}
						if(Storage.instance.newFaces != null && Storage.instance.newFaces.size() == 0 ){
							mergeAdapter = new MergeAdapter();
							mergeAdapter.addView(createHeader(userName + Storage.instance.getString(R.string._subscribtions_Subscribers)),false);
							mergeAdapter.addAdapter(adapter);
				            lvSubscriptions.setAdapter(mergeAdapter);
						}
						facesAdapter.notifyDataSetChanged();
						
					}
				}
				
				adapter.notifyDataSetChanged();
			} else if (resultCode == 2) {
				Toast.makeText(
						getApplicationContext(),
						"There was error. User id " + resultData.getLong("com.pelnonex.service.EXTRA_UID")
								+ " not followed or unfollowed", Toast.LENGTH_LONG).show();
				// The position comes from the adapter that sent the request; it is used only for
				// the subscription list, and a new faces entry is looked up by its id.
				int pos = resultData.getInt("com.pelnonex.service.EXTRA_POSSITION");
				UserObject user = resultData.getBoolean("com.pelnonex.service.EXTRA_NEWFACE", false)
						? getNewFacesUser(resultData.getLong("com.pelnonex.service.EXTRA_UID")) : userObjects.get(pos);
				if (user == null)
					break;
				String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				// A ban error shows the user's name, marks them as not followed and returns. This
				// skips the second toast and the superclass handler.
				if ("API_Banned".equalsIgnoreCase(errorCode)){
					String msg = String.format(getString(R.string.username_blocked_you), user.name);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					user.following = false;
					adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(
						getApplicationContext(),
						"There was error. User id " + resultData.getLong("com.pelnonex.service.EXTRA_UID")
								+ " not followed or unfollowed", Toast.LENGTH_LONG).show();
				// Any other error sets the flag opposite to what success would have set: after a
				// failed 41 the user shows as not followed, and after a failed 42 as followed.
				user.following = request == 41 ? false : true;
				adapter.notifyDataSetChanged();
			}
			break;
		}
		super.onReceiveResult(resultCode, resultData);
	}
    /**
     * Searches newFaces linearly by id and returns null when the list is null or no entry matches.
     * Like getUserObject, it is synchronized on the activity.
     */
    private synchronized UserObject getNewFacesUser(long uid){
    	if(Storage.instance.newFaces != null){
    		for (UserObject u :  Storage.instance.newFaces) {
            if (u.id == uid) {
                return u;
            	}
        	}
    	}
        return null;
    }
    /**
     * Searches the loaded subscription list the same way; returns null before the first list
     * result or when no id matches.
     */
    private synchronized UserObject getUserObject(long uid){
    	if(userObjects != null)
	        for (UserObject u : userObjects) {
	            if (u.id == uid) {
	                return u;
	            }
	        }
        return null;
    }
}

/*
 * Lets the user pick contacts from one of several sources and hands the selection back to the
 * caller. The source comes from an ordinal in the launching intent. FB and TW contacts arrive in
 * pages of PAGE_SIZE from a background service, VK contacts come in one service request, and Email
 * contacts are read directly from the device's contacts provider. Service replies arrive in
 * onReceiveResult, which appends them to the contacts list that backs the adapter. Search either
 * filters the loaded rows locally (fastSearch) or restarts paging on the service with the typed
 * query, depending on whether the last reply said more pages exist. Tapping rows toggles them into
 * a strip of selected names, and the next button returns them with RESULT_OK.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.Intents;
import com.pelnonex.Intents.SelectContactDest;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.service.data.ContactObject;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectContactsActivity extends MenuBaseActivity {
	private static final String TAG = "whp.SelectContactsActivity";
	/**
	 * Number of contacts requested per service page; loadMore advances offset by this amount, so
	 * pages start at 0, 500, 1000 and so on.
	 */
	private static final int PAGE_SIZE = 500;
	private ContactsAdapter adapter;
	private ListView listView;
	private EditText etSearch;
    private ImageLoader imageLoader;
    /**
     * Set by loadMore and cleared only by a type 3 reply, which keeps the scroll listener from
     * sending a second page request while one is pending.
     */
    protected boolean loadingMore;
    /**
     * Last EXTRA_MORE flag from the service, telling whether further pages exist after the one
     * just received.
     */
    private boolean more;
    /**
     * Start index of the most recently requested page.
     */
    private int offset = 0;
    private Intents.SelectContactDest dest;
    
    /**
     * When true, typing filters the rows already loaded; when false, a search asks the service
     * again with the query. Replies recompute it while the search box is empty.
     */
    boolean fastSearch = false;
    boolean enableSearch = true;

	/**
	 * Gates paging from the scroll listener; copied from more on each successful reply and set
	 * false for Email contacts.
	 */
	private boolean canLoadMore = false;
	/**
	 * Every contact received from the service so far, in arrival order. The service-source adapter
	 * wraps this same list, so clearing or appending here changes what the list shows.
	 */
	ArrayList<ContactObject> contacts = new ArrayList<ContactObject>();
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    	public void onScrollStateChanged(AbsListView view, int scrollState) {}
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    		if(totalItemCount > 0){
    			if(canLoadMore == true){
    				// Fires once the last row is on screen, e.g. rows 490 to 499 of 500 visible
    				// gives 490 + 10 >= 500.
    				if(firstVisibleItem + visibleItemCount >= totalItemCount && loadingMore == false)
    					loadMore();
    			}
    		}
    	}
    };
    @Override
    protected void onRestart() {
    	super.onRestart();
    	imageLoader.restoreImageViews();
    };
	private View footerView = null;
	String currentQuery = "";
	boolean searched = false;
	boolean footeradded = false;
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	imageLoader = com.fenteren.imageControl.ImageLoader.getWrappedInstance(this);
    	enableCameraButton = false;
    	enableMenu = false;
    	enableNotificationButton = false;
        super.onCreate(savedInstanceState);
        
        this.setContentView(inflater.inflate(R.layout.search_user_lay, null));
        showWaitStub();
        listView = (ListView)findViewById(R.id.lvContacts);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // The extra holds an enum ordinal; a missing extra gives 0, which selects the first
        // constant, and an out-of-range number throws.
        dest = SelectContactDest.values()[getIntent().getIntExtra("com.pelnonex.service.EXTRA_DESTINATION", 0)];
        
        // The footer spinner stays until a service reply removes it; the Email branch removes it
        // at once because its data is local.
        showLoadingView();
        TextView tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        setHelveticaBold(tvEmpty);
        
        if (dest == SelectContactDest.FB || dest == SelectContactDest.TW) {
            // The first page starts at offset 0 with an empty query; later pages come from
            // loadMore.
            startService(Intents.getContactListIntent(this,
            		dest,"", offset, PAGE_SIZE, getReceiver()));
            
            // Local filtering is assumed until the first reply says whether more pages exist.
            fastSearch = true;
        } else if (dest == SelectContactDest.VK) {
        	Intent data = getIntent();
        	String token = data.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
        	long vkUid = data.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
        	
        	// VK contacts come in a single request built from the caller's token and uid (-1 when
        	// absent), with no offset or page size.
        	startService(Intents.getVkContactListIntent(this,
            		token, vkUid, getReceiver()));
        	
        	fastSearch=true;
        } else if (dest == SelectContactDest.Email) {
        	
        	fastSearch=true;
    		
        	// Read synchronously here; null, not an empty list, means no usable rows were found.
        	ArrayList<ContactObject> contacts = getContactsEmail(this);
    		if (contacts != null && contacts.size() != 0) {
        		findViewById(R.id.tvEmpty).setVisibility(View.GONE);
        		canLoadMore = false;
    		} else {
        		findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
        		// An address added later goes into the screen's own (empty) list.
        		contacts = this.contacts;
        	}
            // Email rows are built without icons, so getView hides the picture view.
            adapter = new ContactsAdapter(this, getLayoutInflater(), contacts, false);
    		listView.setAdapter(adapter);
    		hideLoadingView();
            hideWaitStub(false);
        	
        }
        final CacheableImageView clear = (CacheableImageView) findViewById(R.id.bClear);
        imageLoader.loadImage(getResources(), R.drawable.contacts_et_clear_black_n, clear);
        etSearch = (EditText)findViewById(R.id.etSearch);
        if (enableSearch) {
	        etSearch.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The clear button is shown only while there is text.
					if (s.length() > 0) {
		    			clear.setVisibility(View.VISIBLE);
		    		} else {
		    			clear.setVisibility(View.GONE);
		    		}
		    		// Only fast search reacts to each keystroke; server search waits for the
		    		// keyboard action, so typing does not send a request per character.
		    		if (fastSearch) {
		    			onSearch();
		    		}
				}
			});
	        
	        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int  actionId, KeyEvent event) {
					// Accepts the search or done action, or an Enter press from keyboards that
					// send raw key events. Empty text falls through to return false, so the
					// default handling runs.
					if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) ||
					        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
					        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  
						if(v.getText().length() > 0){
							onSearch();
							//hide keyboard
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					    	return true;
						}
						
					}
					return false;
				}
			});
	        clear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clearing the text already runs afterTextChanged, which filters in fast mode;
					// the explicit onSearch also makes server mode reload the first page with an
					// empty query.
					etSearch.getEditableText().clear();
					v.setVisibility(View.GONE);
					onSearch();
				}
			});
        } else {
        	etSearch.setVisibility(View.GONE);
        	clear.setVisibility(View.GONE);
        }
        final Button bNext = (Button)findViewById(R.id.bNext);
        bNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
        // Hidden until the first contact is selected; addSelected shows it, and the click listener
        // hides it again when the selection becomes empty.
        bNext.setVisibility(View.GONE);
        
        // Only Email mode lets the user add addresses by hand, so only it keeps the add button.
        if (dest == SelectContactDest.Email) {
        	
        	bNext.setText(R.string.take_photo_next);
        	findViewById(R.id.bAdd).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAdd();
				}
			});
		} else {
			findViewById(R.id.bAdd).setVisibility(View.GONE);
			bNext.setText(R.string.photo_view_comment_send);
		}
        
        listView.setOnScrollListener(scrollListener);
    }
    private void onAdd() {
    	Dialogs.getAddEmailDialog(this, new Dialogs.OnDoneListener() {
			
			public void onDoneClicked(String email, String password) {
				// The typed address is passed as both constructor arguments; the contact is added
				// to the list and then put into the selection strip.
				ContactObject obj = new ContactObject(email, email);
				adapter.add(obj);
				adapter.addSelected(obj, null);
			}
		}).show();
	}
	/**
	 * Queries the device's email data rows for display name and address and keeps only rows where
	 * both are non-empty. Column indexes 0 and 1 follow PROJECTION's order. Returns null instead
	 * of an empty list, so callers must check for null.
	 */
	public static ArrayList<ContactObject> getContactsEmail(Context activity) {
		Log.d("getContactsEmail", "in getContactsEmail");
	    String[] PROJECTION = new String[] {
	            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
	            ContactsContract.CommonDataKinds.Email.DATA,
	    };

	    ContentResolver mContentResolver = activity.getContentResolver();
        Cursor mContactsCursor = mContentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);

        ArrayList<ContactObject> contactsList = new ArrayList<ContactObject>();
        Log.d("getContactsEmail", "email cursor " + (mContactsCursor == null? "nulled" : "not null"));
        Log.d("getContactsEmail", "cursor count = " + mContactsCursor.getCount());
		while (mContactsCursor.moveToNext()) {
			
				if(!TextUtils.isEmpty(mContactsCursor.getString(0)) && !TextUtils.isEmpty(mContactsCursor.getString(1))){
	        	contactsList.add(new ContactObject(mContactsCursor.getString(0),  mContactsCursor.getString(1)));
				}

        }
        mContactsCursor.close();
        Log.d("getContactsEmail", "list size = " + contactsList.size());
        return contactsList.size() > 0 ? contactsList : null;		
	}
	private void onSearch() {
		Log.d(TAG, "onSearch");
		// Fast mode runs ArrayAdapter's filter over the rows already held; it does nothing before
		// the first adapter exists.
		if (fastSearch) {
			Log.d(TAG, "in fast");
			if (adapter != null) {
				adapter.getFilter().filter(etSearch.getEditableText());
			}
		} else {
			searched = true;
			Log.d(TAG, "in normal");
			showWaitStub();
			currentQuery = getSearchQuery();
			// Set one page below zero because loadMore adds PAGE_SIZE before sending: -500 + 500 =
			// 0, so a new query starts from the first page.
			offset = 0 - PAGE_SIZE;
			// Old results are emptied first so the new query's pages are not appended after them.
			contacts.clear();
			adapter.clear();
			adapter.notifyDataSetChanged();
			loadMore();
		}
	}
	private void onOk() {
		// The caller's own extras are sent back with the selection added, so the caller also
		// receives whatever it passed in.
		Bundle b = getIntent().getExtras();
		b.putParcelableArrayList("com.pelnonex.service.EXTRA_CONTACTS",adapter.getSelected());
		setResult(Activity.RESULT_OK, new Intent().putExtras(b));
		finish();
	}
	private String getSearchQuery() {
		if(etSearch == null){
			etSearch = (EditText)findViewById(R.id.etSearch);
		}
		// Falls back to an empty query when the search field cannot be found.
		return etSearch != null ? etSearch.getEditableText().toString() : "";
	}
	/**
	 * Advances offset by one page before requesting, so offset must still point at the previous
	 * page when this is called. The footer spinner shows until the reply arrives.
	 */
	protected void loadMore() {
		loadingMore = true;
		offset+=PAGE_SIZE;
		startService(Intents.getContactListIntent(this,
        		dest, currentQuery, offset, PAGE_SIZE, getReceiver()));
		showLoadingView();
	}
	@Override protected void onReceiveResult(int type, Bundle bundle) {
    	// Only replies to request type 57 are handled here; every reply, handled or not, still
    	// goes on to the base class.
    	if (bundle.getInt("com.pelnonex.service.REQUEST_TYPE") == 57) {
    		hideWaitStub(false);
    		// Type 3 carries a contacts page; type 2 only removes the footer and clears searched.
    		if (type == 3) {
    			ArrayList<ContactObject> contacts = bundle.getParcelableArrayList("com.pelnonex.service.EXTRA_CONTACTS");
    			more = bundle.getBoolean("com.pelnonex.service.EXTRA_MORE", false);
    			// The mode is chosen again only for an unfiltered list. If the service has more
    			// pages, local filtering would miss contacts, so searches go to the service;
    			// otherwise everything is loaded and filtering stays local.
    			if (etSearch.getText().length() == 0) {
	    			if (more) {
	    				fastSearch = false;
	    			} else {
	    				fastSearch = true;
	    			}
    			}
    			if (contacts != null) {
    				this.contacts.addAll(contacts);
    	            if (adapter == null) {
    	            	Log.d(TAG, "adapter was null. created new");
    	            	// The first reply creates the adapter over this.contacts with icons on;
    	            	// later replies only notify it about the appended rows.
    	            	adapter = new ContactsAdapter(this, getLayoutInflater(), this.contacts, true);
    		    		if (listView == null) {
    		    			listView = (ListView)findViewById(R.id.lvContacts);
    		    		}
    	            	listView.setAdapter(adapter);
    	            } else {
    	            	adapter.notifyDataSetChanged();
    	            }
    	            canLoadMore  = more;
    	            if (this.contacts.size() == 0) {
    	            	findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
    	            } else {
    	            	findViewById(R.id.tvEmpty).setVisibility(View.GONE);
    	            }
    			} else {
    				// A reply without a contacts list is treated as a failure.
    				showGoesWrongError();
    			}
	            hideLoadingView();
		        loadingMore = false;
		        searched = false;
		        hideWaitStub(false);
    		} else if (type == 2) {
    			hideLoadingView();
	            searched = false;
    		}
        }
		super.onReceiveResult(type, bundle);
    }
	/**
	 * ArrayAdapter over a caller-supplied list that also holds the current selection. selected
	 * keeps the chosen contacts in order, and selectedContacts maps each chosen uid to its name
	 * chip in llSelected. addSelected and the click listener update the two together.
	 */
	class ContactsAdapter extends ArrayAdapter<ContactObject> {
		private LayoutInflater inflater;
		private boolean showIcons;

		public ContactsAdapter(Context context, LayoutInflater li, ArrayList<ContactObject> contacts, boolean showIcons) {
        	super(context, R.layout.contact_item, contacts);
        	inflater = li;
        	this.showIcons = showIcons;
        }
		
		/**
		 * Appends only contacts not already present. getPosition compares with equals, and an
		 * equal contact is selected instead of duplicated.
		 */
		@Override public void add(ContactObject object) {
			Log.d(this.getClass().getName(), "position = " + getPosition(object));
			if (getPosition(object) == -1) {
				super.add(object);
			} else {
				addSelected(object, null);
			}
		}
		/**
		 * Builds a name chip tagged with the contact, adds it to the strip and records the contact
		 * in both selection collections. The next button appears when the size reaches 1.
		 */
		private void addSelected(ContactObject contact, LinearLayout llSelected) {
			if (llSelected == null) {
				llSelected = (LinearLayout) findViewById(R.id.llSelected);
			}
			TextView view = createContactTextView(getContext(), contact.getName());
			view.setTag(contact);
			llSelected.addView(view);
			selected.add(contact);
			selectedContacts.put(contact.getUid(), view);
			if (selected.size() == 1) {
				findViewById(R.id.bNext).setVisibility(View.VISIBLE);
			}
		}
		HashMap<String, TextView> selectedContacts = new HashMap<String, TextView>();
		ArrayList<ContactObject> selected = new ArrayList<ContactObject>();
		public ArrayList<ContactObject> getSelected() {
			return selected;
		}
		/**
		 * Shared by the icon, mark and name views of every row; each view's tag holds the row's
		 * current contact, which getView resets on every bind.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {
			private LinearLayout llSelected;

			public void onClick(View v) {
    			if (llSelected == null) {
    				llSelected = (LinearLayout) findViewById(R.id.llSelected);
    			}
    			ContactObject contact = (ContactObject) v.getTag();
    			Log.d(TAG, "clicked. "+contact.getName()+"@"+contact.getUid());
    			// Membership is decided by uid, so two contact objects with the same uid count as
    			// one selection.
    			if (selectedContacts.containsKey(contact.getUid())) {
    				Log.d(TAG, "contains. removing");
    				selected.remove(contact);
    				llSelected.removeView(selectedContacts.get(contact.getUid()));
    				selectedContacts.remove(contact.getUid());
    				if (selected.size() == 0) {
    					findViewById(R.id.bNext).setVisibility(View.GONE);
    				}
    			} else {
    				Log.d(TAG, "new one.adding");
    				addSelected(contact, llSelected);
    			}
    			
    			// The clicked view's parent must be the row root, whose tag holds the HolderView
    			// that setSelected updates.
    			ContactsAdapter.this.setSelected((View)v.getParent(), selectedContacts.containsKey(contact.getUid()));
			}
		};

		/**
		 * Holder of the row bound last; getView reassigns it on every call.
		 */
		HolderView holder;
		public View getView(int position, View convertView, ViewGroup parent) {
            ContactObject contact = getItem(position);

			// Listeners and the font are set once when a row is inflated; recycled rows reach them
			// again through the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_item, null);
				holder = new HolderView();
				holder.ivIco = (CacheableImageView) convertView.findViewById(R.id.ivIco);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvName.setTypeface(Storage.instance.getTypefaceHelvetica());
				holder.ivSelected = (CacheableImageView) convertView.findViewById(R.id.ivSelected);
				imageLoader.loadImage(getResources(), R.drawable.contacts_selected_mark_n, holder.ivSelected);
				holder.ivIco.setOnClickListener(clickListener);
				holder.ivSelected.setOnClickListener(clickListener);
				holder.tvName.setOnClickListener(clickListener);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			holder.ivIco.setTag(contact);
			holder.ivSelected.setTag(contact);
			holder.tvName.setTag(contact);
			
			// Recycled rows still carry the previous contact's mark and font, so selection state
			// is applied again on every bind.
			setSelected(convertView, selectedContacts.containsKey(contact.uid));
			
            if (showIcons) {
            	Log.d(getClass().getName(), "img = "+contact.getPic());
    			// A picture value of "null" is treated like a missing one and gets the stub image.
    			if (contact.getPic() != null && !contact.getPic().equals("null")) {
    				imageLoader.loadImage(contact.getPic(), holder.ivIco, Storage.instance.smallImageLoadingOptions);
    			} else {
    				imageLoader.loadImage(getResources(), R.drawable.profile_user_photo_stub, holder.ivIco);
    			}
	            
            } else {
            	holder.ivIco.setVisibility(View.GONE);
            }
            
            holder.tvName.setText(contact.getName());
            
            return convertView;
		}
		/**
		 * Selected rows show the mark and a bold name; others hide the mark and use the regular
		 * face. Views without a HolderView tag are left unchanged.
		 */
		public void setSelected(View convertView, boolean isSelected) {
			HolderView holder = (HolderView) convertView.getTag();
			if (holder != null) {
				if (isSelected) {
					holder.ivSelected.setVisibility(View.VISIBLE);
					holder.tvName.setTypeface(Storage.instance.getTypefaceHelveticaBold());
				} else {
					holder.ivSelected.setVisibility(View.GONE);
					holder.tvName.setTypeface(Storage.instance.getTypefaceHelvetica());
				}
			}
		}
		private TextView createContactTextView(Context context, String name) {
			Log.d(getClass().getName(), "in createContactTextView. "+name);
	    	TextView view = new TextView(context);
	    	view.setText(name);
	    	view.setGravity(Gravity.CENTER);
			view.setTypeface(Storage.instance.getTypefaceHelvetica());
			view.setTextColor(getResources().getColor(R.color.black));
	    	view.setBackgroundResource(R.drawable.btn_transparent);
	    	// 5 dp of padding and a 4 dp left margin keep chips apart; both are converted to
	    	// pixels for the screen's density.
	    	int padding = (int) DisplayUtils.instance.dpToPx(5);
	    	view.setPadding(padding, padding, padding, padding);
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	lp.leftMargin = (int) DisplayUtils.instance.dpToPx(4);
	    	view.setLayoutParams(lp);
			return view;
		}
		class HolderView {
			CacheableImageView ivIco;
			TextView tvName;
			CacheableImageView ivSelected;
		}
	
	}
	private void showLoadingView(){
		// Inflates a new footer on each call and records that one is attached.
		footerView = (( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( R.layout.list_loading_more, null );
		if(listView == null){
			listView = (ListView) findViewById(R.id.lvContacts);
		}
		listView.addFooterView(footerView);
		footeradded = true;
		Log.d(TAG, "footer added");
	}
	private void hideLoadingView(){
		// Removes the footer only if showLoadingView attached one, so a call before any load, or a
		// second call, does nothing.
		if(footeradded){
			if(listView == null){
				listView = (ListView) findViewById(R.id.lvContacts);
			}
			if (footerView != null) {
				Log.d(TAG, "listview == null "+(listView == null)+(footerView != null ? false : true));
				listView.removeFooterView(footerView);
				footeradded = false;
				Log.d(TAG, "footer removed");
			}
		}
		
	}
}

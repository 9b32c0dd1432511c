package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteren.imageControl.AsyncTask;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.DetachableResultsReceiver.OnReceiveResultListener;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.utils.TagsHelper;
import com.pelnonex.utils.TagsHelper.HashTagSpan;
import com.pelnonex.utils.TagsHelper.MentionSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * This controller attaches to an EditText a ListView with subscribers, a ListView with hash tag history and the 'Mention' and
 * 'Hash tag' buttons.
 * It works in the next way : 1. Click on Mention button - inserts '@' at the cursor and the subscribers popup is shown while typing
 * 2. Click on 'Hash tag' button - inserts '#' at the cursor and the hash tag popup is shown while typing 3. In beforeTextChanged,
 * when the user erases characters and a deleted char is '@' or '#', the corresponding filter ends and the popup is hidden; mention
 * spans in the changed range are removed 4. In onTextChanged : i. if char is '@' or '#' just set mentionPos or hashTagPos resp.
 * ii. on other characters the current filter is updated; a space or new line ends the filters and highlights the tag
 */
public class MentionController implements TextWatcher {
	private static final String TAG = "whp.MentionController";
	private final Context context;
	private Set<String> hashTagObjects = Collections.<String> emptySet();
	private HashTagAdapter adapterHashtag;
	private SubscriberAdapter adapterSubscriptions;
	private final EditText etCaption;
	private final CacheableImageView cbMention;
	private final CacheableImageView cbHashTag;
	private List<UserObject> userObjects;
	private int mentionPos = -1; // position 'mention-tag' of the current span
	private int hashTagPos = -1; // position 'hash-tag' of the current span
	private int inputPos = -1; // position where need input symbol
	private int lastInputPos = 0; // position where input last symbol
	private final ListView lvSubscriptions;
	private final ListView lvHastags;
	private String currentMentsionFilter;
	private String currentHashtagFilter;
	private DetachableResultsReceiver serviceReceiver;
	private boolean inHighlightHashTag = false;
	private Pattern filterPattern;
	private ImageLoader imageLoader;
	private int userColor;
	private int hashTagColor;

	private static class ViewHolder {
		CacheableImageView ivPhoto;
		TextView tvUser;
		long id;
		int position;
	}

	/**
	 * Main constructor of class, base data and make presets for view
	 * 
	 * @param builder - builder holding the views, context and initial text
	 */
	@SuppressWarnings("unchecked")
	private MentionController(Builder builder) {
		context = builder.context;
		lvSubscriptions = builder.lvSubscriptions;
		lvHastags = builder.lvHashTags;
		etCaption = builder.et;
		cbMention = builder.cbMention;
		cbHashTag = builder.cbHashTag;
		CharSequence text = builder.text == null ? "" : builder.text;
		// The context is cast to Activity, so the builder must be given an Activity.
		imageLoader = ImageLoader.getWrappedInstance((Activity) context);

		final Resources res = context.getResources();
		userColor = res.getColor(R.color.red_author_text);
		hashTagColor = res.getColor(R.color.photo_view_hash_tag_color);

		cbMention.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddMentionClick();
			}
		});

		cbHashTag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddHashTagClick();
			}
		});

		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		TagsHelper.replaceMentions(ssb, userColor);
		TagsHelper.replaceHashTags(ssb, hashTagColor);
		etCaption.setText(ssb);

		// Placing the cursor at the end means the first tag inserted by a button goes after the
		// existing text.
		etCaption.setSelection(etCaption.getText().length());
		// The watcher is added after setText so the spans from the initial text do not trigger
		// filtering.
		etCaption.addTextChangedListener(this);

		lvSubscriptions.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMentionItemClick(position);
			}
		});

		lvHastags.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onHashtagItemClick(position);
			}
		});

		context.startService(Intents.getSubscribtionsIntent(context, getReceiver(), Storage.instance.getMyId()));

		loadHashTags();
		updateButtons();
	}

	/**
	 * @return text for saving to process
	 */
	public CharSequence getText() {
		// Open filters are closed first so a tag still being typed gets its span before the text
		// is taken apart and the history is saved.
		if (mentionPos != -1) {
			endMentionFilter();
		}
		if (hashTagPos != -1) {
			endHashtagFilter();
		}
		saveHashTagsToHistory();
		return TagsHelper.disassembleSpannable(etCaption.getEditableText());
	}

	/**
	 * Fires if user clicked 'Mention' button in UI
	 */
	private void onAddMentionClick() {
		if (mentionPos == -1) { // no one of adding tags is active
			int nLen = etCaption.length();
			inputPos = etCaption.getSelectionStart();
			inputPos = inputPos == -1 ? 0 : inputPos;
			Editable editable = etCaption.getText();

			// A space is added before the symbol unless it is at the start of the text or already
			// follows a space, so the new tag is split from the word before it.
			if (nLen > 0 && inputPos != 0) {
				if (editable.charAt(inputPos - 1) != ' ') {
					editable.replace(inputPos, inputPos, " ");
				}
			}
			// set symbol position to 'mention-pos'
			editable.replace(inputPos, inputPos, "@");
		}
		else {
			endMentionFilter();
		}
	}

	/**
	 * 
	 * @param user - user for append to input string
	 */
	public void appendUser(UserObject user) {
		inputPos = etCaption.getSelectionStart();
		inputPos = inputPos == -1 ? 0 : inputPos;	
		mentionPos = -1;
		highlightMention(inputPos, user);
	}
	

	/**
	 * Fires if user clicked on item of mention popup menu
	 * 
	 * @param i - position of clicked item
	 */
	private void onMentionItemClick(int i) {
		if (mentionPos != -1) { // if a mention is still being typed
			inputPos = etCaption.getSelectionStart();
			inputPos = inputPos == -1 ? 0 : inputPos;
			UserObject userObject = adapterSubscriptions.getItem(i);
			// mentionPos is cleared before editing the text because highlightMention fires the
			// text watcher, and a still-active mentionPos would restart filtering on the inserted
			// name.
			int savedMentionPos = mentionPos;
			mentionPos = -1;
			highlightMention(savedMentionPos, userObject);
		}
	}

	/**
	 * Need highlight mention in text field with <span>
	 * 
	 * @param savedMentionPos - position where @-symbol
	 * @param userObject - user to insert
	 */
	private void highlightMention(int savedMentionPos, UserObject userObject) {
		Editable editable = etCaption.getText();
		MentionSpan span = new MentionSpan(userObject.id, userColor);
		// Replaces the typed text between the '@' and the cursor with the user name; the span is
		// then set over the inserted name.
		editable.replace(savedMentionPos, inputPos, userObject.name);
		int nameEnd = savedMentionPos + userObject.name.length();
		editable.setSpan(span, savedMentionPos, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The trailing space is inserted after the span is set; with SPAN_EXCLUSIVE_EXCLUSIVE the
		// span does not grow to cover it. The space also reaches onTextChanged, which ends both
		// filters.
		editable.replace(nameEnd, nameEnd, " ");
	}

	/**
	 * Applies filter pattern and data filtering
	 */
	private void applyMentionFilter() {
		if (mentionPos != -1) {
			if (lvSubscriptions != null) {
				lvSubscriptions.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(currentMentsionFilter)) {
				filterPattern = buildFilterPattern(currentMentsionFilter);
			}
			else {
				filterPattern = null;
			}
			if (adapterSubscriptions != null) {
				adapterSubscriptions.getFilter().filter(currentMentsionFilter);
				adapterSubscriptions.notifyDataSetInvalidated();
			}
		}
		updateButtons();
	}

	/**
	 * Ends mention filter
	 */
	private void endMentionFilter() {
		// if only one user is left after filtering by text
		if (mentionPos != -1 && adapterSubscriptions != null && adapterSubscriptions.getCount() == 1) {
			UserObject userObject = (UserObject) lvSubscriptions.getItemAtPosition(0);
			int savedMentionPos = mentionPos;
			mentionPos = -1;
			highlightMention(savedMentionPos, userObject);
		}
		if (lvSubscriptions != null && adapterSubscriptions != null) {
			lvSubscriptions.setVisibility(View.GONE);
			// Passing null clears the adapter filter so the next mention starts from the full
			// subscriber list.
			adapterSubscriptions.getFilter().filter(null);
		}
		mentionPos = -1;
		filterPattern = null;
		updateButtons();
	}

	/**
	 * Processes event click on 'HashTag' button
	 */
	private void onAddHashTagClick() {
		if (hashTagPos == -1) {
			int nLen = etCaption.length();
			inputPos = etCaption.getSelectionStart();
			inputPos = inputPos == -1 ? 0 : inputPos;
			Editable editable = etCaption.getText();

			if (nLen > 0 && inputPos != 0) {
				if (editable.charAt(inputPos - 1) != ' ') {
					editable.replace(inputPos, inputPos, " ");
				}
			}
			// set symbol position to 'hash-tag-pos'
			editable.replace(inputPos, inputPos, "#");
		}
	}

	/**
	 * Fires then user select some item from popup list
	 * 
	 * @param position - index of item (raw)
	 */
	private void onHashtagItemClick(int position) {
		if (hashTagPos != -1) {
			final String hashTag = adapterHashtag.getItem(position);
			int savedHashTagPos = hashTagPos;
			hashTagPos = -1;
			addHashTag(savedHashTagPos, hashTag);
		}
	}

	/**
	 * Need highlight hash tag in text field with <span>
	 * 
	 * @param savedHashTagPos - position where #-symbol
	 * @param hashTag - hash tag to insert
	 */
	private void highlightHashTag(int savedHashTagPos, @NotNull CharSequence hashTag) {
		Log.v(TAG, "highlightHashTag: savedHashTagPos = " + savedHashTagPos + " hashTag = " + hashTag);
		// inHighlightHashTag guards against re-entry: replace() calls back into onTextChanged,
		// which can reach endHashtagFilter and this method again while the first edit is still
		// running.
		if (!inHighlightHashTag) {
			inHighlightHashTag = true;
			inputPos = etCaption.getSelectionStart();
			inputPos = inputPos == -1 ? 0 : inputPos;
			hashTag = hashTag.toString().trim();
			// The end is taken from the trimmed length, so a trailing space or newline that ended
			// the tag stays outside the replaced range. For example, a tag starting at 10 with
			// "#cat " trimmed to "#cat" gives lastPos 14.
			int lastPos = savedHashTagPos + hashTag.length();
			addHashTag(hashTag, savedHashTagPos, lastPos);
			inHighlightHashTag = false;
		}
	}

	/**
	 * Appends hash tag to editable text field and save hash tag int HashTagSpan
	 * 
	 * @param savedHashTagPos - position where hash-char start
	 * @param hashTag - hash tag data to append
	 */
	private void addHashTag(int savedHashTagPos, @NotNull CharSequence hashTag) {
		Log.v(TAG, "addHashTag: savedHashTagPos = " + savedHashTagPos + " hashTag = " + hashTag);
		if (!inHighlightHashTag) {
			inHighlightHashTag = true;
			inputPos = etCaption.getSelectionStart();
			inputPos = inputPos == -1 ? 0 : inputPos;
			// The replaced range runs from the '#' to the cursor, so any text typed after the '#'
			// is swapped for the chosen history entry.
			int lastPos = inputPos;
			addHashTag(hashTag, savedHashTagPos, lastPos);
			inHighlightHashTag = false;
		}
	}

	/*
	 * This method should be invoked from another addHashTag() or highlightHashTag() methods, please do not Invoke this method in other
	 * places
	 */
	private void addHashTag(@NotNull CharSequence hashTag, int savedHashTagPos, int lastPos) {
		if (!inHighlightHashTag) {
			throw new IllegalStateException("This method should be invoked from another addHashTag() or highlightHashTag()");
		}
		Editable editable = etCaption.getText();
		
		// A cursor before the '#' would make an inverted range for replace(); the end is rebuilt
		// from the tag length instead and the state is logged.
		if (lastPos < savedHashTagPos) {
			Log.wtf(TAG, "addHashTag: lastPos < savedHashTagPos, editable text = " + editable);
			Log.wtf(TAG, "addHashTag: lastPos = " + lastPos + ", savedHashTagPos = " + savedHashTagPos);
			lastPos = savedHashTagPos + hashTag.length();
			if (lastPos >= editable.length()) {
				Log.wtf(TAG, "addHashTag: lastPos >= editable.length, editable text = " + editable);
				lastPos = editable.length();
			}
		}
		
		editable.replace(savedHashTagPos, lastPos, hashTag);
		int hashTagLastPos = savedHashTagPos + hashTag.length();
		HashTagSpan span = new HashTagSpan(hashTag.toString(), hashTagColor);
		editable.setSpan(span, savedHashTagPos, hashTagLastPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// A space is added only when the tag ends the text or is not already followed by one, so a
		// separator is never doubled.
		if (hashTagLastPos == editable.length() || editable.charAt(hashTagLastPos) != ' ') {
			editable.replace(hashTagLastPos, hashTagLastPos, " ");
		}
	}

	/**
	 * Apply hash tag filter to <hashTagsAdapter>
	 */
	private void applyHashtagFilter() {
		Log.v(TAG, "applyHashtagFilter: hashTagPos" + hashTagPos);
		if (hashTagPos != -1) {
			if (lvHastags != null) {
				lvHastags.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(currentHashtagFilter)) {
				// substring(1) drops the '#' so only the typed word is matched for bold
				// highlighting.
				filterPattern = buildFilterPattern(currentHashtagFilter.substring(1));
			}
			else {
				filterPattern = null;
			}
			if (adapterHashtag != null) {
				adapterHashtag.getFilter().filter(currentHashtagFilter);
				adapterHashtag.notifyDataSetInvalidated();
			}
		}
		updateButtons();
	}

	/**
	 * End hash tag filter
	 */
	private void endHashtagFilter() {
		// Only a non-empty range from '#' to the cursor is turned into a tag. If the cursor is on
		// or before the '#', nothing is highlighted and the filter just ends.
		if (hashTagPos != -1 && hashTagPos < inputPos) {
			Editable editable = etCaption.getText();
			CharSequence hashTag = editable.subSequence(hashTagPos, inputPos);
			int savedHashTagPos = hashTagPos;
			hashTagPos = -1;
			highlightHashTag(savedHashTagPos, hashTag);
		}
		if (lvHastags != null && adapterHashtag != null) {
			lvHastags.setVisibility(View.GONE);
			adapterHashtag.getFilter().filter(null);
		}
		hashTagPos = -1;
		filterPattern = null;
		updateButtons();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.v(TAG, "beforeTextChanged: s = " + s + " start = " + start + " count = " + count + " after = " + after);

		TagsHelper.MentionSpan[] spans;
		// If call this part of changes, than in changes - deleting characters from text field
		if (after < count) {
			spans = etCaption.getText().getSpans(start, start + count, MentionSpan.class);
			for (int i = start; i < start + count; i++) {
				char c = s.charAt(i);
				if (c == '@') {
					mentionPos = -1;
					endMentionFilter();
				}

				if (c == '#') {
					hashTagPos = -1;
					endHashtagFilter();
				}
			}
		}
		else {
			// On insertion, mention spans over the newly written range are dropped so a name that
			// is edited stops counting as a mention.
			spans = etCaption.getText().getSpans(start + count, start + after, MentionSpan.class);
		}

		for (MentionSpan span : spans) {
			etCaption.getText().removeSpan(span);
		}
	}

	/**
	 * Fires on changes in EditText caption field
	 * 
	 * @param s - original sequence of string in caption field, to parse
	 * @param start - start of new text
	 * @param before - length text before change
	 * @param count - count of changed symbols
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.v(TAG, "onTextChanged: s = " + s + " start = " + start + " before = " + before + " count = " + count);

		inputPos = etCaption.getSelectionStart();
		inputPos = inputPos == -1 ? 0 : inputPos;

		if (count == 0) {
			lastInputPos = inputPos;
		}
		else { // if user input chars
			if (etCaption.length() > 0) {
				// Characters before lastInputPos in the changed range were already scanned on an
				// earlier call, so scanning resumes from lastInputPos when it is at or after start
				// and before start+count; otherwise the whole inserted range is scanned from start.
				int startIteration = start <= lastInputPos && lastInputPos < start + count ? lastInputPos : start;
				for (int i = startIteration; i < start + count; i++) {
					char lastChar = s.charAt(i);
					Log.v(TAG, "onTextChanged: lastChar = " + lastChar);
					if (lastChar == '@') {
						mentionPos = i;
					}
					if (lastChar == '#') {
						hashTagPos = i;
					}
					if (lastChar == ' ' || lastChar == '\n') {
						endMentionFilter();
						endHashtagFilter();
						mentionPos = -1;
						hashTagPos = -1;
					} else {
						if (mentionPos != -1 && i >= mentionPos) {
							if (i == mentionPos) {
								currentMentsionFilter = "";
							}
							else {
								currentMentsionFilter = s.subSequence(mentionPos + 1, i + 1).toString();
							}
	
							applyMentionFilter();
						}
						if (hashTagPos != -1 && i >= hashTagPos) {
							Editable editable = etCaption.getText();
							// Any HashTagSpan at the '#' is removed because the tag is being
							// edited; it is added back when the filter ends.
							HashTagSpan[] spans = editable.getSpans(hashTagPos, hashTagPos + 1, HashTagSpan.class);
							for (HashTagSpan span : spans) {
								editable.removeSpan(span);
							}
							// The hashtag filter includes the leading '#', while the highlight
							// pattern built from it drops that first character.
							currentHashtagFilter = s.subSequence(hashTagPos, i + 1).toString();
							applyHashtagFilter();
	
						}
					}
				}
			}
			else {
				endMentionFilter();
				endHashtagFilter();
			}
			lastInputPos = inputPos;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Adapter for convert UserObject to ListView item
	 * 
	 */
	class SubscriberAdapter extends ArrayAdapter<UserObject> {
		private final LayoutInflater inflater;

		public SubscriberAdapter(Context context, LayoutInflater inflater, List<UserObject> objects) {
			super(context, R.layout.mention_item, objects);
			this.inflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			UserObject item;
			ViewHolder holder;
			item = getItem(position);
			if (v == null) {
				v = inflater.inflate(R.layout.mention_item, null);

				holder = new ViewHolder();
				holder.tvUser = (TextView) v.findViewById(R.id.tvUserName);
				holder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
				holder.ivPhoto = (CacheableImageView) v.findViewById(R.id.ivUserPhoto);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			holder.id = item.id;
			holder.position = position;
			if (item.photo != null) {
				imageLoader.loadImage(item.photo.getPhotoUrl106(), holder.ivPhoto, Storage.instance.smallImageLoadingOptions);
			}
			else {
				imageLoader.loadImage(getContext().getResources(), R.drawable.subscr_photo_stub_n, holder.ivPhoto);
			}
			holder.tvUser.setText(filterPattern != null ? addBoldSpans(item.name) : item.name);
			return v;
		}

	}

	/**
	 * Adapter for convert hash tag string to ListView item
	 * 
	 */
	class HashTagAdapter extends ArrayAdapter<String> {
		private final LayoutInflater inflater;

		public HashTagAdapter(Context context, LayoutInflater inflater, List<String> objects) {
			super(context, R.layout.mention_item, objects);
			this.inflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			String item;
			ViewHolder holder;
			item = getItem(position);
			if (v == null) {
				v = inflater.inflate(R.layout.mention_item, null);

				holder = new ViewHolder();
				holder.tvUser = (TextView) v.findViewById(R.id.tvUserName);
				holder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
				holder.ivPhoto = (CacheableImageView) v.findViewById(R.id.ivUserPhoto);
				holder.ivPhoto.setVisibility(View.GONE);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			holder.position = position;
			holder.tvUser.setText(filterPattern != null ? addBoldSpans(item) : item);
			return v;
		}
	}

	private Pattern buildFilterPattern(String filter) {
		// The filter is quoted, so regex characters typed by the user match literally. \b limits
		// matches to word starts, and the match ignores case.
		return Pattern.compile("(\\b" + Pattern.quote(filter) + ")", Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Needs filterPattern to be set; the adapters call this only when it is not null.
	 */
	public CharSequence addBoldSpans(CharSequence original) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(original);
		Matcher m = filterPattern.matcher(original);
		while (m.find()) {
			ssb.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	private void saveHashTagsToHistory() {
		// The empty default from emptySet() cannot be changed, so it is replaced with a TreeSet
		// before tags are added. This also covers an empty loaded history.
		if (hashTagObjects.isEmpty()) {
			hashTagObjects = new TreeSet<String>();
		}
		Editable editable = etCaption.getText();
		HashTagSpan[] spans = editable.getSpans(0, editable.length(), HashTagSpan.class);

		for (HashTagSpan span : spans) {
			int start = editable.getSpanStart(span);
			int end = editable.getSpanEnd(span);
			String hashTag = editable.subSequence(start, end).toString();
			hashTag = hashTag.trim();
			// A lone "#" is length 1 and is not stored.
			if (!hashTagObjects.contains(hashTag) && hashTag.length() > 1) {
				hashTagObjects.add(hashTag);
			}
		}
		// The history is written off the UI thread; the same set object is handed to the task.
		new AsyncTask<Set<String>, Void, Void>() {
			@Override
			protected Void doInBackground(Set<String>... params) {
				Set<String> history = params[0];
				Storage.instance.setHashTagHistory(history);
				return null;
			}
		}.execute(hashTagObjects);
	}

	private void loadHashTags() {
		new AsyncTask<Void, Void, Set<String>>() {
			@Override
			protected Set<String> doInBackground(Void... params) {
				return Storage.instance.getHashTagsHistory();
			}

			@Override
			protected void onPostExecute(Set<String> hashTags) {
				// The hash tag adapter exists only after this runs. Until then adapterHashtag is
				// null, and the code that uses it checks for that.
				hashTagObjects = hashTags;
				adapterHashtag = new HashTagAdapter(context, (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), 
						new ArrayList<String>(hashTagObjects));
				lvHastags.setAdapter(adapterHashtag);
				adapterHashtag.notifyDataSetChanged();
			}
		}.execute();
	}

	private void updateButtons() {
		imageLoader.loadImage(context.getResources(), mentionPos != -1 ? R.drawable.mention_s : R.drawable.mention_n, cbMention);
		imageLoader.loadImage(context.getResources(), hashTagPos != -1 ? R.drawable.hashtag_s : R.drawable.hashtag_n, cbHashTag);
	}

	/**
	 * Receives the result of the subscriptions request and fills the subscribers list
	 */
	private final OnReceiveResultListener registrationListener = new OnReceiveResultListener() {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Only a result for request type 40 with result code 3 fills the subscriber list;
			// other results are ignored.
			if (resultData != null && resultData.getInt("com.pelnonex.service.REQUEST_TYPE") == 40 && resultCode == 3) {
				userObjects = Storage.instance.subscribers;
				// A null subscriber list becomes empty, so the adapter always gets a list.
				if (userObjects == null) {
					userObjects = new ArrayList<UserObject>();
				}
				adapterSubscriptions = new SubscriberAdapter(context, (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE), userObjects);
				lvSubscriptions.setAdapter(adapterSubscriptions);
			}
		}

	};

	/**
	 * Created lazily and reused, so repeated calls return the same receiver with the listener
	 * attached.
	 */
	public DetachableResultsReceiver getReceiver() {
		if (serviceReceiver == null) {
			serviceReceiver = new DetachableResultsReceiver(new Handler());
			serviceReceiver.setListener(registrationListener);
		}
		return serviceReceiver;
	}
	
	public static class Builder {
		private Context context;
		private EditText et;
		private ListView lvSubscriptions;
		private ListView lvHashTags;
		private CacheableImageView cbMention;
		private CacheableImageView cbHashTag;
		private CharSequence text;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setEditText(EditText et) {
			this.et = et;
			return this;
		}
		
		public Builder setSubscriptionsListView(ListView lvSubscriptions) {
			this.lvSubscriptions = lvSubscriptions;
			return this;
		}
		
		public Builder setHashTagsListView(ListView lvHashTags) {
			this.lvHashTags = lvHashTags;
			return this;
		}
		
		public Builder setMentionButton(CacheableImageView cbMention) {
			this.cbMention = cbMention;
			return this;
		}
		
		public Builder setHashTagButton(CacheableImageView cbHashTag) {
			this.cbHashTag = cbHashTag;
			return this;
		}
		
		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}
		
		public MentionController build() {
			return new MentionController(this);
		}
	}
}

/*
 * Wraps the single search box at the top of the explore list. Unlike the other rows, it inflates
 * its view once, in the constructor, and keeps it, so getView always returns the same instance.
 * Callers act on that view through this class: they set or read the text, move focus and the soft
 * keyboard, show or hide the clear button, and attach text and editor listeners to the same
 * EditText.
 */
package com.pelnonex.adapters.explore;

import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;

public class SearchFieldRow  {

	private static class ViewHolder {
		EditText etSearch;
		ImageView ivClearSearch;
	}

	private View view;
	final Context context;
	final LayoutInflater inflater;
	/**
	 * Built eagerly so the constructor can fill it; it lives as long as the row and is never
	 * replaced.
	 */
	final ViewHolder holder = new ViewHolder();
	private View.OnClickListener clearSearchListener;

	public SearchFieldRow(Context context, LayoutInflater inflater, View.OnClickListener clearSearchListener) {
		this.context = context;
		this.inflater = inflater;
		this.clearSearchListener = clearSearchListener;
		
		view = inflate();
		holder.etSearch = (EditText) view.findViewById(R.id.etSearch);
		holder.etSearch.setTypeface(Storage.instance.getTypefaceHelveticaLight());

		holder.ivClearSearch = (ImageView) view.findViewById(R.id.ivClearSearch);
		// The clear button empties the text, hides itself through clearSearch, puts focus back in
		// the field with the keyboard, and only then forwards the click to the outside listener,
		// if one was given.
		holder.ivClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.etSearch.getEditableText().clear();
				clearSearch();
				setFocus();
				if (SearchFieldRow.this.clearSearchListener != null) {
					SearchFieldRow.this.clearSearchListener.onClick(v);
				}
			}
		});
		view.setTag(holder);
		// The search view always has id 0, whatever its list position.
		view.setId(0);
	}

	ViewGroup inflate() {
		return (ViewGroup) inflater.inflate(R.layout.stories_search_row, null);

	}


	/**
	 * Mode is an Android visibility constant such as View.VISIBLE or View.GONE; clearSearch hides
	 * the button again, so callers re-show it here.
	 */
	public void setSearchCancelBtnVisibility(int mode) {
		holder.ivClearSearch.setVisibility(mode);
	}

	public void clearSearch() {
		holder.etSearch.setText("");
		holder.ivClearSearch.setVisibility(View.GONE);
	}

	/**
	 * Does nothing unless the field has focus; otherwise it drops focus and hides the keyboard
	 * using the field's window token.
	 */
	public void clearFocus() {
		if (holder.etSearch.isFocused()) {
			holder.etSearch.clearFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(holder.etSearch.getWindowToken(), 0);
		}
	}

	/**
	 * toggleSoftInput with SHOW_FORCED flips the keyboard state rather than only showing it.
	 */
	public void setFocus() {
		holder.etSearch.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void setFocusListener(View.OnFocusChangeListener focusListener) {
		holder.etSearch.setOnFocusChangeListener(focusListener);
	}

	public void setText(String text) {
		holder.etSearch.setText(text);
	}

	public View getView() {
		return view;
	}

	/**
	 * Adds a watcher instead of replacing one, so each call stacks another TextWatcher on the
	 * field.
	 */
	public void setListForSearch(TextWatcher textWatcher) {
		holder.etSearch.addTextChangedListener(textWatcher);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
		holder.etSearch.setOnEditorActionListener(editorActionListener);
	}

	public int getViewType() {
		return ExploreAdapter.RowType.TYPE_SEARCH.ordinal();
	}

	/**
	 * Returns the current text as a String; it is empty after clearSearch.
	 */
	public String getText() {
		return holder.etSearch.getText().toString();
	}

}

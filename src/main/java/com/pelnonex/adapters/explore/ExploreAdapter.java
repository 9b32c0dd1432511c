/*
 * Shows explore content as a fixed set of six groups in an expandable list: suggestions, hashtags,
 * photos, stories, people and categories, in the order of GroupType. Each group position is a
 * GroupType ordinal that selects one of six Row lists, and every child query (item, view type,
 * count, view) is delegated to the Row at that child index. The add methods for photos, stories,
 * people and hashtags insert a GroupNameRow header before the first item, so those lists hold a
 * header plus their items. Group headers render as an invisible layout, so the only visible
 * structure comes from the child rows and the backgrounds set in getChildView.
 */
package com.pelnonex.adapters.explore;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelnonex.R;

import java.util.ArrayList;
import java.util.List;

public class ExploreAdapter extends BaseExpandableListAdapter{

	/**
	 * Each list holds the rows of one group; index 0 of photos, stories, peoples and hashtags is a
	 * header once anything has been added.
	 */
	List<Row> hashtags = new ArrayList<>();
	List<Row> photos = new ArrayList<>();
	List<Row> stories = new ArrayList<>();
	List<Row> peoples = new ArrayList<>();
	List<Row> categories = new ArrayList<>();
	List<Row> suggestions = new ArrayList<>();
	Context context;

	/**
	 * The declaration order sets the group positions: SUGGESTIONS is 0, HASHTAGS 1, PHOTOS 2,
	 * STORIES 3, PEOPLES 4, CATEGORIES 5.
	 */
	public enum GroupType{
		TYPE_SUGGESTIONS,
		TYPE_HASHTAGS,
		TYPE_PHOTOS,
		TYPE_STORIES,
		TYPE_PEOPLES,
		TYPE_CATEGORIES
	}

	/**
	 * Each ordinal is a child view type, 0 to 9. The list reuses a convertView only between rows
	 * that report the same type.
	 */
	public enum RowType{
		TYPE_SEARCH,
		TYPE_STORY_LEFT,
		TYPE_STORY_RIGHT,
		TYPE_STORY_SET,
		TYPE_PHOTO,
		TYPE_USER,
		TYPE_SUGGESTION,
		TYPE_LOAD_MORE,
		TYPE_GROUP_NAME,
		TYPE_HASHTAG,
	}

	private LayoutInflater inflater;

	public void clearPhoto() {
		photos.clear();
	}

	/**
	 * Removes only the first load-more row in the people list, if there is one. The removal
	 * happens after the loop ends, which avoids changing the list while iterating it.
	 */
	public void removeLoadMoreUsers() {
		int index = 0;
		boolean remove = false;
		for (Row r : peoples) {
			if (r.getViewType() == RowType.TYPE_LOAD_MORE.ordinal()) {
				remove = true;
				break;
			}
			index++;
		}

		if (remove) {
			peoples.remove(index);
		}
	}

	public void removeLoadMoreStories() {
		int index = 0;
		boolean remove = false;
		for (Row r : stories) {
			if (r.getViewType() == RowType.TYPE_LOAD_MORE.ordinal()) {
				remove = true;
				break;
			}
			index++;
		}
		if (remove) {
			stories.remove(index);
		}
	}

	public void removeLoadMorePhotos() {
		int index = 0;
		boolean remove = false;
		for (Row r : photos) {
			if (r.getViewType() == RowType.TYPE_LOAD_MORE.ordinal()) {
				remove = true;
				break;
			}
			index++;
		}
		if (remove) {
			photos.remove(index);
		}
	}

	public void removeLoadMoreHashtags() {
		int index = 0;
		boolean remove = false;
		for (Row r : hashtags) {
			if (r.getViewType() == RowType.TYPE_LOAD_MORE.ordinal()) {
				remove = true;
				break;
			}
			index++;
		}
		if (remove) {
			hashtags.remove(index);
		}
	}

	public void clearSuggestions() {
		suggestions.clear();
	}

	public ExploreAdapter(Context context){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.context = context;
		Log.d(getClass().getName(), "ExploreAdapter");
	}

	/**
	 * Clears the five content lists but leaves categories, which have their own clearCategories.
	 */
	public void clear(){
		photos.clear();
		stories.clear();
		peoples.clear();
		suggestions.clear();
		hashtags.clear();
	}


	public void clearCategories() {
		categories.clear();
	}

	public void addPhoto(Row tli) {
		if (photos.size() == 0) {
			// The header is added only when the list is empty, so after a clear the next add puts
			// the header back at index 0.
			photos.add(new GroupNameRow(context, inflater, context.getString(R.string.photos), false));
		}
		photos.add(tli);
	}


	public void addStory(Row tli) {
		if (stories.size() == 0) {
			// Stories pass true as the isCategories flag, which hides the header's delimiter view.
			stories.add(new GroupNameRow(context, inflater, context.getString(R.string.stories), true));
		}
		stories.add(tli);
	}

	public void addPeople(Row tli) {
		if (peoples.size() == 0) {
			peoples.add(new GroupNameRow(context, inflater, context.getString(R.string.peoples), false));
		}
		peoples.add(tli);
	}

	public void addHashtag(Row tli) {
		if (hashtags.size() == 0) {
			hashtags.add(new GroupNameRow(context, inflater, context.getString(R.string.hashtags), false));
		}
		hashtags.add(tli);
	}

	/**
	 * Inserts at pos, which must lie between 0 and the current size or List.add throws.
	 */
	public void addCategory(int pos, Row tli) {
		categories.add(pos, tli);
	}

	public void addCategory(Row tli) {
		categories.add(tli);
	}

	public void addSuggestion(Row tli) {
		suggestions.add(tli);
	}

	/**
	 * Counts whole lists, so header and load-more rows are included. For example, one photo and no
	 * people or stories gives 2: the header plus the photo.
	 */
	public int getSearchResultCount() {
		return peoples.size() + stories.size() + photos.size();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A group position outside 0 to 5 returns null and never reaches a list.
		return groupPosition == GroupType.TYPE_PHOTOS.ordinal() ? photos.get(childPosition).getItem() : 
			groupPosition == GroupType.TYPE_PEOPLES.ordinal() ? peoples.get(childPosition).getItem() : 
			groupPosition == GroupType.TYPE_STORIES.ordinal() ? stories.get(childPosition).getItem() :
			groupPosition == GroupType.TYPE_CATEGORIES.ordinal() ? categories.get(childPosition).getItem() :
			groupPosition == GroupType.TYPE_SUGGESTIONS.ordinal() ? suggestions.get(childPosition).getItem() :
			groupPosition == GroupType.TYPE_HASHTAGS.ordinal() ? hashtags.get(childPosition).getItem() : null;
	}

	@Override
	public int getChildTypeCount() {
		// Returns 10, one type per RowType; each row reports its own ordinal, so every type stays
		// below this count as the framework requires.
		return RowType.values().length;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return groupPosition == GroupType.TYPE_PHOTOS.ordinal() ? photos.get(childPosition).getViewType() :
			groupPosition == GroupType.TYPE_PEOPLES.ordinal() ? peoples.get(childPosition).getViewType() :
			groupPosition == GroupType.TYPE_STORIES.ordinal() ? stories.get(childPosition).getViewType() :
			groupPosition == GroupType.TYPE_CATEGORIES.ordinal() ? categories.get(childPosition).getViewType() :
			groupPosition == GroupType.TYPE_SUGGESTIONS.ordinal() ? suggestions.get(childPosition).getViewType() :
			groupPosition == GroupType.TYPE_HASHTAGS.ordinal() ? hashtags.get(childPosition).getViewType() : 0;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just the child index, so the same id is reused in every group and after
		// the list changes.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupPosition == GroupType.TYPE_PHOTOS.ordinal() ? photos.size() : 
			groupPosition == GroupType.TYPE_PEOPLES.ordinal() ? peoples.size() : 
			groupPosition == GroupType.TYPE_STORIES.ordinal() ? stories.size() :
			groupPosition == GroupType.TYPE_CATEGORIES.ordinal() ? categories.size() :
			groupPosition == GroupType.TYPE_SUGGESTIONS.ordinal() ? suggestions.size() :
			groupPosition == GroupType.TYPE_HASHTAGS.ordinal() ? hashtags.size() : 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;

		if(groupPosition == GroupType.TYPE_PHOTOS.ordinal()){
			view = photos.get(childPosition).getView(childPosition, convertView);
		} else if(groupPosition == GroupType.TYPE_PEOPLES.ordinal()){
			view = peoples.get(childPosition).getView(childPosition, convertView);
		} else if(groupPosition == GroupType.TYPE_STORIES.ordinal()){
			view = stories.get(childPosition).getView(childPosition, convertView);
		} else if(groupPosition == GroupType.TYPE_CATEGORIES.ordinal()){
			// categories and suggestions keep their own row backgrounds
			view = categories.get(childPosition).getView(childPosition, convertView);
			return view;
		} else if(groupPosition == GroupType.TYPE_SUGGESTIONS.ordinal()){
			view = suggestions.get(childPosition).getView(childPosition, convertView);
			return view;
		} else if(groupPosition == GroupType.TYPE_HASHTAGS.ordinal()){
			view = hashtags.get(childPosition).getView(childPosition, convertView);
		}

		if(view!=null){
			View rowContent = view.findViewById(R.id.move_del_row);
			View rowBottom = view.findViewById(R.id.row_content_delimiter_bottom);

			if(rowBottom!=null)rowBottom.setVisibility(View.GONE);

			// Example: with 3 rows, children 0 and 1 get the center background and child 2 gets
			// the bottom one plus a visible bottom delimiter. Both are set explicitly, so a
			// recycled view does not keep the previous row's state.
			int size = getChildrenCount(groupPosition);

			if(rowContent!=null){
				// Rows without a move_del_row view keep their own background. The delimiter is
				// hidden first and only shown again when this branch reaches the last row.
				if(childPosition+1<size){
					rowContent.setBackgroundResource(R.drawable.box_bg_center);
				} else {
					rowContent.setBackgroundResource(R.drawable.box_bg_bottom);
					if(rowBottom!=null)rowBottom.setVisibility(View.VISIBLE);
				}
			}
		}

		return view;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The group object is just its position; there is no per-group data beyond the lists.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return GroupType.values().length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A fresh invisible header is inflated on every call and convertView is ignored, so groups
		// have no visible title of their own.
		View v = inflater.inflate(R.layout.explore_type_invisible, null);
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Contract for every child row: a view type equal to a RowType ordinal, a view built from a
	 * possibly recycled convertView, and the data item returned by getChild.
	 */
	public interface Row{
		int getViewType();
		View getView(int position, View convertView);
		Object getItem();
	}
}

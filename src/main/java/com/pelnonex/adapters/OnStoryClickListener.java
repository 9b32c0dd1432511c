/*
 * Callback through which a tapped StoryObject is reported to its handler.
 */
package com.pelnonex.adapters;

import com.pelnonex.service.data.StoryObject;

public interface OnStoryClickListener {
	public void onStoryClick(StoryObject storyObject);
}

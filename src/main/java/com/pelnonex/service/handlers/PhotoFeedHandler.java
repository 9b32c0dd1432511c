/*
 * Loads a page of the photo feed, bounded by optional timestamps and limited to named blocks, and
 * merges it into the Storage singleton. A request for exactly one block goes to the watch-photos
 * list for "photo" or to the watch-likes list for "user_likes"; any other request updates the main
 * photo feed. When a maximum timestamp is given and the list already exists, the page is appended;
 * otherwise the page replaces the stored list.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoFeedObject;

import java.net.URL;

public class PhotoFeedHandler extends RequestHandler {

	private String[] blocks;
	/**
	 * Both bounds default to -1, which leaves that parameter off the query.
	 */
	private int timestampMin;
	private int timestampMax;
	
	public PhotoFeedHandler(Intent intent) {
		super(intent);
		timestampMin = intent.getIntExtra("com.pelnonex.service.EXTRA_MIN_TIMESTAMP", -1);
		timestampMax = intent.getIntExtra("com.pelnonex.service.EXTRA_MAX_TIMESTAMP", -1);
		blocks = intent.getStringArrayExtra("com.pelnonex.service.EXTRA_PHOTO_FEED_BLOCKS");
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("photofeed/", true);
		if (timestampMin != -1){
			builder.add("min_timestamp", timestampMin);
		}
		if (timestampMax != -1){
			builder.add("max_timestamp", timestampMax);
		}
		if (blocks != null && blocks.length > 0){
			// Joins the names with commas and no trailing comma, so {"photo","user_likes"} becomes
			// photo,user_likes.
			StringBuilder blocksBuilder = new StringBuilder();
			for (int i = 0; i < blocks.length; i++) {
				blocksBuilder.append(blocks[i]);
				if (i != blocks.length-1){
					blocksBuilder.append(',');
				}
			}
			builder.add("blocks", blocksBuilder.toString());
		}
		return builder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null){
			PhotoFeedObject object = null;
			try {
				object = JacksonParcer.getPhotoFeed(getRequest());
			} catch (JacksonParcer.WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (object == null) {
				sendErrorMessage(null);
			} else if (blocks != null && blocks.length == 1) {
				if (blocks[0].equals("photo")){
					if (timestampMax != -1 && Storage.instance.getWatchPhotos() != null){
						if (object.blocks != null){
							Storage.instance.getWatchPhotos().blocks.addAll(object.blocks);
						}
						// An empty or missing page forces more to false, whatever the server sent.
						if (object.blocks == null || object.blocks.size() == 0){
							object.more = false;
						}
						Storage.instance.getWatchPhotos().more = object.more;
						// The merged list is passed back through the setter rather than only being
						// changed in place.
						Storage.instance.setWatchPhotos(Storage.instance.getWatchPhotos());
					} else {
						Storage.instance.setWatchPhotos(object);
					}
				} else if (blocks[0].equals("user_likes")) {
					if (timestampMax != -1 && Storage.instance.getWatchLikes() != null){
						int size = Storage.instance.getWatchLikes().blocks.size();
						if (object.blocks != null){
							Storage.instance.getWatchLikes().blocks.addAll(object.blocks);
						}
						if (object.blocks == null || object.blocks.size() == 0){
							object.more = false;
						}
						Storage.instance.getWatchLikes().more = object.more;
						Storage.instance.setWatchLikes(Storage.instance.getWatchLikes());
						// Records the index where the new likes start: with 20 stored and 10
						// received it becomes 20, and a replacement resets it to 0.
						Storage.instance.lastUpdatedLikesItem = size;
					} else {
						Storage.instance.setWatchLikes(object);
						Storage.instance.lastUpdatedLikesItem = 0;
					}
				}
				Bundle result = new Bundle();
				result.putStringArray("com.pelnonex.service.EXTRA_PHOTO_FEED_BLOCKS", blocks);
				sendFinishedMessage(result);
			} else {
				if (timestampMax != -1 && Storage.instance.getPhotoFeed() != null){
					if (object.blocks != null){
						Storage.instance.getPhotoFeed().blocks.addAll(object.blocks);
					}
					if (object.blocks == null || object.blocks.size() == 0){
						object.more = false;
					}
					Storage.instance.getPhotoFeed().more = object.more;
					Storage.instance.setPhotoFeed(Storage.instance.getPhotoFeed());
				} else {
					Storage.instance.setPhotoFeed(object);
				}
				sendFinishedMessage();
			}
		}
	}
}

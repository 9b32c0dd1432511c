/*
 * Holds one story set as read from JSON: its stories, photos, Pinterest hashtags and a single
 * story. storycat and storiesCompleted carry no JSON annotation, and storiesCompleted starts at 0.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class StorySetObject {

    public static final String TAG = "whp.storysets";
    
    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;
    
    @JsonProperty("stories")
    public ArrayList<StoryObject> stories;

    public StoryCategoryObject storycat;

    @JsonProperty("photos")
    public ArrayList<PhotoObject> photos;

    public int storiesCompleted = 0;

    @JsonProperty("pinterest_hashtags")
    public String pinterestHashtags;

    @JsonProperty("story")
    public StoryObject story;
    
}

package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of stories; more tells whether another page follows.
 */
public class StoryList {

    @JsonProperty("more")
    public boolean more;

    @JsonProperty("list")
    public ArrayList<StoryObject> list;

}

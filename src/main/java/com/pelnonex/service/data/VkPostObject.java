/*
 * Holds the post id read from the post_id JSON key.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class VkPostObject {
    @JsonProperty("post_id")
    public int post_id;
}

/*
 * Holds a page of users with the server's more flag beside the list.
 */
package com.pelnonex.service.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserList {

	@JsonProperty("more")
	public boolean more;

	@JsonProperty("list")
	public ArrayList<UserObject> list;

}

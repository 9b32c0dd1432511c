/*
 * Checks a parsed photo feed against rules its blocks must meet, and logs each breach together
 * with the matching JSON fragment. checkPhotoFeed walks feed.blocks by index and reads the same
 * index of the node's "blocks" array, so node must be the JSON the feed was read from. Each
 * block's type decides which of its fields must be non-null. A missing block list or block type
 * stops the check at once; other breaches are all logged before false is returned.
 */
package com.pelnonex.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pelnonex.service.data.ContactObject;
import com.pelnonex.service.data.InviteObject;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoFeedObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.UserLikesObject;
import com.pelnonex.service.data.UserObject;

import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ResponseTester {

    /**
     * Returns true only when every block passes; a block whose type matches none of the names
     * below passes with no check at all.
     */
    public static boolean checkPhotoFeed(PhotoFeedObject feed, JsonNode node) {
        boolean status = true;
        // With no block list there is nothing to walk, so the check fails before touching node.
        if (feed.blocks == null) {
            Log.e("PhotoFeed_check", "blocks is null");
            return false;
        }
        for (int i = 0; i < feed.blocks.size(); i++) {
            PhotoFeedItemObject block = feed.blocks.get(i);
            // node must hold a "blocks" array in the same order as feed.blocks. blockNode is only
            // used to build log messages.
            JsonNode blockNode = node.get("blocks").get(i);

            // Returns at once instead of clearing status, because without a type no rule can be
            // chosen; the timestamp identifies the block in the log.
            if (block.type == null) {
                Log.e("PhotoFeed_check", "type is null with timestamp = " + block.timestamp);
                return false;
            }
            // Type names are compared ignoring case, so "Photo" and "PHOTO" also take this branch.
            if (block.type.equalsIgnoreCase("photo")) {
                if (block.photo == null) {
                    Log.e("PhotoFeed_check", "type = photo, photo is null, node : " + blockNode);
                    // status is cleared but the loop keeps going, so a single call logs every
                    // broken block rather than only the first.
                    status = false;
                }
            } else if (block.type.equalsIgnoreCase("user_likes")) {
                // A user_likes block needs its userLikes object, that object's user, and a photo
                // list with no null entries; each missing part is logged separately.
                if (block.userLikes == null) {
                    Log.e("PhotoFeed_check", "type = user_likes, user_likes ise null, node: " + blockNode);
                    status = false;
                } else {
                    UserLikesObject userLikes = block.userLikes;
                    if (userLikes.user == null) {
                        Log.e("PhotoFeed_check", "type = user_likes, userLikes.user is null, node: " + blockNode);
                        status = false;
                    }
                    if (userLikes.photos == null) {
                        Log.e("PhotoFeed_check", "type = user_likes, userLikes.photos is null, node: " + blockNode);
                        status = false;
                    } else {
                        for (int j = 0; j < userLikes.photos.size(); j++) {
                            PhotoObject photo = userLikes.photos.get(j);
                            if (photo == null) {
                                Log.e("PhotoFeed_check", "type = user_likes, photo is null, node: " + blockNode.get("user_likes").get("photos").get(j));
                                status = false;
                            }
                        }
                    }
                }
            } else if (block.type.equalsIgnoreCase("likes")) {
                // A "likes" block always fails, whatever it contains.
                Log.e("PhotoFeed_check", "Created new type: likes");
                status = false;
            } else if (block.type.equalsIgnoreCase("popular_users")) {
                // popular_users needs a list in which every user is non-null and carries a photo;
                // each failure is logged with its index j.
                if (block.popularUsers == null) {
                    Log.e("PhotoFeed_check", "type = popular_users, popularUsers is null, node: " + blockNode);
                    status = false;
                } else {
                    List<UserObject> popularUsers = block.popularUsers;
                    for (int j = 0; j < popularUsers.size(); j++) {
                        UserObject user = popularUsers.get(j);
                        if (user == null) {
                            Log.e("PhotoFeed_check",
                                "type = popular_users, popularUser is null (j = " + j + "), node: " + blockNode.get("popular_users").get(j));
                            status = false;
                        } else {
                            PhotoObject photo = user.photo;
                            if (photo == null) {
                                Log.e("PhotoFeed_check",
                                    "type = popular_user, photo is null (j = " + j + "), node: " + blockNode.get("popular_users").get(j));
                                status = false;
                            }
                        }
                    }
                }
            } else if (block.type.equalsIgnoreCase("nearby_users")) {
                // Same rules as popular_users, applied to the nearbyUsers list.
                if (block.nearbyUsers == null) {
                    Log.e("PhotoFeed_check", "type = nearby_users, nearbyUsers is null, node: " + blockNode);
                    status = false;
                } else {
                    List<UserObject> nearbyUsers = block.nearbyUsers;
                    for (int j = 0; j < nearbyUsers.size(); j++) {
                        UserObject user = nearbyUsers.get(j);
                        if (user == null) {
                            Log.e("PhotoFeed_check",
                                "type = nearby_users, nearbyUser is null (j = " + j + "), node: " + blockNode.get("nearby_users").get(j));
                            status = false;
                        } else {
                            PhotoObject photo = user.photo;
                            if (photo == null) {
                                Log.e("PhotoFeed_check",
                                    "type = nearby_users, photo is null (j = " + j + "), node: " + blockNode.get("nearby_users").get(j));
                                status = false;
                            }
                        }
                    }
                }
            } else if (block.type.equalsIgnoreCase("nearby_photos")) {
                // nearby_photos only needs a list with no null photos.
                if (block.nearbyPhotos == null) {
                    Log.e("PhotoFeed_check", "type = nearby_photos, nearbyPhotos is null, node: " + blockNode);
                    status = false;
                } else {
                    List<PhotoObject> nearbyPhotos = block.nearbyPhotos;
                    for (int j = 0; j < nearbyPhotos.size(); j++) {
                        PhotoObject photo = nearbyPhotos.get(j);
                        if (photo == null) {
                            // Unlike the other lists, this log prints the whole block node instead
                            // of the j-th element.
                            Log.e("PhotoFeed_check", "type = nearby_photos, nearbyPhoto is null (j = " + j + "), node: " + blockNode);
                            status = false;
                        }
                    }
                }
            } else if (block.type.equalsIgnoreCase("invite")) {
                // An invite block needs its invite, a users list, and a non-empty pic on every
                // contact.
                if (block.invite == null) {
                    Log.e("PhotoFeed_check", "type = invite, invite is null, node: " + blockNode);
                    status = false;
                } else {
                    InviteObject invite = block.invite;
                    if (invite.users == null) {
                        Log.e("PhotoFeed_check", "type = invite, invite.users is null, node: " + blockNode);
                        status = false;
                    } else {
                        List<ContactObject> users = invite.users;
                        for (int j = 0; j < users.size(); j++) {
                            ContactObject user = users.get(j);
                            if (user == null) {
                                Log.e("PhotoFeed_check",
                                    "type = invite, user is null (j = " + j + "), node: " + blockNode.get("invite").get(j));
                                status = false;
                            } else {
                                String pic = user.getPic();
                                // A null or zero-length pic fails the contact; a pic made only of
                                // spaces passes.
                                if (pic == null || TextUtils.isEmpty(pic)) {
                                    Log.e("PhotoFeed_check",
                                        "type = invite, pic is empty (j = " + j + "), node: " + blockNode.get("invite").get(j));
                                    status = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }
}

/*
 * Binds feed items to list rows. Only items with type id 0 are shown: their photo is drawn by a
 * PhotoBlockController, which is created with a new view and reused from a recycled view's tag.
 * Every other item becomes a hidden empty view. Before each bind, checkItem logs items whose type
 * id does not match their payload, or whose type id is unknown.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnonex.controllers.PhotoBlockController;
import com.pelnonex.service.data.PhotoFeedItemObject;

import java.util.List;

public class FeedPhotoAdapter extends ArrayAdapter<PhotoFeedItemObject> {
    private static final String TAG = "whp.FeedPhotoAdapter";
    private static final int TYPE_UNKNOWN   = 0;
    private static final int TYPE_PHOTO     = 1;

    private Activity activity;
    public List<PhotoFeedItemObject> objects;
    public  boolean fling = false;
    private AdapterScrollDetector scrollDetector;


    public FeedPhotoAdapter(Activity context, List<PhotoFeedItemObject> objects, AdapterScrollDetector scrollDetector) {
        // A resource id of 0 is passed because getView builds every row itself.
        super(context, 0, 0, objects);
        activity        = context;
        this.objects = objects;
        this.scrollDetector = scrollDetector;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null item is only logged and yields a null row view.
        PhotoFeedItemObject item = getItem(position);
        View rowView = null;

        if (item == null) {
            Log.e(TAG, "item is null!. pos = " + position);
        } else {
            // Only logs, so an inconsistent item is still bound according to its view type.
            checkItem(item, position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_PHOTO: {
                    PhotoBlockController controller;
                    if(convertView == null) {
                        controller = new PhotoBlockController(activity, scrollDetector);
                        convertView = controller.getView();
                    } else {

                        // Expects the recycled view's tag to hold the controller that built it;
                        // this holds because convertView only ever arrives with a matching view
                        // type.
                        controller = (PhotoBlockController)convertView.getTag();
                    }
                    // The controller reads item.photo, which checkItem has only logged, not
                    // checked for null.
                    controller.updatePhotoView(item.photo, position);
                    break;
                }
                case TYPE_UNKNOWN:
                default:
                    if(convertView == null) {
                        // A GONE placeholder keeps unsupported items in the adapter's count
                        // without showing them.
                        convertView = new View(getContext());
                        convertView.setVisibility(View.GONE);
                    }
                    break;
            }
            if(convertView != null) convertView.setId(position);
            rowView = convertView;
        }

        return rowView;

    }

    private void checkItem(PhotoFeedItemObject item, int pos){
        switch (item.getTypeId()) {

            case 0: { // photo
                if(item.photo == null) logIncorrectType(item, pos, "photo");
                break;
            }
            case 1: { // user likes
                if(item.userLikes == null) logIncorrectType(item, pos, "userLikes");
                break;
            }
            default: {
                Log.e(getClass().getName(),
                        "Unknown type. item type is " + item.getTypeId() + " " + item.type + " " + item.timestamp);
                break;
            }

        }
    }

    private void logIncorrectType(PhotoFeedItemObject item, int pos, String type){
        Log.e(TAG, type + " is incorrect! pos = " + pos +
                " type = " + item.type +
                " typeId = " + item.getTypeId() +
                " timestamp = " + item.timestamp);
    }

    @Override
    public int getViewTypeCount() {
        // Covers TYPE_UNKNOWN (0) and TYPE_PHOTO (1), the only values that getItemViewType
        // returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type id 1 (user likes) is not mapped here, so those items render as hidden placeholders
        // in this adapter.
        int type = getItem(position).getTypeId();
        int result = FeedPhotoAdapter.TYPE_UNKNOWN;
        switch (type){
            case 0: { // photo
                result = FeedPhotoAdapter.TYPE_PHOTO;
                break;
            }
        }
        return result;
    }

}

/*
 * Photo block variant that inflates its own rate layout and can swap the photo area for a waiting
 * placeholder.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnonex.R;
import com.pelnonex.adapters.AdapterScrollDetector;

public class RateBlockController extends PhotoBlockController {

    private View lPhotoBlock;

    private View lWaitStub;

    public RateBlockController(Activity activity, AdapterScrollDetector scrollDetector){
        super(activity, scrollDetector);
        setShowApproveControl(true);
    }

    @Override
    protected View createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root params are ignored until a container adds
        // the view.
        return inflater.inflate(R.layout.rate_block, null);
    }

    @Override
    protected void initPhotoView(View convertView) {
        super.initPhotoView(convertView);
        lPhotoBlock     = convertView.findViewById(R.id.lPhotoBlock);
        lWaitStub       = convertView.findViewById(R.id.rlWaitStub);
    }

    /**
     * Both views are bound in initPhotoView, so this method and hideWaitStub only work after it
     * has run. The two methods always leave exactly one of the two views visible.
     */
    public void showWaitStub(){
        lPhotoBlock.setVisibility(View.GONE);
        lWaitStub.setVisibility(View.VISIBLE);
    }

    public void hideWaitStub(){
        lPhotoBlock.setVisibility(View.VISIBLE);
        lWaitStub.setVisibility(View.GONE);
    }
}

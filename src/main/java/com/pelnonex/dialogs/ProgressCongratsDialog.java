/*
 * Shows a full-screen translucent congratulation dialog and offers a link that opens a settings
 * screen. When the fragment is created, it starts the service intent from
 * getSetProgressCongratsToZeroIntent using the host activity's receiver; the dialog view is built
 * separately in onCreateDialog. Every dismissal, whether through the link or otherwise, is
 * forwarded to an optional listener set by the caller.
 */
package com.pelnonex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.activity.MenuBaseActivity;

public class ProgressCongratsDialog extends DialogFragment {

    public static final String TAG = "whp." + ProgressCongratsDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is sent in onCreate rather than onCreateDialog, so it fires once per fragment
        // creation, before any view exists.
        sendCongratsShown();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.profile_progress_complete);
        ImageLoader imageLoader = ImageLoader.getWrappedInstance(getActivity());
        CacheableImageView ivCover = (CacheableImageView) dialog.findViewById(R.id.ivCover);
        imageLoader.loadImage(getResources(), R.drawable.profile_progress_gift, ivCover);
        // setHelvetica and setHelveticaBold skip null views, so a layout without one of these text
        // views still builds. tvNewFacilities is used after the call, so it must exist.
        setHelveticaBold((TextView) dialog.findViewById(R.id.tvProfile));
        setHelvetica((TextView) dialog.findViewById(R.id.tvComplete));
        setHelveticaBold((TextView) dialog.findViewById(R.id.tvDescription));
        TextView tvNewFacilities = (TextView) dialog.findViewById(R.id.tvNewFacilities);
        setHelvetica(tvNewFacilities);
        tvNewFacilities.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNewFacilities();
            }
        });
        return dialog;
    }

    private void showNewFacilities() {
        Intent intent = new Intent(getActivity(), AwesomeSettingsActivity.class);
        startActivity(intent);
        // Dismissing after starting the activity also triggers onDismiss and the optional
        // listener.
        dismiss();
    }

    private void sendCongratsShown() {
        // The host must be a MenuBaseActivity; any other activity throws ClassCastException. The
        // reply goes to that activity's receiver, not to this fragment.
        Intent intent = Intents.getSetProgressCongratsToZeroIntent(getActivity(), ((MenuBaseActivity) getActivity())
                .getReceiver());
        getActivity().startService(intent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; without one, dismissal runs only the framework handling. It is
        // a plain field, so a fragment recreated by the system has no listener until one is set
        // again.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private OnDismissListener onDismissListener;

    public interface OnDismissListener {

        void onDismiss();
    }

    private void setHelvetica(TextView view) {
        if (view != null) {
            view.setTypeface(Storage.instance.getTypefaceHelvetica());
        }
    }

    private void setHelveticaBold(TextView view) {
        if (view != null) {
            // Typeface.BOLD is passed as the style too, so bold is applied even when the loaded
            // face is not itself bold.
            view.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
        }
    }

}

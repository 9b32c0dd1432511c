/*
 * Builds the app's ready-made dialogs: short picture-only notices, email, password and name forms,
 * delete and report confirmations, help and tutorial screens, and a feed help panel. Most builders
 * start from a shared no-title transparent dialog or a plain Dialog, look up views from a layout,
 * apply the Helvetica typeface taken from Storage.instance, and load drawables through
 * ImageLoader. Form dialogs validate input locally before calling the caller's listener. On
 * invalid input they show an error on the TransparentDialog. Several forms also register a
 * clock-visibility listener that hides their buttons while the clock is shown. The returned dialog
 * is not shown here, so the caller calls show() and, for forms that stay open after Done, also
 * dismisses it.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.data.PhotoFeedCountersObject;
import com.pelnonex.view.EditTextMultilineAction;
import com.pelnonex.view.TransparentDialog;

public class Dialogs {

    public interface OnPostImageListener {
        void onPostClicked(String imageTitle, int privacyId);
    }

    /**
     * The two strings mean different things per dialog. Email-only dialogs pass null as the second
     * argument, password-only dialogs pass null as the first, the compose dialog passes the
     * message body first, and the name dialog passes first and last name.
     */
    public interface OnDoneListener {
        void onDoneClicked(String email, String passw);
    }

    /**
     * Used here only by the change-password dialog, which passes null for the email and does not
     * read the boolean that comes back.
     */
    public interface OnDoneReturnListener {
        boolean onDoneClicked(String email, String passw);
    }


    /**
     * Base for most TransparentDialog builders: no title bar, cancelable, content taken from the
     * given layout. The title feature is requested before setContentView because Android rejects
     * requestWindowFeature once content has been added. Callers that must not close on back
     * override cancelable afterwards.
     */
    public static TransparentDialog getBaseDialog(Context context, int layoutId) {
        TransparentDialog dialog = new TransparentDialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(layoutId);
        return dialog;
    }

    /**
     * Picture-only notice with two images. The context is cast to Activity for ImageLoader, so a
     * non-Activity context throws ClassCastException here.
     */
    public static TransparentDialog getSavePhotoDialog(Context context) {
        TransparentDialog dialog = getBaseDialog(context,R.layout.save_photo_glyph);
        dialog.setCancelable(true);


        // ImageLoader loads the drawables into CacheableImageViews rather than the layout setting
        // them directly. The same loader serves both images below.
        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        CacheableImageView iv = (CacheableImageView)dialog.findViewById(R.id.ivPhone);
        imageLoader.loadImage(context.getResources(), R.drawable.save_photo,iv);

        iv = (CacheableImageView)dialog.findViewById(R.id.ivPhotoPict);
        imageLoader.loadImage(context.getResources(), R.drawable.save_photo_pict, iv);

        return dialog;

    }



    /**
     * Notice that instructions were sent. It shows an envelope image and a caption in Helvetica.
     * The context must be an Activity because of the cast below.
     */
    public static TransparentDialog getSentInstructionsDialog(Context context){
        TransparentDialog dialog = getBaseDialog(context, R.layout.send_instructions);

        TextView tvCaption = (TextView) dialog.findViewById(R.id.tvCaption);
        tvCaption.setTypeface(Storage.instance.getTypefaceHelvetica());

        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        CacheableImageView iv = (CacheableImageView)dialog.findViewById(R.id.ivEnvelope);
        imageLoader.loadImage(context.getResources(), R.drawable.settings_envelope_n, iv);

        return dialog;
    }


    /**
     * Non-cancelable glyph that shows the given caption and closes itself. Because the back key
     * cannot close it, the delayed dismiss registered below is the only way this code closes it.
     */
    public static TransparentDialog getImagePostingGlyphDialog(Context context, String text) {
        TransparentDialog dialog = getBaseDialog(context, R.layout.post_photo_glyph);
        dialog.setCancelable(false);

        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        CacheableImageView iv = (CacheableImageView)dialog.findViewById(R.id.ivGlyph);
        imageLoader.loadImage(context.getResources(), R.drawable.post_photo_glyph_n, iv);

        final TextView textView = (TextView)dialog.findViewById(R.id.tvCaption);
        textView.setText(text);
         textView.setTypeface(Storage.instance.getTypefaceHelvetica());

        // The timer starts on show, not at build time, so the 1200 ms count from when the dialog
        // appears. Calling show() again later starts another timer.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Posting through the caption view runs the dismiss on that view's UI thread after
                // 1200 ms, without a separate Handler.
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        dialog.dismiss();
                    }
                },1200);
            }
        });

        return dialog;
    }

    /**
     * Non-cancelable glyph for deleting a photo. No button or timer closes it here, so the caller
     * must dismiss it.
     */
    public static TransparentDialog getImageDeletingGlyphDialog(Context context){
        TransparentDialog dialog = getBaseDialog(context, R.layout.delete_photo_glyph);

        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        CacheableImageView iv = (CacheableImageView)dialog.findViewById(R.id.ivDeletePhotoGlyph);
        imageLoader.loadImage(context.getResources(), R.drawable.delete_photo_glyph, iv);

        dialog.setCancelable(false);
        return  dialog;
    }


    /**
     * Non-cancelable heart glyph for liking a photo. The caller owns dismissing it, because it
     * cannot be cancelled and has no close control.
     */
    public static TransparentDialog getImageLikingGlyphDialog(Context context) {

        TransparentDialog dialog = getBaseDialog(context, R.layout.like_photo_glyph);
        CacheableImageView iv  = (CacheableImageView)dialog.findViewById(R.id.ivHeart);

        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        imageLoader.loadImage(context.getResources(), R.drawable.like_photo_glyph, iv);

        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Non-cancelable notice that a comment is too long. It shows only an image, so the caller must
     * dismiss it.
     */
    public static TransparentDialog getCommentTooLongGlyphDialog(Context context) {
        TransparentDialog dialog = getBaseDialog(context, R.layout.too_long_glyph);
        dialog.setCancelable(false);


        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        CacheableImageView iv = (CacheableImageView)dialog.findViewById(R.id.ivTooLong);
        imageLoader.loadImage(context.getResources(), R.drawable.too_long_glyph, iv);

        return dialog;
    }


    /**
     * Single-field email form. A valid address goes to the listener with a null password. The
     * dialog is left open, so the caller closes it or reacts. An invalid or empty address shows
     * the error text and the listener is not called.
     */
    public static TransparentDialog getChangeEmailDialog(Context context,final OnDoneListener doneClickListener) {

        final TransparentDialog dialog = getBaseDialog(context, R.layout.set_email);
        final EditText etEmail = (EditText)dialog.findViewById(R.id.etEmail);

        // The typeface is applied to the field's parent group, so every text view in that group
        // gets Helvetica, not only the field.
        PelnoNexApplication.setAppFont((ViewGroup)etEmail.getParent(), Storage.instance.getTypefaceHelvetica());


        Button bdone  = (Button)dialog.findViewById(R.id.bDone);
        bdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEmailValid(etEmail)){
                    if(doneClickListener!=null)
                        doneClickListener.onDoneClicked(etEmail.getEditableText().toString(),null);
                }
                else{
                    dialog.showError(Storage.instance.getString(R.string.doesnt_look_like_a_valid_email_Dialogs_java));
                }
            }
        });

        return dialog;
    }


    /**
     * Full-screen compose form built on the platform Theme instead of getBaseDialog's transparent
     * style. It repeats the no-title, setContentView and cancelable steps in the order Android
     * requires.
     */
    public static TransparentDialog getComposeEmailDialog(Context context,final OnDoneListener doneClickListener) {

        final TransparentDialog dialog = new TransparentDialog(context,android.R.style.Theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.compose_email);
        dialog.setCancelable(true);

        final EditTextMultilineAction etEmail = (EditTextMultilineAction)dialog.findViewById(R.id.etEmailBody);

        PelnoNexApplication.setAppFont((ViewGroup)etEmail.getParent(), Storage.instance.getTypefaceHelvetica());

        Button bdone  = (Button)dialog.findViewById(R.id.bSend);
        // The body is sent without any validation, so empty text reaches the listener too. It goes
        // in the listener's email parameter with a null second argument. The dialog closes right
        // after, whether or not a listener was given.
        bdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(doneClickListener!=null)
                    doneClickListener.onDoneClicked(etEmail.getEditableText().toString(),null);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Email form with Done and Cancel. Unlike the change-email dialog, a valid Done closes it.
     * Because cancelable is set false at the end, the back key cannot close it and only the two
     * buttons can.
     */
    public static TransparentDialog getAddEmailDialog(final Context context, final OnDoneListener doneClickListener) {
        final TransparentDialog dialog = getBaseDialog(context, R.layout.add_email);

        final EditText etEmail = (EditText)dialog.findViewById(R.id.etEmail);
        Button bdone  = (Button)dialog.findViewById(R.id.bDone);
        Button bcancel  = (Button)dialog.findViewById(R.id.bCancel);

        PelnoNexApplication.setAppFont((ViewGroup)etEmail.getParent(), Storage.instance.getTypefaceHelvetica());

        bdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEmailValid(etEmail)){
                    if(doneClickListener!=null)
                        doneClickListener.onDoneClicked(etEmail.getEditableText().toString(),null);

                    // The keyboard is hidden before the dismiss, using the button's window token
                    // while the view is still attached, so the soft keyboard does not stay on
                    // screen after the dialog goes.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                    dialog.dismiss();
                }
                else{
                    dialog.showError(Storage.instance.getString(R.string.doesnt_look_like_a_valid_email_Dialogs_java));
                }
            }
        });

        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        // This overrides the true set by getBaseDialog. It must come after that call for the form
        // to ignore the back key.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Email-and-password sign-in form. The listener receives both strings after local checks pass.
     * The dialog stays open showing the clock, so the caller must hide the clock or dismiss when
     * the request ends.
     */
    public static TransparentDialog getSetEmailDialog(final Context context, final OnDoneListener doneClickListener, final View.OnClickListener cancelClickListener) {

        final TransparentDialog dialog = getBaseDialog(context, R.layout.set_email_passw);


        final EditText etEmail = (EditText)dialog.findViewById(R.id.etEmail);
        final EditText etPassw = (EditText)dialog.findViewById(R.id.etPassword);


        final Button bcancell  = (Button)dialog.findViewById(R.id.bCancel);
        final Button bdone  = (Button)dialog.findViewById(R.id.bDone);

        PelnoNexApplication.setAppFont((ViewGroup)etEmail.getParent(), Storage.instance.getTypefaceHelvetica());

        // When the clock becomes visible, both buttons become INVISIBLE so they keep their space
        // and cannot be tapped again mid-request. Both come back when the clock is hidden.
        dialog.setClockChangedVisibilityListener(new TransparentDialog.ClockChangedVisibilityListener() {
            @Override
            public void onClockVisibilityChanged(boolean visible) {
                if(visible){ bdone.setVisibility(View.INVISIBLE); bcancell.setVisibility(View.INVISIBLE);}
                else {bdone.setVisibility(View.VISIBLE);bcancell.setVisibility(View.VISIBLE);}
            }
        });

        bdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isEmailPasswValid shows its own error on failure, so no else branch is needed
                // here.
                if(isEmailPasswValid(etEmail.getEditableText(),etPassw.getEditableText(),dialog)){
                    // The clock is shown only when someone will receive the data. Without a
                    // listener, Done does nothing visible after passing the checks.
                    if(doneClickListener!=null){
                        dialog.showClock();
                        doneClickListener.onDoneClicked(etEmail.getEditableText().toString(),etPassw.getEditableText().toString());
                    }


                }

            }
        });

        // The caller's cancel callback runs before dismiss, so it still sees the dialog's views
        // intact.
        bcancell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelClickListener!=null)
                    cancelClickListener.onClick(v);
                dialog.dismiss();
            }
        });




        return dialog;
    }




    /**
     * Password-only form. It is not cancelable, so only Cancel closes it, and a valid Done leaves
     * it open. Done passes null as the email and the password as the second argument. Unlike the
     * sign-in form, Done does not show the clock here.
     */
    public static TransparentDialog getEnterPasswDialog(final Context context,final OnDoneListener doneClickListener, final View.OnClickListener cancelClickListener) {

        final TransparentDialog dialog = getBaseDialog(context,R.layout.set_passw);
        dialog.setCancelable(false);

        final EditText etPassw = (EditText)dialog.findViewById(R.id.etPassword);

        PelnoNexApplication.setAppFont((ViewGroup)etPassw.getParent(), Storage.instance.getTypefaceHelvetica());

        final Button bcancel  = (Button)dialog.findViewById(R.id.bCancel);
        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelClickListener!=null)
                    cancelClickListener.onClick(v);
                dialog.dismiss();
            }
        });

        final Button bdone  = (Button)dialog.findViewById(R.id.bDone);
        bdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a fixed valid address is passed so only the password gets checked
                if(isEmailPasswValid("someone@mail.example",etPassw.getEditableText(),dialog)) {
                    if (doneClickListener != null)
                        doneClickListener.onDoneClicked(null, etPassw.getEditableText().toString());

                }
            }
        });

        dialog.setClockChangedVisibilityListener(new TransparentDialog.ClockChangedVisibilityListener() {
            @Override
            public void onClockVisibilityChanged(boolean visible) {
                if(visible){ bdone.setVisibility(View.INVISIBLE); bcancel.setVisibility(View.INVISIBLE);}
                else {bdone.setVisibility(View.VISIBLE);bcancel.setVisibility(View.VISIBLE);}
            }
        });


        return dialog;
    }

    /**
     * Checks the email first and the password only if the email passes. It shows exactly one error
     * per failing call. Valid password lengths are 6 to 16 inclusive: length 5 shows the too-short
     * error, 16 returns true, and 17 shows the too-long error. An empty or null-free but blank
     * password fails as too short.
     */
    static boolean isEmailPasswValid(CharSequence email, CharSequence passw, TransparentDialog dialog){


        boolean res = false;
        if(isEmailValid(email)){
            if(passw.length()<6 ){
                dialog.showError(Storage.instance.getString(R.string.please_use_at_least_6_characters_password_Dialogs_java));
            }
            else if(passw.length()>16){
                dialog.showError(Storage.instance.getString(R.string.you_cant_use_more_than_16_characters_password_Dialogs_java));
            }
            else{
                res = true;
            }
        }
        else{
            dialog.showError(Storage.instance.getString(R.string.doesnt_look_like_a_valid_email_Dialogs_java));
        }

        return res;
    }

    /**
     * Patterns.EMAIL_ADDRESS must match the whole sequence, so an empty string or one with leading
     * spaces fails.
     */
    static boolean isEmailValid(CharSequence email)
    { return Patterns.EMAIL_ADDRESS.matcher(email).matches();}

    /**
     * Same check, reading the field's current text.
     */
    static boolean isEmailValid(EditText etEmail)
    { return Patterns.EMAIL_ADDRESS.matcher(etEmail.getEditableText().toString()).matches();}

    /**
     * Non-cancelable form to set a new password for the named user. Only the password length is
     * checked. After a valid Done the clock is shown, even with no listener, and the dialog stays
     * open, so the caller must dismiss it. The listener's return value is not read here.
     */
    public static TransparentDialog getChangePasswordDialog(Context context, String user, final OnDoneReturnListener doneListener) {
        final TransparentDialog resetPwdDialog = getBaseDialog(context, R.layout.reset_password_lay);

        resetPwdDialog.setCancelable(false);
        final EditText etPwd = (EditText)resetPwdDialog.findViewById(R.id.etPassword);

        PelnoNexApplication.setAppFont((ViewGroup)etPwd.getParent(), Storage.instance.getTypefaceHelvetica());

        final Button done = (Button) resetPwdDialog.findViewById(R.id.bDone);


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a fixed valid address is passed so only the password gets checked
                if(isEmailPasswValid("someone@mail.example",etPwd.getEditableText().toString(),resetPwdDialog)) {
                    if (doneListener != null) {
                        doneListener.onDoneClicked(null, etPwd.getEditableText().toString());

                    }
                    // The clock is shown after the listener call, not before as in the sign-in
                    // form. A listener that reacts at once therefore runs while Done is still
                    // visible.
                    resetPwdDialog.showClock();
                }
            }
        });



        TextView tvUserName = (TextView)resetPwdDialog.findViewById(R.id.tvUserName);
        tvUserName.setText(user);

        // Only Done is toggled, because this layout's handler uses no Cancel button.
        resetPwdDialog.setClockChangedVisibilityListener(new TransparentDialog.ClockChangedVisibilityListener() {
            @Override
            public void onClockVisibilityChanged(boolean visible) {
                if(visible)
                    done.setVisibility(View.INVISIBLE);
                else
                    done.setVisibility(View.VISIBLE);

            }
        });

        return resetPwdDialog;
    }

    /**
     * First and last name form, with the given names prefilled when non-null. The first-name field
     * is looked up under the etEmail id and the last-name field under etPassword, so this layout
     * shares ids with the email forms. Input type is set to plain text with sentence
     * capitalisation, replacing whatever the layout gave.
     */
    public static TransparentDialog getChangeNameDialog(Context context, final OnDoneListener doneClickListener, final View.OnClickListener cancelClickListener,String fName, String lName) {

        final TransparentDialog dialog = getBaseDialog(context,R.layout.set_name);


        final EditText etFName = (EditText)dialog.findViewById(R.id.etEmail);
        etFName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES| InputType.TYPE_CLASS_TEXT);
        if(fName!=null)
            etFName.setText(fName);
        // Focus starts on the first name so the keyboard targets it.
        etFName.requestFocus();
        final EditText etLName = (EditText)dialog.findViewById(R.id.etPassword);
        etLName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES| InputType.TYPE_CLASS_TEXT);
        if(lName!=null)
            etLName.setText(lName);

        // Done is set on the last field so the keyboard action below can submit the form.
        etLName.setImeOptions(EditorInfo.IME_ACTION_DONE);

        final Button bcancell  = (Button)dialog.findViewById(R.id.bCancel);
        final Button bdone  = (Button)dialog.findViewById(R.id.bDone);

        PelnoNexApplication.setAppFont((ViewGroup)etFName.getParent(), Storage.instance.getTypefaceHelvetica());



        dialog.setClockChangedVisibilityListener(new TransparentDialog.ClockChangedVisibilityListener() {
            @Override
            public void onClockVisibilityChanged(boolean visible) {
                if(visible){ bdone.setVisibility(View.INVISIBLE); bcancell.setVisibility(View.INVISIBLE);}
                else {bdone.setVisibility(View.VISIBLE);bcancell.setVisibility(View.VISIBLE);}
            }
        });

        // One handler serves both the Done button and the keyboard action, so both paths apply the
        // same checks. Each name must be 1 to 49 characters: 0 or 50 characters shows the error.
        // For example, "Ann" and "Lee" pass, an empty last name fails. On success the clock is
        // shown only if a listener exists, and the dialog stays open.
        final View.OnClickListener onDoneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(etFName.getEditableText().length()<50 && etFName.getEditableText().length()>0 &&
                        etLName.getEditableText().length()<50 && etLName.getEditableText().length()>0) {
                    if (doneClickListener != null) {
                        dialog.showClock();
                        doneClickListener.onDoneClicked(etFName.getEditableText().toString(), etLName.getEditableText().toString());
                    }

                }
                else{
                    dialog.showError(Storage.instance.getString(R.string.enter_your_first_and_last_name_Dialogs_java));
                }

            }
        };

        bdone.setOnClickListener(onDoneClickListener);

        // Submits on the IME Done action. It also submits on a hardware Enter, which arrives with
        // actionId 0 and a key event. Handled cases return true so the editor does not run its
        // default action. Others return false.
        etLName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // A hardware Enter can arrive with a null event on some paths. The null check
                // keeps the second branch from throwing.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    onDoneClickListener.onClick(textView);
                else if (actionId == 0 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    onDoneClickListener.onClick(textView);
                else
                    return false;
                return true;
            }
        });

        // Runs the caller's cancel callback first, then closes.
        bcancell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelClickListener!=null)
                    cancelClickListener.onClick(v);
                dialog.dismiss();
            }
        });


        return dialog;
    }

    /**
     * Delete confirmation on a plain Dialog with the transparent style. Delete calls the listener
     * with the dialog and which = 0, and this handler does not close the dialog. Cancel calls
     * cancel(), so any OnCancelListener set by the caller runs, and so does the back key, since
     * the dialog is cancelable.
     */
    public static Dialog getShureDeleteDialog(Context context,final DialogInterface.OnClickListener deleteListener) {

        final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.delete_photo_dialog);


        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(Storage.instance.getTypefaceHelvetica());


        View bDel = dialog.findViewById(R.id.bDelete);
        bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteListener.onClick(dialog, 0);

            }
        });

        TextView tvDelete = (TextView)dialog.findViewById(R.id.tvDelete);
        tvDelete.setTypeface(Storage.instance.getTypefaceHelvetica());

        View bCancel = dialog.findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        TextView tvCancel = (TextView)dialog.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(Storage.instance.getTypefaceHelvetica());

        return  dialog;

    }

    /**
     * Report confirmation. Unlike the delete dialog, its confirm button calls the listener with
     * which = 0 and then cancels the dialog itself. So the caller's OnCancelListener runs on
     * confirm as well as on Cancel.
     */
    public static Dialog getReportDialog(final Context context, final DialogInterface.OnClickListener deleteListener) {

        final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.report_dialog);


        dialog.findViewById(R.id.bDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteListener.onClick(dialog, 0);

                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.bCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        return  dialog;

    }

    /**
     * Notice that the follow limit was reached. It has a single button that cancels it, and the
     * back key also closes it.
     */
    public static Dialog getFollow1kLimitDialog(final Context context) {

        final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.follow_limit_dialog);


        TextView tvDescription = (TextView)dialog.findViewById(R.id.tvDescription);
        tvDescription.setTypeface(Storage.instance.getTypefaceHelvetica());

        Button bCancel = (Button) dialog.findViewById(R.id.bCancel);
        bCancel.setTypeface(Storage.instance.getTypefaceHelvetica());
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        return  dialog;

    }

    /**
     * Notice that a story has ended. There is no button, so on-screen close happens only through
     * the cancelable back key or by the caller. The title uses the bold Helvetica face plus a BOLD
     * style flag.
     */
    public static Dialog getStoryClosedDialog(final Context context) {

        final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.story_is_over_dialog);

        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        CacheableImageView ivIcon = (CacheableImageView) dialog.findViewById(R.id.ivIcon);
        imageLoader.loadImage(context.getResources(), R.drawable.ic_story_is_over_old, ivIcon);

        TextView tvTitle  = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);

        TextView tvDescription = (TextView)dialog.findViewById(R.id.tvDescription);
        tvDescription.setTypeface(Storage.instance.getTypefaceHelvetica());

        return  dialog;

    }

    /**
     * Standard AlertDialog whose only exit is OK. Because setCancelable(false) is set, the back
     * key does not close it.
     */
    public static AlertDialog getNoInternetDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(Storage.instance.getString(R.string.no_internet_connection_Dialogs_java)).setPositiveButton(Storage.instance.getString(R.string.ok_Dialogs_java), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                    }
                });

        AlertDialog alertDialog = builder.create();
        return  alertDialog;
    }

    /**
     * Notice built around a heart image and a close icon that dismisses it. getAwesomeNeedDialog
     * reuses it, so its view ids must stay in that layout.
     */
    public static Dialog getAwesomeAleradyDialog(final Context context) {

        final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.awsome_already_dialog);


        TextView tvText  = (TextView)dialog.findViewById(R.id.tvText);
        tvText.setTypeface(Storage.instance.getTypefaceHelvetica());


        // The click listener is attached before the image loads, so the close icon works even
        // while its drawable is still loading.
        CacheableImageView ivClose = (CacheableImageView) dialog.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
        imageLoader.loadImage(context.getResources(), R.drawable.ic_close_button, ivClose);


        CacheableImageView ivHeart = (CacheableImageView) dialog.findViewById(R.id.ivHeart);
        imageLoader.loadImage(context.getResources(), R.drawable.heart_red_medium, ivHeart);


        return  dialog;

    }

    /**
     * Non-cancelable "posting" glyph using the generic glyph layout. It puts the posting icon
     * above the text and closes only when the caller dismisses it.
     */
    public static Dialog getPostingGlyph(Context context) {

        Dialog dialog = new Dialog(context, R.style.ThemeDialogCustomTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.glyph);

        // The layout's glyph block is turned visible here, so the shared layout can keep it hidden
        // for other uses.
        View lGlyph = dialog.findViewById(R.id.lGlyph);
        lGlyph.setVisibility(View.VISIBLE);

        TextView tvGlyph  = (TextView)dialog.findViewById(R.id.tvGlyph);
        tvGlyph.setTypeface(Storage.instance.getTypefaceHelvetica());
        tvGlyph.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_posting,0,0);
        tvGlyph.setText(R.string.posting);
        // getDimensionPixelSize already returns pixels, so the size is applied in COMPLEX_UNIT_PX
        // to avoid a second scaling by density or font scale.
        int size = context.getResources().getDimensionPixelSize(R.dimen.posting_text_size);
        tvGlyph.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);

        return  dialog;

    }

    /**
     * Starts from getAwesomeAleradyDialog and changes its text. It reveals the extra view and the
     * "become" link, and routes taps on the link to the caller's listener. The heart, close icon
     * and cancelable setting are inherited. The link's listener does not dismiss the dialog.
     */
    public static Dialog getAwesomeNeedDialog(Context context, View.OnClickListener becomeClickListener) {
        Dialog dialog = getAwesomeAleradyDialog(context);

        TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
        tvText.setText(R.string.awesome_dialog_need_awsome);

        View view = dialog.findViewById(R.id.view) ;
        view.setVisibility(View.VISIBLE);

        TextView tvBecome = (TextView)dialog.findViewById(R.id.tvBecome);
        tvBecome.setVisibility(View.VISIBLE);
        tvBecome.setTypeface(Storage.instance.getTypefaceHelvetica());
        tvBecome.setOnClickListener(becomeClickListener);

        return dialog;
    }

    /**
     * Full-screen translucent progress overlay. It is not cancelable, so the back key cannot close
     * it and the caller must dismiss it when the work ends.
     */
    public static Dialog getLockedProgressDialog(Context context) {
        Dialog progressDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Full-screen promo sheet. Tapping any of the four margin views around the content dismisses
     * it, and the back key also closes it. Taps on the content itself are not handled here.
     */
    public static Dialog getPromoInfoDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.photo_promo_info);
        dialog.setCancelable(true);
        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvPromoTitle);
        TextView tvInfo = (TextView)dialog.findViewById(R.id.tvInfo);

        final Typeface helvetica = Storage.instance.getTypefaceHelvetica();
        tvTitle.setTypeface(helvetica);
        tvInfo.setTypeface(helvetica);

        ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
        CacheableImageView ivCover = (CacheableImageView)dialog.findViewById(R.id.ivCover);
        imageLoader.loadImage(activity.getResources(), R.drawable.cover_photo_promo, ivCover);

        // One shared listener serves all four margins, so they behave the same.
        View.OnClickListener onDismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.bgLeft).setOnClickListener(onDismissListener);
        dialog.findViewById(R.id.bgTop).setOnClickListener(onDismissListener);
        dialog.findViewById(R.id.bgRight).setOnClickListener(onDismissListener);
        dialog.findViewById(R.id.bgBottom).setOnClickListener(onDismissListener);

        return dialog;
    }

    /**
     * Shared skeleton for the help and tutorial dialogs: DefaultDialog style, help_simple layout,
     * cancelable, and a close icon that dismisses. Callers fill the title and texts, and either
     * wire or hide the lGo row.
     */
    private static Dialog getSimpleHelpDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.DefaultDialog);
        final ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
        Resources res = activity.getResources();

        dialog.setContentView(R.layout.help_simple);
        dialog.setCancelable(true);

        CacheableImageView ivClose = (CacheableImageView) dialog.findViewById(R.id.ivClose);
        imageLoader.loadImage(res, R.drawable.ic_close_photo_action, ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Feed tutorial with its own layout. It repeats the close-icon setup of getSimpleHelpDialog.
     * Its "go" row opens the to-do screen through Intents and then dismisses. The activity starts
     * before the dismiss, while the dialog's activity is still in front.
     */
    public static Dialog getTutorialFeedDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.DefaultDialog);
        final ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
        Resources res = activity.getResources();
        dialog.setContentView(R.layout.tutorial_feed);
        dialog.setCancelable(true);

        CacheableImageView ivClose = (CacheableImageView) dialog.findViewById(R.id.ivClose);
        imageLoader.loadImage(res, R.drawable.ic_close_photo_action, ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        CacheableImageView ivGo = (CacheableImageView) dialog.findViewById(R.id.ivGo);
        imageLoader.loadImage(res, R.drawable.ic_help_arrow, ivGo);
        dialog.findViewById(R.id.lGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Intents.showToDoIntent(activity);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * To-do tutorial on the simple help skeleton. Its "go" row only dismisses and starts nothing.
     * The second text line is GONE, so it takes no space.
     */
    public static Dialog getTutorialTodoDialog(Activity activity) {
        final Dialog dialog = getSimpleHelpDialog(activity);
        final ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
        Resources res = activity.getResources();

        CacheableImageView ivGo = (CacheableImageView) dialog.findViewById(R.id.ivGo);
        imageLoader.loadImage(res, R.drawable.ic_choose_task, ivGo);
        dialog.findViewById(R.id.lGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvText1 = (TextView) dialog.findViewById(R.id.tvText);
        TextView tvText2 = (TextView) dialog.findViewById(R.id.tvText2);
        TextView tvGoTitle = (TextView) dialog.findViewById(R.id.tvGoTitle);
        TextView tvGoSubtitle = (TextView) dialog.findViewById(R.id.tvGoSubtitle);

        tvTitle.setText(R.string.menu_tasks);
        tvText1.setText(R.string.help_tutorial_todo_text);
        tvText2.setVisibility(View.GONE);
        tvGoTitle.setText(R.string.help_tutorial_todo_begin);
        tvGoSubtitle.setText(R.string.help_tutorial_todo_choose_task);

        return dialog;
    }

    /**
     * Tribunal tutorial on the simple help skeleton, using both text lines. Its "go" row only
     * dismisses.
     */
    public static Dialog getTutorialTribunalDialog(Activity activity) {
        final Dialog dialog = getSimpleHelpDialog(activity);
        final ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
        Resources res = activity.getResources();

        CacheableImageView ivGo = (CacheableImageView) dialog.findViewById(R.id.ivGo);
        imageLoader.loadImage(res, R.drawable.ic_views_big_n, ivGo);
        dialog.findViewById(R.id.lGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvText1 = (TextView) dialog.findViewById(R.id.tvText);
        TextView tvText2 = (TextView) dialog.findViewById(R.id.tvText2);
        TextView tvGoTitle = (TextView) dialog.findViewById(R.id.tvGoTitle);
        TextView tvGoSubtitle = (TextView) dialog.findViewById(R.id.tvGoSubtitle);

        tvTitle.setText(R.string.menu_tribunal);
        tvText1.setText(R.string.help_tutorial_tribunal_text);
        tvText2.setText(R.string.help_tutorial_tribunal_text2);
        tvGoTitle.setText(R.string.help_tutorial_tribunal_begin);
        tvGoSubtitle.setText(R.string.help_tutorial_tribunal_start_rate);

        return dialog;
    }

    /**
     * Themes help with no action row. lGo is GONE, so only the texts and the close icon remain.
     */
    public static Dialog getHelpThemesDialog(Activity activity) {
        Dialog dialog = getSimpleHelpDialog(activity);

        dialog.findViewById(R.id.lGo).setVisibility(View.GONE);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvText1 = (TextView) dialog.findViewById(R.id.tvText);
        TextView tvText2 = (TextView) dialog.findViewById(R.id.tvText2);

        tvTitle.setText(R.string.themes);
        tvText1.setText(R.string.help_themes_text1);
        tvText2.setText(R.string.help_themes_text2);

        return dialog;
    }

    /**
     * Achievements help with no action row. The second text line is emptied instead of hidden.
     */
    public static Dialog getHelpAchievementsDialog(Activity activity) {
        Dialog dialog = getSimpleHelpDialog(activity);

        dialog.findViewById(R.id.lGo).setVisibility(View.GONE);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvText1 = (TextView) dialog.findViewById(R.id.tvText);
        TextView tvText2 = (TextView) dialog.findViewById(R.id.tvText2);

        tvTitle.setText(R.string.achievements_title);
        tvText1.setText(R.string.help_achievements_text);
        tvText2.setText("");

        return dialog;
    }

    /**
     * Approval tutorial. Its "go" row opens the tribunal screen and then dismisses. The background
     * photo is loaded from photoUrl.
     */
    public static Dialog getTutorialApproveDialog(final Activity activity, String photoUrl) {
        final Dialog dialog = getSimpleHelpDialog(activity);
        final ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
        Resources res = activity.getResources();

        CacheableImageView ivGo = (CacheableImageView) dialog.findViewById(R.id.ivGo);
        imageLoader.loadImage(res, R.drawable.ic_choose_task, ivGo);
        dialog.findViewById(R.id.lGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Intents.showTribunalIntent(activity);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvText1 = (TextView) dialog.findViewById(R.id.tvText);
        TextView tvText2 = (TextView) dialog.findViewById(R.id.tvText2);
        TextView tvGoTitle = (TextView) dialog.findViewById(R.id.tvGoTitle);
        TextView tvGoSubtitle = (TextView) dialog.findViewById(R.id.tvGoSubtitle);

        tvTitle.setText(R.string.help_tutorial_approve_title);
        tvText1.setText(R.string.help_tutorial_approve_text1);
        tvText2.setText(R.string.help_tutorial_approve_text2);
        tvGoTitle.setText(R.string.help_tutorial_approve_go);
        tvGoSubtitle.setText(R.string.help_tutorial_approve_in_tribunal);

        // The background starts INVISIBLE and fades in only when the image arrives, so no empty or
        // stale image shows first. If the load never reports success, the background stays hidden.
        final CacheableImageView ivBg = (CacheableImageView) dialog.findViewById(R.id.ivBackground);
        ivBg.setVisibility(View.INVISIBLE);
        imageLoader.loadImage(photoUrl, ivBg, new ImageLoader.SimpleOnImageLoadedListener() {
            @Override
            public void onImageLoaded(CacheableBitmapDrawable bmd) {
                AnimUtils.show(ivBg, R.anim.fade_in);
            }
        });

        return dialog;
    }

    /**
     * Feed help panel showing two tabs with their counters and marking the current one. It closes
     * through the close icon or the back key.
     */
    public static Dialog getHelpFeedDialog(Activity activity, PhotoFeedCountersObject counter, int currentAdapterId) {
        final Dialog dialog;
        final Resources res = activity.getResources();
        ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);

        dialog = new Dialog(activity, R.style.DefaultDialog);
        dialog.setContentView(R.layout.help_feed);
        dialog.setCancelable(true);

        CacheableImageView ivClose = (CacheableImageView)dialog.findViewById(R.id.ivClose);
        imageLoader.loadImage(res, R.drawable.ic_close_photo_action, ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        CheckedTextView cPhotos = (CheckedTextView) dialog.findViewById(R.id.cPhotos);
        CheckedTextView cLikes = (CheckedTextView) dialog.findViewById(R.id.cLikes);

        // A zero counter adds nothing, otherwise the count in parentheses is passed as the format
        // argument. For example, photos = 12 gives "(12)" and likes = 0 gives "".
        cPhotos.setText(res.getString(R.string.feed_photo, counter.photos == 0 ? "" : "(" + counter.photos + ")"));
        cLikes.setText(res.getString(R.string.feed_likes, counter.likes == 0 ? "" : "(" + counter.likes + ")"));

        // Adapter id 0 selects the photos tab. Any other value, not only 1, selects the likes tab.
        // The chosen tab is checked and set bold, and the other keeps the layout's default.
        if (currentAdapterId == 0) {
            cPhotos.setChecked(true);
            cPhotos.setTypeface(Storage.instance.getTypefaceHelveticaBold());
        } else {
            cLikes.setChecked(true);
            cLikes.setTypeface(Storage.instance.getTypefaceHelveticaBold());
        }

        return dialog;
    }
}

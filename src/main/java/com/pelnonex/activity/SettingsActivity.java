/*
 * Shows the account settings screen. The settings layout is inflated before the base onCreate
 * runs, then the method wires the social-link switches, the email and password buttons, the
 * notification checkboxes, logout and account deletion, and asks a background service for the
 * current settings. Each change goes out as an Intent to a service that carries this activity's
 * result receiver. Replies come back through onReceiveResult, which dispatches on the integer
 * request type in the result bundle; results from the web login screen and the Facebook app arrive
 * through onActivityResult. Shared state lives in the Storage singleton, and setStates copies it
 * into the widgets with setCheckedWithoutCallBack so that refreshing the screen does not fire the
 * switch listeners and send new requests.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.FBAuthApp;
import com.pelnonex.Intents;
import com.pelnonex.OpenGraphChecker;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.service.data.SettingType;
import com.pelnonex.service.data.SettingsObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.view.SettingsSwitchView;
import com.pelnonex.view.TransparentDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Uses the inherited getReceiver, wait-stub methods, dontHide, enableCameraButton and
 * isBackButtonLocked. Every result that the dispatch below does not consume is still passed on to
 * the base onActivityResult and onReceiveResult.
 */
public class SettingsActivity extends AsyncMenuBaseActivity {
    private static final String TAG = "whp.SettingsActivity";

    /**
     * Request code given to FBAuthApp.startFbApp. onActivityResult matches on it to tell a
     * Facebook app result apart from WebAuthActivity results, which all use request code 17.
     */
    public static final int FB_APP_AUTH_RETURN_CODE = 123;

    /**
     * Timeline posting switch. Its state mirrors Storage.isPostToOpenGraph and the opengraph flag
     * in the cached user settings.
     */
    private SettingsSwitchView openGraphCheckBox;

    private SettingsSwitchView facebookCheckBox;
    /**
     * Shows the linked Facebook name only while the account is linked and a name is known;
     * otherwise it is hidden and emptied.
     */
    private TextView facebookUserTextView;

    private SettingsSwitchView twitterCheckBox;
    private TextView twitterUserTextView;

    private SettingsSwitchView vkCheckBox;
    private TextView vkUserTextView;

    /**
     * Its text switches between a change label and a set label, depending on whether an email
     * login exists.
     */
    private TextView emailChangeButton;
    private TextView accountEmailTextView;
    /**
     * Its visibility also serves as the email-login flag for canUnlink: it is visible only when
     * Storage reports a linked email.
     */
    private TextView passwordChangeButton;

    /**
     * When a check finishes, it turns timeline posting on through the service and ticks
     * openGraphCheckBox.
     */
    private OpenGraphChecker graphChecker;

    /**
     * Maps each notification setting to its checkbox view id. Each id must exist in
     * R.layout.settings, because initNotificationCheckBoxes casts the found view and calls setTag
     * on it.
     */
    private Map<SettingType, Integer> notificationViewIds = new HashMap<SettingType, Integer>();

    {
        // This instance initializer runs during construction, so the map is complete before
        // onCreate or onLoadedUI reads it.
        notificationViewIds.put(SettingType.EMAIL_DAILY, R.id.daily_email_cb);
        notificationViewIds.put(SettingType.EMAIL_NEWS, R.id.news_about_whp_email_cb);

        notificationViewIds.put(SettingType.PUSH_LIKES, R.id.likes_push_cb);
        notificationViewIds.put(SettingType.PUSH_FOLLOWERS, R.id.followers_push_cb);
        notificationViewIds.put(SettingType.EMAIL_FOLLOWERS, R.id.followers_email_cb);
        notificationViewIds.put(SettingType.PUSH_COMMENTS, R.id.comments_push_cb);
        notificationViewIds.put(SettingType.EMAIL_COMMENTS, R.id.comments_email_cb);
        notificationViewIds.put(SettingType.PUSH_MESSAGES, R.id.dialogs_messages_push_cb);
        notificationViewIds.put(SettingType.EMAIL_MESSAGES, R.id.dialogs_messages_email_cb);
        notificationViewIds.put(SettingType.PUSH_MENTIONS, R.id.mentions_push_cb);
        notificationViewIds.put(SettingType.EMAIL_MENTIONS, R.id.mentions_email_cb);
    }

    /**
     * Filled by initNotificationCheckBoxes. It stays empty until onLoadedUI runs, so a setStates
     * call made before then leaves the notification boxes untouched.
     */
    private Map<SettingType, CheckBox> notificationCheckBoxes = new HashMap<SettingType, CheckBox>();

    /**
     * setEmailDialog is opened when no email login exists, and checkPasswDialog when one does. The
     * request type 33 and 34 replies show errors on them or dismiss them, so these fields must
     * still point at the open dialogs when the replies arrive.
     */
    private TransparentDialog setEmailDialog;
    private TransparentDialog checkPasswDialog;

    /**
     * Created only after a request type 34 reply with code 3. The request type 31 reply acts on
     * this field.
     */
    private TransparentDialog changeEmailDialog;

    /**
     * warningDialog is the delete confirmation and is nulled whichever button closes it.
     * lockedProgressDialog stays up while the account is being removed and is cleared by
     * hideLockedProgressDialog.
     */
    private Dialog warningDialog;
    private Dialog lockedProgressDialog;

    /**
     * The inflated settings layout. Every view lookup in onCreate and onLoadedUI goes through it.
     */
    private View cView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate: the camera flag is set and cView is inflated, so
        // initContentView never returns null even if the base onCreate calls it.
        enableCameraButton = false;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        cView = inflater.inflate(R.layout.settings, null);
        super.onCreate(savedInstanceState);
        setLabel(Storage.instance.getString(R.string.settings_Settings));
        // onCheckStarted does nothing. Only the finish callback acts, by sending opengraph=true
        // and ticking the switch.
        graphChecker = new OpenGraphChecker(this, new OpenGraphChecker.OnCheckedListener() {
            @Override
            public void onCheckStarted() {
            }

            @Override
            public void onCheckFinished() {
                startService(Intents.getChangeOpengraphIntent(SettingsActivity.this, getReceiver(), true));
                openGraphCheckBox.setChecked(true);
            }
        });
        // The wait stub covers the screen, and dontHide keeps it up. Only the request type 48
        // success branch clears dontHide before hiding the stub.
        showWaitStub();
        dontHide = true;
        Typeface helvetica = Storage.instance.getTypefaceHelvetica();
        Typeface helveticaBold = Storage.instance.getTypefaceHelveticaBold();

        openGraphCheckBox = (SettingsSwitchView) cView.findViewById(R.id.timeline_checkbox);
        // The listener ignores isChecked. onFacebookTimelineClick reads the switch's new state
        // itself.
        openGraphCheckBox.setOnCheckedChangeListener(new SettingsSwitchView.OnCheckedChangeListener() {
            @Override
            public void checkedChange(SettingsSwitchView switchView, boolean isChecked) {
                onFacebookTimelineClick();
            }
        });
        TextView openGraphLabel = (TextView) cView.findViewById(R.id.timeline_label);
        openGraphLabel.setTypeface(helvetica);

        TextView socialLabel = (TextView) cView.findViewById(R.id.social_title);
        socialLabel.setTypeface(helvetica);

        facebookCheckBox = (SettingsSwitchView) cView.findViewById(R.id.facebook_checkbox);
        facebookCheckBox.setOnCheckedChangeListener(new SettingsSwitchView.OnCheckedChangeListener() {
            @Override
            public void checkedChange(SettingsSwitchView v, boolean checked) {
                onFacebookClick();
            }
        });
        TextView facebookLabel = (TextView) cView.findViewById(R.id.facebook_label);
        facebookLabel.setTypeface(helveticaBold, Typeface.BOLD);
        facebookUserTextView = (TextView) cView.findViewById(R.id.facebook_user);
        facebookUserTextView.setTypeface(helvetica);
        // The name labels start hidden, and setStates shows them once linked names are known.
        facebookUserTextView.setVisibility(View.GONE);

        twitterCheckBox = (SettingsSwitchView) cView.findViewById(R.id.twitter_checkbox);
        twitterCheckBox.setOnCheckedChangeListener(new SettingsSwitchView.OnCheckedChangeListener() {
            @Override
            public void checkedChange(SettingsSwitchView v, boolean checked) {
                onTwitterClick();
            }
        });
        TextView twitterLabel = (TextView) cView.findViewById(R.id.twitter_label);
        twitterLabel.setTypeface(helveticaBold, Typeface.BOLD);
        twitterUserTextView = (TextView) cView.findViewById(R.id.twitter_user);
        twitterUserTextView.setTypeface(helvetica);
        twitterUserTextView.setVisibility(View.GONE);

        vkCheckBox = (SettingsSwitchView) cView.findViewById(R.id.vk_checkbox);
        vkCheckBox.setOnCheckedChangeListener(new SettingsSwitchView.OnCheckedChangeListener() {
            @Override
            public void checkedChange(SettingsSwitchView v, boolean checked) {
                onVkClick();
            }
        });
        TextView vkLabel = (TextView) cView.findViewById(R.id.vk_label);
        vkLabel.setTypeface(helveticaBold, Typeface.BOLD);
        vkUserTextView = (TextView) cView.findViewById(R.id.vk_user);
        vkUserTextView.setTypeface(helvetica);
        vkUserTextView.setVisibility(View.GONE);

        View vkContainer = cView.findViewById(R.id.vk_container);
        // The VK row and its divider appear when the locale check passes or VK is already linked.
        // A linked VK account therefore stays visible, so it can be unlinked under any locale.
        vkContainer.setVisibility(Storage.instance.isUSSRLocale() || Storage.instance.isLinkedVk() ? View.VISIBLE : View.GONE);
        View vkDivider = cView.findViewById(R.id.vk_divider);
        vkDivider.setVisibility(Storage.instance.isUSSRLocale() || Storage.instance.isLinkedVk() ? View.VISIBLE : View.GONE);

        TextView tvAccount = (TextView) cView.findViewById(R.id.account_title);
        tvAccount.setTypeface(helvetica);
        accountEmailTextView = (TextView) cView.findViewById(R.id.account_email);
        accountEmailTextView.setTypeface(helvetica);

        emailChangeButton = (TextView) cView.findViewById(R.id.button_email_change);
        emailChangeButton.setTypeface(helvetica);
        emailChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeEmailClick();
            }
        });

        passwordChangeButton = (TextView) cView.findViewById(R.id.button_password_change);
        passwordChangeButton.setTypeface(helvetica);
        passwordChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePasswordClick();
            }
        });

        TextView notificationsTitle = (TextView) cView.findViewById(R.id.notifications_title);
        notificationsTitle.setTypeface(helvetica);

        TextView tvNewsletter = (TextView) cView.findViewById(R.id.newsletter_label);
        tvNewsletter.setTypeface(helvetica);

        ((TextView) cView.findViewById(R.id.news_about_whp_label)).setTypeface(helvetica);
        ((TextView) cView.findViewById(R.id.likes_label)).setTypeface(helvetica);
        ((TextView) cView.findViewById(R.id.followers_label)).setTypeface(helvetica);
        ((TextView) cView.findViewById(R.id.comments_label)).setTypeface(helvetica);
        ((TextView) cView.findViewById(R.id.dialogs_messages_label)).setTypeface(helvetica);

        Button logoutButton = (Button) cView.findViewById(R.id.log_out);
        logoutButton.setTypeface(helvetica);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        // Deletion does not start here; deleteAccount first asks for confirmation in a dialog.
        Button bDeleteUser = (Button) cView.findViewById(R.id.bDeleteAccount);
        setHelvetica(bDeleteUser);
        bDeleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        });
        // Requests the current settings. The reply reaches onReceiveResult through getReceiver(),
        // and the wait stub shown above stays up until a reply hides it.
        startService(Intents.getSettingsIntent(this, getReceiver()));
    }

    @Override
    protected View initContentView() {
        return cView;
    }

    @Override
    protected void onLoadedUI() {
        super.onLoadedUI();
        initNotificationCheckBoxes(cView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (twitterCheckBox == null) {
            return;
        }
        if (Storage.instance.getUserInfo() == null || Storage.instance.getUserInfo().settings == null) {
            return;
        }
        setStates();
    }

    /**
     * For each map entry, this finds the checkbox, tags it with its SettingType so one shared
     * handler can recover the type, attaches a click listener and records the box. It uses a click
     * listener rather than a checked-change listener, so the programmatic setChecked calls in
     * setStates never send requests.
     */
    private void initNotificationCheckBoxes(View root) {
        for (Map.Entry<SettingType, Integer> e : notificationViewIds.entrySet()) {
            SettingType type = e.getKey();
            CheckBox checkBox = (CheckBox) root.findViewById(e.getValue());
            checkBox.setTag(type);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNotificationCheckBoxClick((CheckBox) view);
                }
            });
            notificationCheckBoxes.put(type, checkBox);
        }
    }

    /**
     * By the time a click is delivered, the box has already toggled, so isChecked is the new
     * value. For example, unticking the likes push box sends that type's parameter name with
     * false. Storage is not updated here.
     */
    private void onNotificationCheckBoxClick(CheckBox checkBox) {
        SettingType type = (SettingType) checkBox.getTag();
        Intent intent = Intents.getSetSettingsIntent(SettingsActivity.this, getReceiver(),
                type.getParamName(), checkBox.isChecked());
        startService(intent);
    }

    /**
     * Copies the linked accounts, timeline flag, email state and notification flags from Storage
     * into the widgets. Switches are set without callbacks so that no link, unlink or opengraph
     * request is triggered.
     */
    private void setStates() {
        if (twitterCheckBox == null) {
            return;
        }
        boolean isPostToOpenGraph = Storage.instance.isPostToOpenGraph();
        // Using the plain setter here would run onFacebookTimelineClick and send an opengraph
        // request on every refresh.
        openGraphCheckBox.setCheckedWithoutCallBack(isPostToOpenGraph);

        boolean isLinkedFb = Storage.instance.isLinkedFb();
        facebookCheckBox.setCheckedWithoutCallBack(isLinkedFb);
        String fbName = Storage.instance.getFbName();
        // A name is shown only when both conditions hold. A linked account with a null name hides
        // the label, and so does a stale name left after unlinking.
        if (isLinkedFb && fbName != null) {
            facebookUserTextView.setVisibility(View.VISIBLE);
            facebookUserTextView.setText(fbName);
        } else {
            facebookUserTextView.setVisibility(View.GONE);
            facebookUserTextView.setText(null);
        }

        boolean isLinkedTw = Storage.instance.isLinkedTw();
        twitterCheckBox.setCheckedWithoutCallBack(isLinkedTw);
        String twName = Storage.instance.getTwName();
        if (isLinkedTw && twName != null) {
            twitterUserTextView.setVisibility(View.VISIBLE);
            twitterUserTextView.setText(twName);
        } else {
            twitterUserTextView.setVisibility(View.GONE);
            twitterUserTextView.setText(null);
        }

        boolean isLinkedVk = Storage.instance.isLinkedVk();
        vkCheckBox.setCheckedWithoutCallBack(isLinkedVk);
        String vkName = Storage.instance.getVkName();
        if (isLinkedVk && vkName != null) {
            vkUserTextView.setVisibility(View.VISIBLE);
            vkUserTextView.setText(vkName);
        } else {
            vkUserTextView.setVisibility(View.GONE);
            vkUserTextView.setText(null);
        }

        Log.d(getClass().getName(), "tbOg setted " + Storage.instance.isPostToOpenGraph());

        // With an email login, the button reads as change, the address is shown and password reset
        // is offered. Without one, the button offers to set an email and the password button is
        // hidden, which also makes canUnlink stricter.
        if (Storage.instance.isLinkedEmail()) {
            emailChangeButton.setText(Storage.instance.getString(R.string.settings_email_change));
            accountEmailTextView.setText(Storage.instance.getEmail());
            passwordChangeButton.setVisibility(View.VISIBLE);
        } else {
            emailChangeButton.setText(Storage.instance.getString(R.string.set_Settings));
            accountEmailTextView.setText(Storage.instance.getString(R.string.no_email_and_password_Settings));
            passwordChangeButton.setVisibility(View.GONE);
        }

        // The notification boxes are set only when user settings exist. CheckBox.setChecked does
        // not invoke the click listeners attached in initNotificationCheckBoxes.
        if (Storage.instance.getUserInfo() != null
                && Storage.instance.getUserInfo().settings != null) {
            SettingsObject settings = Storage.instance.getUserInfo().settings;
            for (Map.Entry<SettingType, CheckBox> e : notificationCheckBoxes.entrySet()) {
                SettingType type = e.getKey();
                CheckBox checkBox = e.getValue();
                boolean isChecked = settings.isNotificationSet(type);
                checkBox.setChecked(isChecked);
            }
        }
        Log.d(getClass().getName(), String.valueOf(Storage.instance.isLogged()));
    }

    /**
     * The switch has already flipped when this runs. Turning it off sends opengraph=false straight
     * away. Turning it on first clears the stored Facebook token and share token, then runs
     * graphChecker, whose finish callback sends opengraph=true.
     */
    private void onFacebookTimelineClick() {
        if (!openGraphCheckBox.isChecked()) {
            startService(Intents.getChangeOpengraphIntent(SettingsActivity.this, getReceiver(), false));
        } else {
            WebAuthActivity.saveToken(this, null, SocialType.FACEBOOK);
            WebAuthActivity.saveShareToken(this, null, SocialType.FACEBOOK);
            graphChecker.check(true);
        }
    }

    /**
     * Turning the switch on first tries the Facebook app. If startFbApp returns false, it falls
     * back to WebAuthActivity with provider 2 and request code 17. Turning it off sends an unlink
     * request only if canUnlink allows it, and hides the name label without waiting for the reply.
     */
    private void onFacebookClick() {
        if (facebookCheckBox.isChecked()) {
            if (FBAuthApp.startFbApp(this, FB_APP_AUTH_RETURN_CODE)) {
                Log.d(getClass().getName(), "started fb app");
            } else {
                Intent intent = new Intent(SettingsActivity.this, WebAuthActivity.class);
                // Provider 2 is the value that onActivityResult maps back to the Facebook switch
                // and analytics event.
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
                intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
                startActivityForResult(intent, 17);
            }
        } else {
            if (canUnlink("com.pelnonex.service.FB")) {
                startService(Intents.getUnlinkIntent(SettingsActivity.this, getReceiver(),
                        "com.pelnonex.service.FB"));
                facebookUserTextView.setVisibility(View.GONE);
                facebookUserTextView.setText(null);
            } else {
                Toast.makeText(this, Storage.instance.getString(R.string.you_cant_unlink_all_accounts_Settings), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as Facebook, but with no app-based login: switching on always opens
     * WebAuthActivity with provider 1, which onActivityResult maps to Twitter.
     */
    private void onTwitterClick() {
        if (twitterCheckBox.isChecked()) {
            Intent intent = new Intent(SettingsActivity.this, WebAuthActivity.class);
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
            intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
            startActivityForResult(intent, 17);
        } else {
            if (canUnlink("com.pelnonex.service.TW")) {
                startService(Intents.getUnlinkIntent(SettingsActivity.this, getReceiver(),
                        "com.pelnonex.service.TW"));
                twitterUserTextView.setVisibility(View.GONE);
                twitterUserTextView.setText(null);
            } else {
                Toast.makeText(this, Storage.instance.getString(R.string.you_cant_unlink_all_accounts_Settings), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow again, with provider 3, which onActivityResult maps to VK.
     */
    private void onVkClick() {
        if (vkCheckBox.isChecked()) {
            Intent intent = new Intent(SettingsActivity.this, WebAuthActivity.class);
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 3);
            intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
            startActivityForResult(intent, 17);
        } else {
            if (canUnlink("com.pelnonex.service.VK")) {
                startService(Intents.getUnlinkIntent(SettingsActivity.this, getReceiver(),
                        "com.pelnonex.service.VK"));
                vkUserTextView.setVisibility(View.GONE);
                vkUserTextView.setText(null);
            } else {
                Toast.makeText(this, Storage.instance.getString(R.string.you_cant_unlink_all_accounts_Settings), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * With an email login, the user must first confirm the password. Done shows the dialog's clock
     * and sends a password check, and the request type 34 reply then opens the change-email
     * dialog. Without an email login, Done sends the new email and password together, and the
     * request type 33 reply handles the outcome.
     */
    private void onChangeEmailClick() {
        if (Storage.instance.isLinkedEmail()) {
            checkPasswDialog = Dialogs.getEnterPasswDialog(this,
                    new Dialogs.OnDoneListener() {
                        @Override
                        public void onDoneClicked(String email, String password) {
                            checkPasswDialog.showClock();
                            startService(Intents.getCheckPasswordIntent(SettingsActivity.this,
                                    getReceiver(), password));
                        }
                    }, null
            );
            checkPasswDialog.show();
        } else {
            setEmailDialog = Dialogs.getSetEmailDialog(this,
                    new Dialogs.OnDoneListener() {
                        @Override
                        public void onDoneClicked(String email, String password) {
                            startService(Intents.getSetEmailIntent(SettingsActivity.this,
                                    getReceiver(), email, password));
                        }
                    }, null
            );
            setEmailDialog.show();
        }
    }

    /**
     * Sends a reset request for the stored email and shows the instructions dialog at once,
     * without waiting for the service reply.
     */
    private void onChangePasswordClick() {
        startService(Intents.getPasswordResetIntent(SettingsActivity.this,
                getReceiver(), Storage.instance.getEmail()));
        Dialog instructionsDialog = Dialogs.getSentInstructionsDialog(this);
        instructionsDialog.show();
    }

    /**
     * Clears the session in Storage and the image memory cache, then starts AuthActivity with
     * CLEAR_TOP and NEW_TASK and finishes this screen. It is called from the logout button, after
     * a request type 48 failure and after a request type 110 success.
     */
    private void logOut() {
        Storage.instance.logOut();
        ImageLoader.getInstance(getApplicationContext()).clearMemoryCache();
        Intent i = new Intent(SettingsActivity.this, AuthActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Builds a translucent confirmation dialog. Delete dismisses it and starts the removal, Cancel
     * only dismisses it, and both null the field so a later call builds a fresh dialog.
     */
    private void deleteAccount() {
        warningDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        warningDialog.setContentView(R.layout.delete_account_dialog);
        warningDialog.setCancelable(true);
        TextView tvWarning = (TextView) warningDialog.findViewById(R.id.tvWarning);
        setHelvetica(tvWarning);
        Button bDelete = (Button) warningDialog.findViewById(R.id.bDelete);
        setHelvetica(bDelete);
        bDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                startDeletingAccount();
                warningDialog = null;
            }
        });
        Button bCancel = (Button) warningDialog.findViewById(R.id.bCancel);
        setHelvetica(bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                warningDialog = null;
            }
        });
        warningDialog.show();
    }

    /**
     * Locks the back button and shows a progress dialog, then requests a removal token. In
     * onReceiveResult, the request type 109 branch uses that token to send the removal request.
     * The request type 110 branch hides the dialog and logs out on success. Any other result code
     * at 109 just hides the dialog.
     */
    private void startDeletingAccount() {
        isBackButtonLocked = true;
        lockedProgressDialog = Dialogs.getLockedProgressDialog(this);
        lockedProgressDialog.show();
        Intent intent = Intents.getRemoveUserTokenIntent(getApplicationContext(), getReceiver());
        startService(intent);
    }

    /**
     * Unlinking is allowed only while another way to sign in remains: an email login (the password
     * button is visible) or another ticked social switch. For example, with only Twitter linked
     * and no email, unlinking Twitter finds both other switches off and the button hidden, so it
     * returns false. Any unrecognized provider string also returns false.
     */
    private boolean canUnlink(String social) {
        boolean can = false;
        if (social.equals("com.pelnonex.service.FB")) {
            if (passwordChangeButton.getVisibility() == View.VISIBLE
                    || twitterCheckBox.isChecked() || vkCheckBox.isChecked()) {
                Log.d(getClass().getName(), "fb can unlink");
                can = true;
            }
        } else if (social.equals("com.pelnonex.service.TW")) {
            if (passwordChangeButton.getVisibility() == View.VISIBLE
                    || facebookCheckBox.isChecked() || vkCheckBox.isChecked()) {
                Log.d(getClass().getName(), "tw can unlink");
                can = true;
            }
        } else if (social.equals("com.pelnonex.service.VK")) {
            if (passwordChangeButton.getVisibility() == View.VISIBLE
                    || facebookCheckBox.isChecked() || twitterCheckBox.isChecked()) {
                Log.d(getClass().getName(), "vk can unlink");
                can = true;
            }
        }
        if (!can) {
            Log.d(getClass().getName(), "can't unlink");
        }
        return can;
    }

    /**
     * Results that carry a receiver extra go straight to the base class. All other results first
     * go to graphChecker, then are matched by request code, and are then passed to the base class
     * as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results that carry a receiver are handled by the base activity
        if (data != null && data.getParcelableExtra("com.pelnonex.service.RECEIVER") != null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // graphChecker receives every result without a receiver, whatever its request code,
            // and applies its own filtering.
            graphChecker.onActivityResult(requestCode, resultCode, data);
            // On success it records the link event and sends the returned access_token for
            // checking. The request type 47 branch of onReceiveResult acts on a token and a
            // validity flag. On cancel, the Facebook switch is unticked and the wait stub hidden.
            if (requestCode == FB_APP_AUTH_RETURN_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(getClass().getName(), "after app ret code");
                    String error = data.getStringExtra("error");
                    if (error != null) {
                        Log.d(getClass().getName(), "Error ! " + error);
                    }
                    Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.Facebook);

                    startService(Intents.getOpenGraphCheckerIntent(this, getReceiver(),
                            data.getStringExtra("access_token")));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(getClass().getName(), "in result cancelled");
                    facebookCheckBox.setCheckedWithoutCallBack(false);
                    hideWaitStub(false);
                }
            } else if (requestCode == 17) {
                if (resultCode == Activity.RESULT_OK) {
                    int prov = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
                    Log.d(getClass().getName(), "prov = " + prov);
                    if (prov == 2) {
                        facebookCheckBox.setCheckedWithoutCallBack(true);
                        Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.Facebook);
                    } else if (prov == 1) {
                        Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.Twitter);
                        twitterCheckBox.setCheckedWithoutCallBack(true);
                    } else if (prov == 3) {
                        Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.VK);
                        vkCheckBox.setCheckedWithoutCallBack(true);
                    }
                    Storage.instance.addFollowUsProvider(prov);
                    startService(Intents.getSettingsIntent(this, getReceiver()));
                    updateMyUserInfo();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(getClass().getName(), "in result cancelled");
                    // Both extras stay null when data is null. That case falls to the generic
                    // toast, which then shows the text null.
                    String error = null, code = null;
                    if (data != null) {
                        error = data.getStringExtra("error");
                        code = data.getStringExtra("com.pelnonex.service.EXTRA_ERROR_CODE");
                    }
                    Log.d(getClass().getName(), "code = " + code + "error " + error);
                    if (code != null) {
                        // A code matching API_AlreadyInUse, compared without case, gets the
                        // already-linked message. Any other code is appended to a generic error
                        // message.
                        if (code.equalsIgnoreCase("API_AlreadyInUse")) {
                            Toast.makeText(getApplicationContext(),
                                    Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Settings),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    Storage.instance.getString(R.string.something_goes_wrong__Settings) + code,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Error durning auth. " + error,
                                Toast.LENGTH_SHORT).show();
                        Log.d(getClass().getName(), "In cancelled. Error ! " + error);
                    }
                    // Only the Facebook switch is cleared on this path, whichever provider was
                    // cancelled.
                    facebookCheckBox.setCheckedWithoutCallBack(false);
                    hideWaitStub(false);
                }
            }
            // The base class sees these results after the local handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        int reqType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        Log.d(getClass().getName(), "type = " + reqType);
        Log.d(getClass().getName(), "code = " + resultCode);

        // Request type 30: on 3, ticks the switch of the provider named in the string extra,
        // compared without case. On 2, clears that provider's cached uid when the entry exists,
        // unticks its switch, hides the wait stub and shows a toast chosen by the error code.
        if (reqType == 30) {
            if (resultCode == 3) {
                String prov = resultData.getString("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
                Log.d(getClass().getName(), "prov = " + prov);
                if (prov != null) {
                    if (prov.equalsIgnoreCase("com.pelnonex.service.FB")) {
                        facebookCheckBox.setCheckedWithoutCallBack(true);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.TW")) {
                        twitterCheckBox.setCheckedWithoutCallBack(true);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.VK")) {
                        vkCheckBox.setCheckedWithoutCallBack(true);
                    }
                }
                Log.d(getClass().getName(), "ok. linked");
            } else if (resultCode == 2) {
                Log.d(getClass().getName(), "linking error");
                String prov = resultData.getString("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
                Log.d(getClass().getName(), "prov = " + prov);
                if (prov != null) {
                    if (prov.equalsIgnoreCase("com.pelnonex.service.FB")) {
                        if (Storage.instance.getUserInfo().social.facebook != null) {
                            Storage.instance.getUserInfo().social.facebook.uid = null;
                        }
                        facebookCheckBox.setCheckedWithoutCallBack(false);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.TW")) {
                        if (Storage.instance.getUserInfo().social.twitter != null) {
                            Storage.instance.getUserInfo().social.twitter.uid = null;
                        }
                        twitterCheckBox.setCheckedWithoutCallBack(false);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.VK")) {
                        if (Storage.instance.getUserInfo().social.vkontakte != null) {
                            Storage.instance.getUserInfo().social.vkontakte.uid = null;
                        }
                        vkCheckBox.setCheckedWithoutCallBack(false);
                    }
                }
                hideWaitStub(false);
                String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                if (code != null) {
                    if (code.equalsIgnoreCase("API_AlreadyInUse")) {
                        Toast.makeText(getApplicationContext(),
                                Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Settings),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                Storage.instance.getString(R.string.something_goes_wrong__Settings) + code,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (reqType == 35) {
            if (resultCode == 3) {
                Log.d(getClass().getName(), "ok. unlinked");
                String prov = resultData.getString("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
                Log.d(getClass().getName(), "prov = " + prov);
                if (prov != null) {
                    if (prov.equalsIgnoreCase("com.pelnonex.service.FB")) {
                        facebookCheckBox.setCheckedWithoutCallBack(false);
                        openGraphCheckBox.setCheckedWithoutCallBack(false);

                        if (Storage.instance.getUserInfo().social.facebook != null) {
                            Storage.instance.getUserInfo().social.facebook.uid = null;
                        }
                        WebAuthActivity.saveShareToken(this, null, SocialType.FACEBOOK);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.TW")) {
                        if (Storage.instance.getUserInfo().social.twitter != null) {
                            Storage.instance.getUserInfo().social.twitter.uid = null;
                            WebAuthActivity.saveShareToken(this, null, SocialType.TWITTER);
                        }
                        twitterCheckBox.setCheckedWithoutCallBack(false);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.VK")) {
                        if (Storage.instance.getUserInfo().social.vkontakte != null) {
                            Storage.instance.getUserInfo().social.vkontakte.uid = null;
                            WebAuthActivity.saveShareToken(this, null, SocialType.VKONTAKTE);
                        }
                        vkCheckBox.setCheckedWithoutCallBack(false);
                    }
                }
            } else if (resultCode == 2) {
                Log.d(getClass().getName(), "linking error");
                String prov = resultData.getString("com.pelnonex.service.EXTRA_AUTH_PROVIDER");
                Log.d(getClass().getName(), "prov = " + prov);
                if (prov != null) {
                    if (prov.equalsIgnoreCase("com.pelnonex.service.FB")) {
                        facebookCheckBox.setCheckedWithoutCallBack(true);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.TW")) {
                        twitterCheckBox.setCheckedWithoutCallBack(true);
                    } else if (prov.equalsIgnoreCase("com.pelnonex.service.VK")) {
                        vkCheckBox.setCheckedWithoutCallBack(true);
                    }
                }
                String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                if (code != null) {
                    // This is the same refusal message that canUnlink's local check shows.
                    if (code.equalsIgnoreCase("API_UnlinkLastAccount")) {
                        Toast.makeText(getApplicationContext(),
                                Storage.instance.getString(R.string.you_cant_unlink_all_accounts_Settings),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                Storage.instance.getString(R.string.something_goes_wrong__Settings) + code,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (reqType == 33) {
            if (resultCode == 3) {
                Set<String> keySet = resultData.keySet();
                for (String string : keySet) {
                    Log.d(getClass().getName(), "" + string);
                }
                String email = resultData.getString("com.pelnonex.service.EXTRA_LOGIN");
                Storage.instance.setEmail(email);
                setStates();
                setEmailDialog.dismiss();
            } else if (resultCode == 2) {
                String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");

                if (code == null) {
                    setEmailDialog.showError(Storage.instance.getString(R.string.unknown_error_Settings) + code);
                    Log.d(getClass().getName(), "unkwnown error. ");
                } else if (code.equalsIgnoreCase("API_Rejected")) {
                    setEmailDialog.showError(Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Settings));
                } else if (code.equalsIgnoreCase("API_AlreadyInUse")) {
                    setEmailDialog.showError(Storage.instance.getString(R.string.this_email_already_registered_Settings));
                    setEmailDialog.hideClock();
                    return;
                } else {
                    setEmailDialog.showError(Storage.instance.getString(R.string.unknown_error_Settings) + code);
                    Log.d(getClass().getName(), "unkwnown error. " + code);
                }
                setEmailDialog.hideClock();
            }
        } else if (reqType == 34) {
            if (resultCode == 3) {
                final String code = resultData.getString("com.pelnonex.service.EXTRA_CODE");
                changeEmailDialog = Dialogs.getChangeEmailDialog(this,
                        new Dialogs.OnDoneListener() {
                            @Override
                            public void onDoneClicked(String email, String password) {
                                checkPasswDialog.dismiss();
                                changeEmailDialog.showClock();
                                startService(Intents.getChangeEmailIntent(SettingsActivity.this,
                                        getReceiver(), email, code));
                            }
                        }
                );
                changeEmailDialog.show();
            } else if (resultCode == 2) {
                String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                Log.d(getClass().getName(), "code = " + code);
                if (code == null) {
                    checkPasswDialog.showError(Storage.instance.getString(R.string.unknown_error_Settings) + code);
                    Log.d(getClass().getName(), "unkwnown error. ");
                } else if (code.equalsIgnoreCase("API_Rejected")) {
                    checkPasswDialog.showError(Storage.instance.getString(R.string.wrong_password_Settings));
                } else if (code.equalsIgnoreCase("API_AlreadyInUse")) {
                    checkPasswDialog.showError(Storage.instance.getString(R.string.this_email_already_registered_Settings));
                    checkPasswDialog.hideClock();
                    return;
                } else {
                    checkPasswDialog.showError(Storage.instance.getString(R.string.unknown_error_Settings) + code);
                    Log.d(getClass().getName(), "unkwnown error. " + code);
                }
                checkPasswDialog.hideClock();
            }
        } else if (reqType == 31) {
            if (resultCode == 3) {
                String email = resultData.getString("com.pelnonex.service.EXTRA_LOGIN");
                Storage.instance.setEmail(email);
                setStates();
                changeEmailDialog.dismiss();
            } else if (resultCode == 2) {
                String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                if (code == null) {
                    changeEmailDialog.showError(Storage.instance.getString(R.string.unknown_error_Settings) + code);
                    Log.d(getClass().getName(), "unkwnown error. ");
                } else if (code.equalsIgnoreCase("API_Rejected")) {
                    changeEmailDialog.showError(Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Settings));
                } else if (code.equalsIgnoreCase("API_AlreadyInUse")) {
                    changeEmailDialog.showError(Storage.instance.getString(R.string.this_email_already_registered_Settings));
                    changeEmailDialog.hideClock();
                    return;
                } else {
                    changeEmailDialog.showError(Storage.instance.getString(R.string.unknown_error_Settings) + code);
                    Log.d(getClass().getName(), "unkwnown error. " + code);
                }
                changeEmailDialog.hideClock();
            }
        } else if (reqType == 36) {
            if (resultCode == 3) {
                String entry = resultData.getString("com.pelnonex.service.EXTRA_SETTINGS_ENTRY");
                SettingType type = SettingType.getSettingType(entry);
                boolean result = resultData.getBoolean("com.pelnonex.service.EXTRA_SETTINGS_VALUE");
                if (type != null) {
                    Log.d(getClass().getName(), "settings." + entry + " = " + result);
                } else {
                    Storage.instance.getUserInfo().settings.opengraph = result;
                    Storage.instance.setPostToOpengraph(result);
                    Log.d(getClass().getName(), "settings.opengraph = "
                            + Storage.instance.getUserInfo().settings.opengraph);
                    openGraphCheckBox.setCheckedWithoutCallBack(Storage.instance.getUserInfo().settings.opengraph);
                }
            } else if (resultCode == 2) {
                String entry = resultData.getString("com.pelnonex.service.EXTRA_SETTINGS_ENTRY");
                SettingType type = SettingType.getSettingType(entry);
                boolean result = resultData.getBoolean("com.pelnonex.service.EXTRA_SETTINGS_VALUE");
                if (type != null) {
                    Log.d(getClass().getName(), "settings." + entry + " = " + result);
                } else {
                    Storage.instance.getUserInfo().settings.opengraph = result;
                    Storage.instance.setPostToOpengraph(result);
                    openGraphCheckBox.setCheckedWithoutCallBack(Storage.instance.getUserInfo().settings.opengraph);
                    Log.d(getClass().getName(), "settings.opengraph = "
                            + Storage.instance.getUserInfo().settings.opengraph);
                }
                Log.d(getClass().getName(), "unknown error. ");
            }
        } else if (reqType == 48) {
            if (resultCode == 3) {
                setStates();
                dontHide = false;
                hideWaitStub(false);
            } else if (resultCode == 2) {
                hideWaitStub(false);
                Toast.makeText(this, Storage.instance.getString(R.string.error_durning_retreiving_your_settings_Settings), Toast.LENGTH_LONG).show();
                logOut();
                Log.d(getClass().getName(), "unknown error. ");
            }
        } else if (reqType == 47) {
            if (resultCode == 3) {
                String tokenString = resultData.getString("com.pelnonex.service.EXTRA_TOKEN");
                boolean valid = resultData.getBoolean("com.pelnonex.service.EXTRA_OPENGRAPH");
                Log.d(getClass().getName(), valid + " checked token");
                if (valid) {
                    Intent intent = new Intent(SettingsActivity.this, WebAuthActivity.class);
                    intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
                    intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", tokenString);
                    intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
                    Log.d(getClass().getName(), "starting");
                    startActivityForResult(intent, 17);
                } else {
                    facebookCheckBox.setCheckedWithoutCallBack(false);
                    hideWaitStub(false);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(getClass().getName(), "in result cancelled");
                Toast.makeText(getApplicationContext(), "Error during auth. ", Toast.LENGTH_SHORT).show();
                facebookCheckBox.setCheckedWithoutCallBack(false);
                hideWaitStub(false);
            }
        } else if (reqType == 109) {
            if (resultCode == 3) {
                String token = resultData.getString("com.pelnonex.EXTRA_TOKEN_TO_REMOVE_USER");
                Intent intent = Intents.getRemoveUserIntent(getApplicationContext(), getReceiver(), token);
                startService(intent);
            } else {
                hideLockedProgressDialog();
            }
        } else if (reqType == 110) {
            // The progress dialog is hidden whatever the code, and only code 3 goes on to log out.
            hideLockedProgressDialog();
            if (resultCode == 3) {
                logOut();
            }
        } else if (reqType == 99) {
            // Request type 99 only refreshes the widgets, and only on code 3.
            if (resultCode == 3) {
                setStates();
            }
        }
        super.onReceiveResult(resultCode, resultData);
    }

    /**
     * Unlocks the back button first. The null check means a second call only repeats the unlock.
     */
    private void hideLockedProgressDialog() {
        isBackButtonLocked = false;
        if (lockedProgressDialog != null) {
            lockedProgressDialog.dismiss();
            lockedProgressDialog = null;
        }
    }
}

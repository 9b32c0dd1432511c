/*
 * Runs the invite screen, which lets the user invite people by free SMS, email, Twitter, Facebook,
 * VK or KakaoTalk, or open a contact scan. A tap either starts a background service through an
 * Intents factory with getReceiver(), or opens a child activity for a result. onActivityResult
 * turns the chosen contacts into a comma-joined uid string and starts the send-invite service, and
 * it also finishes the social-connect flow that runs through WebAuthActivity. Service replies come
 * back to onReceiveResult, which updates the free-SMS counter, hides the rlSending overlay or
 * opens the SMS app. User info, tokens and the last scan time are all read from and written to the
 * shared Storage.instance.
 */
package com.pelnonex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.kakaotalk.KakaoLink;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.service.data.ContactObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.handlers.InviteHandler;
import com.pelnonex.view.DiagramView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class InviteActivity extends MenuBaseActivity {

    private static final String TAG = "whp.InviteActivity";
    /**
     * Request code shared by the email, Twitter and VK contact pickers; onActivityResult tells
     * them apart by the EXTRA_DESTINATION extra in the result, not by this code.
     */
    public static final int SELECT_CONTACTS = 12;
	public static final int INVITE_FB_USERS = 13;

    /**
     * Kept as a field so onReceiveResult can redraw the counter when fresh user info arrives; it
     * is looked up again there if still null.
     */
    private DiagramView tvSmsLeft;
    private CacheableImageView ivClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One wrapped loader serves both image views below; it loads drawable resources into the
        // CacheableImageViews.
        final ImageLoader imageLoader = ImageLoader.getWrappedInstance(this);
        // These flags are set before super.onCreate, so any use of them inside the base onCreate
        // already sees false.
        enableCameraButton = false;
        enableMenu = false;
        enableTopBar = false;
        super.onCreate(savedInstanceState);
        final View contentView =  inflater.inflate(R.layout.invite_lay, null);
        setContentView(contentView);
        // Applies the shared Helvetica typeface to the whole inflated view tree, so it must run
        // after inflation and setContentView.
        PelnoNexApplication.setAppFont((ViewGroup) contentView, Storage.instance.getTypefaceHelvetica());

        ivClose = (CacheableImageView) findViewById(R.id.bCancel);
        imageLoader.loadImage(getResources(), R.drawable.ic_close, ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CacheableImageView ivInviteCover = (CacheableImageView) findViewById(R.id.imageView);
        imageLoader.loadImage(getResources(), R.drawable.invite_image, ivInviteCover);

        tvSmsLeft = (DiagramView) findViewById(R.id.tvSmsleftCount);
        tvSmsLeft.setOnClickListener(freeSmsClickListener);
        tvSmsLeft.setTypeface(Storage.instance.getTypefaceHelveticaBold());
        tvSmsLeft.setDrawCircle(true);
        tvSmsLeft.setStrokeType(1);
        // The diagram gets a total of 3 and a completed value equal to the remaining free SMS,
        // e.g. freeSmsLeft = 2 gives 2 of 3 with the text "2".
        tvSmsLeft.setCount(3);
        tvSmsLeft.setCompleted(Storage.instance.getUserInfo().user.freeSmsLeft);
        tvSmsLeft.setText(String.valueOf(Storage.instance.getUserInfo().user.freeSmsLeft));
        tvSmsLeft.setVisibility(View.VISIBLE);
        tvSmsLeft.setOnClickListener(freeSmsClickListener);
        tvSmsLeft.setCompletedColor(getResources().getColor(R.color.invite_sms_left_text));
        tvSmsLeft.setNotCompletedColor(getResources().getColor(R.color.category_not_completed));
        findViewById(R.id.smsInviteLay).setOnClickListener(freeSmsClickListener);
        // With no free SMS left, the whole SMS invite row is hidden, so the listener set on it
        // just above is never reached.
        if (Storage.instance.getUserInfo().user.freeSmsLeft == 0) {
            findViewById(R.id.smsInviteLay).setVisibility(View.GONE);
        }

        TextView tvInviteViaSms = ((TextView) findViewById(R.id.invite_via_sms));
        tvInviteViaSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only starts the short-profile-link service for the user's own id;
                // nothing is opened here, and any reply arrives later in onReceiveResult.
                startService(Intents.getShortProfileLinkIntent(InviteActivity.this, getReceiver(), String.valueOf(Storage.instance.getMyId())));
            }
        });

        findViewById(R.id.invite_via_email).setOnClickListener(emailInviteClickListener);
        findViewById(R.id.invite_via_tw).setOnClickListener(twInviteClickListener);
        // The connect button is offered only while Twitter is unlinked; the row itself stays
        // clickable and falls back to connectTw in its listener.
        if (Storage.instance.isLinkedTw()) {
            findViewById(R.id.bTwConnect).setVisibility(View.GONE);
        } else {
            final View bTw = findViewById(R.id.bTwConnect);
            bTw.setVisibility(View.VISIBLE);
            bTw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectTw();
                }
            });
        }

        findViewById(R.id.invite_via_fb).setOnClickListener(fbInviteClickListener);
        if (Storage.instance.isLinkedFb()) {
            findViewById(R.id.bFBConnect).setVisibility(View.GONE);
        } else {
            final View bFB = findViewById(R.id.bFBConnect);
            bFB.setVisibility(View.VISIBLE);
            bFB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectFb();
                }
            });
        }

        // The VK row is hidden only when the locale check and the VK link check are both false; if
        // either holds, the row and its divider are shown.
        if(!Storage.instance.isUSSRLocale() && !Storage.instance.isLinkedVk()) {
            findViewById(R.id.invite_via_vk).setVisibility(View.GONE);
            findViewById(R.id.view_via_vk).setVisibility(View.GONE);
        } else {
            findViewById(R.id.invite_via_vk).setOnClickListener(vkInviteClickListener);
            findViewById(R.id.invite_via_vk).setVisibility(View.VISIBLE);
            findViewById(R.id.view_via_vk).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.bScanContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InviteActivity.this, UserListActivity.class));
                // Stored as whole seconds since the epoch, cast to int; -1 in storage marks that
                // no scan has happened yet, as the check below relies on.
                Storage.instance.setLastScanTime((int) (System.currentTimeMillis() / 1000));
            }
        });

        final int lastScan = Storage.instance.getLastScanTime();
        if (lastScan == -1) {
            findViewById(R.id.tvLastScan).setVisibility(View.GONE);
        } else {
            TextView tvlastScan = ((TextView) findViewById(R.id.tvLastScan));
            tvlastScan.setVisibility(View.VISIBLE);
            // onResume runs right after onCreate, so the text set here is replaced by the onResume
            // version, which uses a space separator and the false flag.
            tvlastScan.setText(Storage.instance.getString(R.string.invite_last_scan) + PelnoNexApplication.timestampToString(lastScan, true));
        }

        final View tvInviteViaKakaoTalk = findViewById(R.id.invite_via_kt);
        tvInviteViaKakaoTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToKakaoTalk(v);
            }
        });
        final KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
        // The KakaoTalk row and its divider are hidden when KakaoLink cannot build an available
        // intent, e.g. when the KakaoTalk app is absent.
        if (!kakaoLink.isAvailableIntent()) {
            tvInviteViaKakaoTalk.setVisibility(View.GONE);
            findViewById(R.id.view_via_kt).setVisibility(View.GONE);
        }

        // Requests fresh user info so freeSmsLeft and the counter can be updated when the reply
        // reaches onReceiveResult.
        startService(Intents.getUserInfoIntent(InviteActivity.this, getReceiver(), Storage.instance.getMyId()));
    }

    /**
     * Plain connect: EXTRA_CONNECT is true. Only connectVk passes false.
     */
    private Intent getConnectIntent(int provider) {
        return getConnectIntent(provider, true);
    }

    private Intent getConnectIntent(int provider, boolean connect) {
        Intent intent = new Intent(InviteActivity.this, WebAuthActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", provider);
        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", connect);
        return intent;
    }

    private void connectTw() {
        Intent intent = getConnectIntent(1);
        // Every connect flow uses request code 17, and onActivityResult reads EXTRA_AUTH_PROVIDER
        // from the result to know which network finished (1 Twitter, 2 Facebook, 3 VK, matching
        // the calls here).
        startActivityForResult(intent, 17);
    }

    private void connectFb() {
        Intent intent = getConnectIntent(2);
        startActivityForResult(intent, 17);
    }

    private void connectVk() {
        // VK is authorised with connect set to false and flagged for invite, so the result is
        // expected to carry a token and uid for the invite, which onActivityResult checks.
        Intent intent = getConnectIntent(3, false);
        intent.putExtra("com.pelnonex.service.EXTRA_FOR_INVITE", true);
        startActivityForResult(intent, 17);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the user-info request each time the screen comes to the foreground, so the
        // free-SMS count is refreshed after returning from other screens.
        startService(Intents.getUserInfoIntent(InviteActivity.this, getReceiver(), Storage.instance.getMyId()));
        final int lastScan = Storage.instance.getLastScanTime();
        TextView tvlastScan = ((TextView) findViewById(R.id.tvLastScan));
        // The last-scan label is refreshed here too, so a scan started from this screen shows its
        // new time when the user comes back.
        if (tvlastScan != null)
            if (lastScan == -1) {
                tvlastScan.setVisibility(View.GONE);
            } else {
                tvlastScan.setVisibility(View.VISIBLE);
                tvlastScan.setText(Storage.instance.getString(R.string.invite_last_scan) + " " + PelnoNexApplication.timestampToString(lastScan, false));
            }
    }

    OnClickListener emailInviteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Email always goes through the contact picker; the message text is asked for
            // afterwards in a dialog opened by onActivityResult.
            startActivityForResult(Intents.showSelectContactsIntent(InviteActivity.this, Intents.SelectContactDest.Email), SELECT_CONTACTS);
        }
    };

    /**
     * Joins contact uids with commas and drops the trailing comma, e.g. uids "5" and "9" give
     * "5,9"; an empty list gives null, not an empty string.
     */
    private String getContactsString(ArrayList<ContactObject> ids) {
        StringBuilder sb = new StringBuilder();
        for (ContactObject contact : ids) {
            sb.append(contact.getUid()).append(",");
        }
        String iids = null;
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
            iids = sb.toString();
        }
        return iids;
    }

    /**
     * Same joining rule as getContactsString, but for raw uid strings such as the Facebook dialog
     * returns; an empty list gives null.
     */
    private String getContactsStringFromUids(ArrayList<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String contact : ids) {
            sb.append(contact).append(",");
        }
        String iids = null;
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
            iids = sb.toString();
        }
        return iids;
    }




    /**
     * Parses each uid as an int, so a uid that is not a decimal number throws
     * NumberFormatException.
     */
    private int[] getContactsUids(ArrayList<ContactObject> ids) {
        int[] iids = new int[ids.size()];
        for(int i = 0; i < ids.size(); i++) {
            iids[i] = Integer.valueOf(ids.get(i).getUid());
        }
        return iids;
    }



    OnClickListener fbInviteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The invite dialog opens only when Facebook is linked and a token is stored;
            // otherwise the connect flow runs, and after it succeeds the user has to tap again.
            if (Storage.instance.isLinkedFb() && Storage.instance.getFbToken() != null) {
                startActivityForResult(Intents.showFBInviteDialogIntent(InviteActivity.this), INVITE_FB_USERS);
            } else {
                connectFb();
            }
        }
    };

    OnClickListener twInviteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same rule as Facebook: Twitter needs both a link and a token, else connectTw starts.
            if (Storage.instance.isLinkedTw() && Storage.instance.getTwToken() != null) {
                startActivityForResult(Intents.showSelectContactsIntent(InviteActivity.this, Intents.SelectContactDest.TW), SELECT_CONTACTS);
            } else {
                connectTw();
            }
        }
    };

    OnClickListener vkInviteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Requires a stored invite token and a non-negative invite uid; the uid passed on is
            // the one restored through WebAuthActivity, not the value checked here.
            if (Storage.instance.getInviteVkToken() != null && Storage.instance.getInviteVkUid() >= 0) {
                long uid = WebAuthActivity.restoreInviteUid(getApplicationContext(), SocialType.VKONTAKTE);
                Intent intent = Intents.showSelectVkContactsIntent(InviteActivity.this, Storage.instance.getInviteVkToken().getToken(), uid);
                startActivityForResult(intent, SELECT_CONTACTS);
            } else {
                connectVk();
            }
        }
    };

    OnClickListener freeSmsClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps do nothing once no free SMS are left; request code 67 ties the composer result
			// to the SMS branch in onActivityResult.
			if (Storage.instance.getUserInfo().user.freeSmsLeft > 0) {
				startActivityForResult(new Intent(InviteActivity.this, ComposeSMSActivity.class), 67);
			}
		}
	};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that carry a service receiver are left entirely to the base class and are not
        // treated as picker or connect results.
        if (data != null && data.getParcelableExtra("com.pelnonex.service.RECEIVER") != null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The composer returns the message text and phone number, which are sent as an SMS invite
        // with the free-SMS flag set while the sending overlay is shown.
        if(requestCode == 67 && resultCode == RESULT_OK && data != null) {
            findViewById(R.id.rlSending).setVisibility(View.VISIBLE);
            final String txt = data.getStringExtra("com.pelnonex.service.EXTRA_TEXT");
            final String phone = data.getStringExtra("com.pelnonex.service.EXTRA_PHONE");
            Log.d(TAG, "got "+txt+"@"+phone);
            startService(Intents.getSendInviteIntent(InviteActivity.this, getReceiver(), InviteHandler.InviteDest.SMS, txt, true, phone));
        } else if(requestCode == SELECT_CONTACTS && resultCode == RESULT_OK && data != null) {
            // The extra indexes the enum's values() array; a missing extra defaults to 0, i.e. the
            // first declared constant, and an index past the end throws.
            Intents.SelectContactDest typeId = Intents.SelectContactDest.values()[data.getIntExtra("com.pelnonex.service.EXTRA_DESTINATION", 0)];
            InviteHandler.InviteDest dest = null;
            // Default message used for Twitter; VK overrides it below and email takes its text
            // from the dialog.
            String text = Storage.instance.getString(R.string.invite_sms_message);
            final ArrayList<ContactObject> contacts = data.getParcelableArrayListExtra("com.pelnonex.service.EXTRA_CONTACTS");
            switch (typeId) {
                case Email:
                    // Sending waits for the compose dialog; the contacts list is captured by the
                    // listener and joined only when the user confirms.
                    Dialog dlg = Dialogs.getComposeEmailDialog(InviteActivity.this, new Dialogs.OnDoneListener() {

                        @Override
                        public void onDoneClicked(String text, String message) {
                            findViewById(R.id.rlSending).setVisibility(View.VISIBLE);
                            sendInvites(InviteHandler.InviteDest.EMAIL, text, getContactsString(contacts));
                        }
                    });
                    dlg.show();
                    return;
                case TW:
                    dest = InviteHandler.InviteDest.TW;
                    break;
                case VK:
                    text = getResources().getString(R.string.invite_vk_text);
                    text = String.format(text, Storage.instance.getUserInfo().user.id);
                    String token = data.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
                    // VK invites go through their own service call with the token returned by the
                    // picker, so they skip the common send path below.
                    startService(Intents.getSendVkInvite(InviteActivity.this, getReceiver(), token, text, getContactsString(contacts)));
                    return;
                default:
                    break;
            }
            findViewById(R.id.rlSending).setVisibility(View.VISIBLE);
            // The free-SMS flag is true only for Twitter, so any other destination reaching this
            // line is sent with it false.
            sendInvites(dest, text, getContactsString(contacts), dest == InviteHandler.InviteDest.TW);

        } else if(requestCode == INVITE_FB_USERS && resultCode == RESULT_OK) {
            ArrayList<String> contacts = data.getStringArrayListExtra("com.pelnonex.service.EXTRA_CONTACTS");
            // Nothing is sent when the dialog returns no contacts or an empty list; Facebook
            // invites always use the fixed text "Invite".
            if(contacts != null && !contacts.isEmpty()) {
                sendInvites(InviteHandler.InviteDest.FB, "Invite", getContactsStringFromUids(contacts), false);
            }
        } else if (requestCode == 17) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                int prov = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
                Log.d(TAG, "prov = "+prov);
                // After Facebook or Twitter is linked, only the connect button is hidden; the
                // invite itself needs another tap.
                if (prov == 2) {
                    Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.Facebook);
                    findViewById(R.id.bFBConnect).setVisibility(View.GONE);
                } else if (prov == 1) {
                    Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.Twitter);
                    findViewById(R.id.bTwConnect).setVisibility(View.GONE);
                } else if (prov == 3) {
                    String token = data.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
                    long uid = data.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
                    // VK must return both a token and a uid; without them an IllegalStateException
                    // is thrown instead of opening the picker.
                    if(token == null || uid == -1) {
                        throw new IllegalStateException("Illegal auth params");
                    }
                    // Unlike the other networks, a VK connect goes straight on to the contact
                    // picker, whose result comes back through the SELECT_CONTACTS branch.
                    startActivityForResult(Intents.showSelectVkContactsIntent(this, token, uid), SELECT_CONTACTS);
                    Flurry.onSocialLinked(Flurry.LinkScreen.settings, Flurry.LinkProv.VK);
                    findViewById(R.id.bVkConnect).setVisibility(View.GONE);
                }
                // Any successful connect, for any provider value, triggers a settings reload
                // through the service.
                startService(Intents.getSettingsIntent(InviteActivity.this, getReceiver()));
            } else if (resultCode == RESULT_CANCELED) {
                //error
                Log.d(TAG, "in result cancelled");
                String errorStr = null, errorCode = null;
                if (data != null) {
                    errorStr = data.getStringExtra("error");
                    errorCode = data.getStringExtra("com.pelnonex.service.EXTRA_ERROR_CODE");
                }
                Log.d(TAG, "code = "+errorCode+"error "+errorStr);
                if (errorCode != null) {
                    // The already-in-use code is matched ignoring case; any other code is appended
                    // to a generic error message, and a cancel with no error code shows nothing.
                    if (errorCode.equalsIgnoreCase("API_AlreadyInUse")) {
                        Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Settings), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.something_goes_wrong__Settings) + errorCode, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendInvites(InviteHandler.InviteDest dest, String txt, String contacts) {
        // Three-argument form: always sets the free-SMS flag and uses the activity as context.
        startService(Intents.getSendInviteIntent(InviteActivity.this, getReceiver(), dest, txt, true, contacts));

    }

    private void sendInvites(InviteHandler.InviteDest dest, String txt, String contacts, boolean freeSms) {
        // Four-argument form: the caller chooses the free-SMS flag, and the intent is built with
        // the application context.
        startService(Intents.getSendInviteIntent(getApplicationContext(), getReceiver(), dest, txt, freeSms, contacts));
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Service replies are told apart by REQUEST_TYPE; if the key is absent, getInt yields 0,
        // which matches none of the branches.
        final int requestCode = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        if(requestCode == 37) {
            if(resultCode == 3) {
                // The view is looked up again here in case the reply arrives while the field is
                // still unset.
                if (tvSmsLeft == null)
                    tvSmsLeft = (DiagramView) findViewById(R.id.tvSmsleftCount);
                if (tvSmsLeft != null) {
                    tvSmsLeft.setCompletedColor(getResources().getColor(R.color.invite_sms_left_text));
                    tvSmsLeft.setCompleted(Storage.instance.getUserInfo().user.freeSmsLeft);
                    tvSmsLeft.setText(String.valueOf(Storage.instance.getUserInfo().user.freeSmsLeft));
                    tvSmsLeft.invalidate();
                }

                Log.d(TAG, "smsleft count = "+ Storage.instance.getUserInfo().user.freeSmsLeft);
                // When the count reaches zero, the counter shows ":)" for 1500 ms before the SMS
                // row is hidden; the view is looked up again inside the delayed task, so a missing
                // view is just skipped.
                if(Storage.instance.getUserInfo().user.freeSmsLeft == 0) {
                    tvSmsLeft.setTextColor(getResources().getColor(R.color.category_not_completed));
                    tvSmsLeft.setText(":)");
                    tvSmsLeft.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = findViewById(R.id.smsInviteLay);
                            if(v != null)
                                v.setVisibility(View.GONE);
                        }
                    }, 1500);
                }
            } else if (resultCode == 2) {
                if (tvSmsLeft != null) {
                    // For result code 2 on this request, the counter text becomes "?" and the
                    // drawn values stay as they were.
                    tvSmsLeft.setText("?");
                }
            }
        } else if(requestCode == 54) {
            if(resultCode == 3) {
                // For result code 3, user info is requested again so the free-SMS counter reflects
                // the invite just sent; both result codes hide the sending overlay.
                startService(Intents.getUserInfoIntent(this, getReceiver(), Storage.instance.getMyId()));
                Log.d(TAG, "invite sended");
                findViewById(R.id.rlSending).setVisibility(View.GONE);
            } else if (resultCode == 2) {
                Toast.makeText(this, Storage.instance.getString(R.string.invite_sms_sending_fail), Toast.LENGTH_LONG).show();
                Log.d(TAG, "invite failed");
                findViewById(R.id.rlSending).setVisibility(View.GONE);
            }
        } else if (requestCode == 56) {
            if (resultCode == 3 && resultData != null && resultData.containsKey("com.pelnonex.service.EXTRA_URL")){
                try {
                    // The SMS body is the invite message, a space, then the returned URL; any
                    // Exception or Error thrown while starting the SMS app is caught and ignored,
                    // so nothing is shown to the user.
                    startActivity(sendSmsIntent(null, Storage.instance.getString(R.string.invite_sms_message) + " " + resultData.getString("com.pelnonex.service.EXTRA_URL")));
                } catch (Exception e) {
                }catch (Error e) {
                }
            }
        }
    }

    public static Intent sendSmsIntent(String to, String message) {
        // A view intent on the bare "sms:" URI opens the SMS app with no recipient, and the text
        // is passed in the sms_body extra.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        it.putExtra("sms_body", message);
        return it;
    }

	public void sendToKakaoTalk(View v) {
        // KakaoLink gets one app-info entry per platform, so a recipient on Android or iOS is sent
        // either to install the app or to open this user's profile through the pelnonex scheme.
        ArrayList<Map<String, String>> appinfoList = new ArrayList<Map<String, String>>();
        Map<String, String> apinfo;
        //android
        apinfo = new Hashtable<String, String>(1);
        apinfo.put("os", "android");
        apinfo.put("devicetype", "phone");
        apinfo.put("installurl", "http://app-site.example/app/");
        apinfo.put("executeurl", String.format("pelnonex://user/%d/", Storage.instance.getMyId()));

        //ios
        Map<String, String> apinfo2 = new Hashtable<String, String>(1);
        apinfo2.put("os", "ios");
        apinfo2.put("devicetype", "phone");
        apinfo2.put("installurl", "http://itunes.apple.com/app/id488515478?mt=8");
        apinfo2.put("executeurl", String.format("pelnonex://user/%d/", Storage.instance.getMyId()));

        appinfoList.add(apinfo);
        appinfoList.add(apinfo2);

        // Availability is checked again here, so a direct call to this public method returns after
        // logging when KakaoTalk cannot be reached.
        final KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
        if (!kakaoLink.isAvailableIntent()) {
            Log.e(TAG, "Invite failed. Not installed KakaoTalk");
            return;
        }

        try {
            // The app's own package name and its versionName from PackageManager are sent along
            // with the invite text, app name, UTF-8 encoding and the two platform entries.
            kakaoLink.openKakaoAppLink(
                    this,
                    String.format("http://app-site.example/user/%d/", Storage.instance.getMyId()),
                    getString(R.string.kakao_invite_text),
                    getPackageName(),
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    getString(R.string.app_name),
                    "UTF-8",
                    appinfoList);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException, which would come from looking up this app's own package, is
            // only logged, and no link is sent.
            WHPLog.e(TAG, "Invite failed", e);
        }
	}
}

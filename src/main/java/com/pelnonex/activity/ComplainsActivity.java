/*
 * Lets the user pick a reason for reporting either a photo or a profile, and returns that reason
 * to the caller as the activity result. onCreate reads the complaint type from the launching
 * intent, inflates one of two layouts and wires each reason button to sendReport, while the cancel
 * button, the base layout and the back key only close the screen. The panel starts hidden and
 * slides in on resume. Every exit goes through finishWithAnimation, which plays the slide-out and
 * calls finish only when that animation ends, guarded by isFinished so it runs once.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.R;

/**
 * Window to choose a complain's reason.
 * 
 * <br>
 * The reason of complain is passed back in the result Intent with key
 * "com.pelnonex.EXTRA_COMPLAINT_REASON".<br>
 * The type of complain should be passed in intent with the key
 * "com.pelnonex.EXTRA_COMPLAINT_TYPE", one of {@link #COMPLAINS_TYPE_PHOTO},
 * {@link #COMPLAINS_TYPE_PROFILE}.
 * 
 */
public class ComplainsActivity extends Activity {

    private static final String REASON_INAPPROPRIATE_PHOTO = "INAPPROPRIATE_PHOTO";
    private static final String REASON_INAPPROPRIATE_COMMENTS = "INAPPROPRIATE_COMMENTS";
    private static final String REASON_COPYRIGHT_VIOLATION = "COPYRIGHT_VIOLATION";
    private static final String REASON_ABUSIVE_PRIVATE_MESSAGES = "ABUSIVE_PRIVATE_MESSAGES";
    public static final String REASON_FROM_INTERNET = "FROM_INTERNET";
    private static final String REASON_OTHER = "OTHER";

    /**
     * Only these two values pass the range check in onCreate.
     */
    public static final int COMPLAINS_TYPE_PHOTO = 0;
    public static final int COMPLAINS_TYPE_PROFILE = 1;

    /**
     * Set on the first exit request and never cleared, so later taps during the slide-out cannot
     * start a second animation or call finish twice.
     */
    private boolean isFinished;
    private View panel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default of -1 applies when the extra is absent, so a missing type fails the check
        // below and the activity throws during creation.
        final int reportType = getIntent().getIntExtra("com.pelnonex.EXTRA_COMPLAINT_TYPE", -1);
        if (reportType < 0 || reportType > 1) {
            throw new IllegalArgumentException("Incorrect report args:  reportType = " + reportType);
        }
        // setContentView runs inside the init methods, so one of them must run before the lookups
        // below; both layouts need btCancel, base_lay and panel, or findViewById returns null and
        // the listener calls throw.
        if (reportType == COMPLAINS_TYPE_PHOTO) {
            initPhotoComplainsView();
        } else if (reportType == COMPLAINS_TYPE_PROFILE) {
            initProfileComplainsView();
        }

        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finishWithAnimation();
            }
        });

        // Tapping the base layout closes the screen like cancel, without setting a result, so the
        // caller receives the default RESULT_CANCELED.
        findViewById(R.id.base_lay).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finishWithAnimation();
            }
        });
        panel = findViewById(R.id.panel);
        // Hidden here so the slide-in started in onResume animates the panel into view.
        panel.setVisibility(View.GONE);
    }

    /**
     * initializes the flow of choosing a photo complain.
     */
    private void initPhotoComplainsView() {
        setContentView(R.layout.complains_photo);

        findViewById(R.id.btInappropriatePhoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_INAPPROPRIATE_PHOTO);
            }
        });

        findViewById(R.id.btInappropriateComments).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_INAPPROPRIATE_COMMENTS);
            }
        });

        findViewById(R.id.btCopyrightViolation).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_COPYRIGHT_VIOLATION);
            }
        });
        findViewById(R.id.btOther).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_OTHER);
            }
        });
    }

    /**
     * initializes the flow of choosing a profile complain.
     */
    private void initProfileComplainsView() {
        setContentView(R.layout.complains_profile);
        findViewById(R.id.btInappropriatePhotos).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_INAPPROPRIATE_PHOTO);
            }
        });

        findViewById(R.id.btInappropriateComments).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_INAPPROPRIATE_COMMENTS);
            }
        });

        findViewById(R.id.btAbusiveMessages).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_ABUSIVE_PRIVATE_MESSAGES);
            }
        });
        findViewById(R.id.btOther).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendReport(REASON_OTHER);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen replays the slide-in.
        AnimUtils.show(panel, R.anim.slide_in_bottom_parent);
    }

    /**
     * sends the result for a further process.
     * 
     * @param reason the chosen complain reason
     */
    private void sendReport(final String reason) {
        // Reuses the launching intent, so the caller gets back its own extras, including the
        // complaint type, plus the reason.
        Intent intent = getIntent();
        intent.putExtra("com.pelnonex.EXTRA_COMPLAINT_REASON", reason);
        // The result is stored before the exit animation starts, so it is already in place when
        // finish runs at the animation's end.
        setResult(RESULT_OK, intent);
        finishWithAnimation();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default immediate finish with the animated exit; no result is set here.
        finishWithAnimation();
    }

    /**
     * finishes the screen with animation
     */
    private void finishWithAnimation() {
        if (!isFinished) {
            isFinished = true;
            AnimUtils.hide(panel, R.anim.slide_out_bottom_parent, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Finishing only at the end keeps the slide-out visible before the window
                    // closes.
                    finish();
                }
            });
        }
    }

}

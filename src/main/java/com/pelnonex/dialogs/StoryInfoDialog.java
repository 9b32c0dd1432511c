/*
 * Declares an empty dialog fragment that adds nothing to DialogFragment's defaults.
 */
package com.pelnonex.dialogs;

import android.support.v4.app.DialogFragment;

public class StoryInfoDialog extends DialogFragment {

}

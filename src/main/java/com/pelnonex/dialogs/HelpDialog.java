/*
 * Empty DialogFragment subclass; it adds no behaviour of its own.
 */
package com.pelnonex.dialogs;

import android.support.v4.app.DialogFragment;

public class HelpDialog extends DialogFragment {

}

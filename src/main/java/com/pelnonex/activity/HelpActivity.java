/*
 * Declares an activity with no behaviour beyond what Activity itself provides.
 */
package com.pelnonex.activity;

import android.app.Activity;

public class HelpActivity extends Activity
{

}

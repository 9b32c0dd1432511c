/*
 * Contract for creating a dialog later; build may return null.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;

import org.jetbrains.annotations.Nullable;

public interface DialogBuilder {

  @Nullable
  public Dialog build(Activity activity);
}

/*
 * Contract for showing a progress dialog in a Context and hiding it.
 */
package com.obdetro.react.init;

import android.content.Context;

public interface ProgressDialog {
    public void showProgressDialog(Context context);
    public void hideProgressDialog();
}

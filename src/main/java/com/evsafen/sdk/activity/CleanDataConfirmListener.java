/*
 * Dialog button handler: logs a clean-data event with a 500 ms delay, wipes the app's data through
 * the recovery screen, then dismisses the dialog.
 */
package com.evsafen.sdk.activity;

import android.content.DialogInterface;

class CleanDataConfirmListener implements DialogInterface.OnClickListener {
    final RecoveryActivity activity;

    CleanDataConfirmListener(RecoveryActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.log("tip_clean_data", 500);
        activity.cleanAppData();

        dialogInterface.dismiss();
    }
}

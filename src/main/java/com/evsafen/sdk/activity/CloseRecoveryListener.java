/*
 * Dialog button handler: logs a direct-close event with a 300 ms delay, closes the recovery screen
 * without a second log through onBack, then dismisses the dialog.
 */
package com.evsafen.sdk.activity;

import android.content.DialogInterface;

class CloseRecoveryListener implements DialogInterface.OnClickListener {
    final RecoveryActivity activity;

    CloseRecoveryListener(RecoveryActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.log("direct_close_recovery", 300);
        activity.superOnBackPressed();

        dialogInterface.dismiss();
    }

}

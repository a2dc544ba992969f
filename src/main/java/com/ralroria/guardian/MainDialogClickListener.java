/*
 * Dialog button listener that passes the stored MainActivity, the dialog and the pressed button's
 * which value to onEndShiftConfirmed.
 */
package com.ralroria.guardian;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.onEndShiftConfirmed(this.activity, dialogInterface, which);
    }
}

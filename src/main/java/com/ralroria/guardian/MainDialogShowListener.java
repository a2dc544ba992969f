/*
 * Runs when a check-in dialog is shown, handing MainActivity.onCheckInSheetShow the dialog, its
 * text input, the activity, the option list, the radio group and the shown interface.
 */
package com.ralroria.guardian;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public final class MainDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final MainActivity activity;
    public final List options;
    public final RadioGroup group;

    public MainDialogShowListener(AlertDialog dialog, EditText input, MainActivity activity, ArrayList options, RadioGroup group) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.options = options;
        this.group = group;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // options is stored as a List, but the constructor only accepts an ArrayList, so the cast
        // back to ArrayList holds for every instance.
        MainActivity.onCheckInSheetShow(this.dialog, this.input, this.activity, (ArrayList) this.options, this.group, dialogInterface);
    }
}

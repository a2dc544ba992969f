package com.ralroria.guardian;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

// Confirm button of a form; the stored views are cast per action.
public final class FormClickListener implements View.OnClickListener {
    public final EditText input;
    public final KeyEvent.Callback source;
    public final Object payload;
    public final View control;
    public final KeyEvent.Callback extra;
    public final int action;

    /**
     * The argument order differs from the field order only in that action comes last.
     */
    public FormClickListener(EditText input, KeyEvent.Callback source, Object payload, View control, KeyEvent.Callback extra, int action) {
        this.action = action;
        this.input = input;
        this.source = source;
        this.payload = payload;
        this.control = control;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 expects an activity, a list, a radio group and an AlertDialog in those slots. Any
        // other action expects edit texts and a settings activity. A mismatch fails with
        // ClassCastException when clicked.
        switch (this.action) {
            case 0:
                MainActivity.onCheckInConfirm(this.input, (MainActivity) this.source, (List) this.payload, (RadioGroup) this.control, (AlertDialog) this.extra, view);
                break;
            default:
                SettingsActivity.onEnrollClick(this.input, (EditText) this.source, (SettingsActivity) this.payload, (EditText) this.control, (EditText) this.extra, view);
                break;
        }
    }
}

/*
 * A DialogFragment whose dialog creation defers entirely to the base class, adding nothing of its
 * own.
 */
package com.welvirex.governorphilipkingps.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class pushEnableDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}

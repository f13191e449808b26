/*
 * Handles a click on one consent dialog button: the fixed consent value chosen at construction
 * goes with the dialog's mode and callback context to the dialog's listener, if one is set, and
 * the dialog is then dismissed.
 */
package com.oracle.geolocation;

import android.view.View;

public final class ConsentClickListener
        implements View.OnClickListener
{
    public final Boolean consent;
    public final InfoDialog dialog;

    public ConsentClickListener(InfoDialog dialog, Boolean consent)
    {
        this.dialog = dialog;
        this.consent = consent;
    }

    @Override
    public final void onClick(View v)
    {
        Boolean.toString(consent.booleanValue());

        if (dialog.listener != null) {
            dialog.listener.onConsentGiven(consent.booleanValue(), dialog.mode, dialog.callbackContext);
        }
        dialog.dismiss();
    }
}

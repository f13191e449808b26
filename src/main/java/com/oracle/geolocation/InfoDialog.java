/*
 * Shows a consent dialog with no title bar. Its layout, view ids and texts are all found by
 * resource name at runtime through getResourceId. The agree button gets a ConsentClickListener
 * built with this dialog and true; the cancel button and the close image each get one built with
 * false, and pressing back goes through cancel. The mode and callback context given to a
 * constructor stay on the instance and match what DialogListener.onConsentGiven carries.
 */
package com.oracle.geolocation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;

public final class InfoDialog extends Dialog {
    public int mode;
    public Context context;
    public final int layoutId;
    public Button agreeButton;
    public Button cancelButton;
    public DialogListener listener;
    public CallbackContext callbackContext;

    public InfoDialog(Context context, int mode, CallbackContext callbackContext) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.callbackContext = callbackContext;
        this.layoutId = getResourceId("layout", "geolocation_info_dialog");
    }

    /**
     * Same as the first constructor, but the window uses the platform light theme and the content
     * comes from the popup layout.
     */
    public InfoDialog(Context context, int mode, CallbackContext callbackContext, int theme) {
        super(context, android.R.style.Theme_Light);
        this.context = context;
        this.mode = mode;
        this.callbackContext = callbackContext;
        this.layoutId = getResourceId("layout", "geolocation_popup_info");
    }

    /**
     * Look up reference for passed resource name
     *
     * @param resourceType The type of resource
     * @param name The component name
     * @return The integer identifying the resource
     */
    public final int getResourceId(String resourceType, String name) {
        // getIdentifier searches this app's package by name and type and returns 0 when nothing
        // matches, so a renamed resource shows up only at run time.
        return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
    }

    /**
     * Interface for dialog listeners
     */
    public interface DialogListener {
        void onConsentGiven(boolean consent, int mode, CallbackContext callbackContext);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these two calls cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        /* Set onclick listener for the views */
        agreeButton = this.findViewById(getResourceId("id", "btn_agree"));
        cancelButton = this.findViewById(getResourceId("id", "btn_cancel"));

        // The int overload of setText takes a string resource id, so the button labels come from
        // string resources rather than from the layout.
        agreeButton.setText(getResourceId("string", "btn_agree"));
        cancelButton.setText(getResourceId("string", "btn_cancel"));

        agreeButton.setOnClickListener(new ConsentClickListener(this, true));
        cancelButton.setOnClickListener(new ConsentClickListener(this, false));

        ImageView closeButton = this.findViewById(getResourceId("id", "imageView_close"));
        closeButton.setOnClickListener(new ConsentClickListener(this, false));

        TextView header = this.findViewById(getResourceId("id", "geolocation_popup_header"));
        TextView allowLocation = this.findViewById(getResourceId("id", "geolocation_popup_body_allow_location"));
        TextView locationUsage = this.findViewById(getResourceId("id", "geolocation_popup_body_usage"));

        header.setText(getResourceId("string", "geolocation_popup_header"));
        allowLocation.setText(getResourceId("string", "geolocation_popup_body_allow_location"));
        locationUsage.setText(getResourceId("string", "geolocation_popup_body_usage"));
    }

    @Override
    public final void onBackPressed() {
        // callOnClick fires cancel's listener without a touch, so back acts as declining; it
        // relies on onCreate having already set cancelButton.
        cancelButton.callOnClick();
    }
}

/*
 * Shows the About screen as a dialog fragment with no title bar. It inflates
 * about_fragment_dialog, fills the app_version text with a fixed version label and makes
 * dismissBtn close the dialog. The no-title feature is requested on the dialog's window inside
 * onCreateView, before the inflated view is returned and attached.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends DialogFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView versionText = (TextView) view.findViewById(R.id.app_version);
        versionText.setText("ver. 1.0.3");

        Button dismissButton = (Button) view.findViewById(R.id.dismissBtn);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}

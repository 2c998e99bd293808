/*
 * Shows a title and a message, taken from the "title" and "message" arguments, in a dialog without
 * a system title bar. Its button shows a long toast with a fixed hint and then closes the dialog.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MessageDialogFragment extends android.support.v4.app.DialogFragment {

	String title ="default title",message="default message"; 
	View rootView;
	
	private void setTitle(String title) {
		TextView titleView = (TextView)rootView.findViewById(R.id.titleView);
		titleView.setText(title);			
	}
	
	private void setMessage(String message){
		TextView messageView = (TextView)rootView.findViewById(R.id.messageView);
		messageView.setText(message);	
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_fragment, container, false);
		// Arguments must be set before the dialog is shown; `getArguments()` returns null
		// otherwise. A missing key yields null text.
		title = getArguments().getString("title");
		message = getArguments().getString("message");
		setTitle(title);
		setMessage(message);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		Button dismissButton = (Button)rootView.findViewById(R.id.dismissBtn);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(inflater.getContext(), getResources().getString(R.string.configure_refreshList_text), Toast.LENGTH_LONG).show();
				dismiss();
			}
		});
		return rootView;
	}
}

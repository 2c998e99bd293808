/*
 * Shows a dialog for defining a named hot key. The five spinners build the key combination, which
 * is shown live and also fills the name field until the user types a different name. OK rejects an
 * empty name or one that `MainActivity.instance` already holds. Otherwise it hands a new `HotKey`
 * to `MainActivity.instance` and closes the dialog. `onCreateView` must look up the name and
 * combination views before wiring the spinners, because every spinner callback writes to both.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class AddHotKeyFragment extends android.support.v4.app.DialogFragment {

View rootView;
EditText nameEdit;
TextView keyCombinationView;

Spinner numericKeysSpinner;
Spinner symbolKeysSpinner;
Spinner functionalKeysSpinner;
Spinner specKey1Spinner;
Spinner specKey2Spinner;

/**
 * Last combination built by `updateKeyCombination`. It is null until the first spinner selection
 * event, and it is compared with the name field to tell whether the name still follows the
 * combination.
 */
String keyCombination;

/**
 * Fragments are re-created by the framework through a public no-argument constructor, so this one
 * must stay.
 */
public AddHotKeyFragment() {
}
private void setupButtons() {
	//Setup 'OK' button
	Button okButton = (Button) rootView.findViewById(R.id.okBtn);
	Button cancelButton = (Button) rootView.findViewById(R.id.cancelBtn);

	okButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The name is used exactly as typed, without trimming, so names that differ only by
			// spaces count as different hot keys.
			String name = nameEdit.getText().toString();
			if(name.length()==0)
			{
				Toast.makeText(getActivity(), R.string.please_enter_the_name, Toast.LENGTH_SHORT).show();
				return;
			}
			if(MainActivity.instance.hasHotKey(name))
			{
				Toast.makeText(getActivity(), R.string.hotKeyNameAlreadyExist, Toast.LENGTH_SHORT).show();
				return;
			}
			// The combination saved is the one last shown. It is an empty string when every
			// spinner is at position 0.
			HotKey hotKey = new HotKey(name, keyCombination);
			MainActivity.instance.addHotKey(hotKey);
			dismiss();
		}
	});
	//Setup 'Cancel' button
	cancelButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	});
}


/**
 * All five spinners trigger the same full rebuild, so the combination always reflects every
 * current selection, whichever spinner changed.
 */
private void setupSpinners() {
	numericKeysSpinner = (Spinner)rootView.findViewById(R.id.sp_numeric_keys);
	symbolKeysSpinner = (Spinner)rootView.findViewById(R.id.sp_symbol_keys);
	functionalKeysSpinner = (Spinner)rootView.findViewById(R.id.sp_functional_keys);
	specKey1Spinner = (Spinner)rootView.findViewById(R.id.sp_specKey_1);
	specKey2Spinner = (Spinner)rootView.findViewById(R.id.sp_specKey_2);

	numericKeysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateKeyCombination();
		}
		@Override public void onNothingSelected(AdapterView<?> parent) {
		}
	});
	symbolKeysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateKeyCombination();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	});
	functionalKeysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateKeyCombination();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	});
	specKey1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateKeyCombination();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	});
	specKey2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateKeyCombination();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	});
}

private void updateKeyCombination() {
	// Position 0 in each spinner means "no key". Keys are joined in a fixed order (special 1,
	// special 2, functional, symbol, numeric) with " + " between them. For example, item A in the
	// first special spinner and item B in the numeric one give "A + B".
	StringBuilder keyCombinationBuilder = new StringBuilder();
	if(specKey1Spinner.getSelectedItemPosition()!=0)
	{
		// The separator is added only once something is already in the builder, so the result
		// never starts with " + ".
		if(keyCombinationBuilder.length()>0)	keyCombinationBuilder.append(" + ");
		keyCombinationBuilder.append(specKey1Spinner.getSelectedItem().toString());
	}
	if(specKey2Spinner.getSelectedItemPosition()!=0)
	{
		if(keyCombinationBuilder.length()>0)	keyCombinationBuilder.append(" + ");
		keyCombinationBuilder.append(specKey2Spinner.getSelectedItem().toString());
	}
	if(functionalKeysSpinner.getSelectedItemPosition()!=0)
	{
		if(keyCombinationBuilder.length()>0)	keyCombinationBuilder.append(" + ");
		keyCombinationBuilder.append(functionalKeysSpinner.getSelectedItem().toString());
	}
	if(symbolKeysSpinner.getSelectedItemPosition()!=0)
	{
		if(keyCombinationBuilder.length()>0)	keyCombinationBuilder.append(" + ");
		keyCombinationBuilder.append(symbolKeysSpinner.getSelectedItem().toString());
	}
	if(numericKeysSpinner.getSelectedItemPosition()!=0)
	{
		if(keyCombinationBuilder.length()>0)	keyCombinationBuilder.append(" + ");
		keyCombinationBuilder.append(numericKeysSpinner.getSelectedItem().toString());
	}
	// "Space" alone is 5 characters, so a longer string that contains "Space" means Space was
	// combined with other keys. In that case the whole combination is reset to just "Space" and
	// the user is warned.
	if(keyCombinationBuilder.length()>5 && keyCombinationBuilder.indexOf("Space")!=-1)
	{
		keyCombinationBuilder.setLength(0);
		keyCombinationBuilder.append("Space");
		Toast.makeText(getActivity(), R.string.hotKeySpaceCanBeUsedJustAlone, Toast.LENGTH_SHORT).show();
	}
	
	String newCombination = keyCombinationBuilder.toString();
	// Only replace the name while it is empty or still equals the previous combination
	if(nameEdit.getText().length()==0 || 
		nameEdit.getText().toString().compareTo(keyCombination)==0)
		nameEdit.setText(newCombination);
	// This is stored only after the name check, so the check above compares the name against the
	// previous combination rather than the new one.
	keyCombination = newCombination;
	keyCombinationView.setText(keyCombination);

}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
	// The window feature has to be requested before any content is added to the dialog, so this
	// comes first.
	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	rootView = inflater.inflate(R.layout.add_hot_key_fragment, container, false);
	
	nameEdit = (EditText) rootView.findViewById(R.id.tv_name);
	keyCombinationView = (TextView) rootView.findViewById(R.id.tv_key_combination);
	
	// The name and combination views are already found at this point; the spinner listeners call
	// `updateKeyCombination`, which writes to both.
	setupButtons();
	setupSpinners();
	return rootView;
}
}

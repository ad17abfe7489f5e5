/*
 * Dialog button handler that empties the validator's text field and puts input focus back on it,
 * so the user can type the value again.
 */
package calnevio.truckaccess.tools;

import android.content.DialogInterface;

class ClearFieldListener implements DialogInterface.OnClickListener {
	final FieldValidator validator;
    
    ClearFieldListener(FieldValidator validator) {
    	this.validator = validator;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.validator.editText.setText("");
		this.validator.editText.requestFocus();
	}
}

/*
 * Dialog button handler that accepts a field value even though it failed validation. It marks the
 * validator as checked and valid, then passes the click on to the wrapped listener.
 */
package calnevio.truckaccess.tools;

import android.content.DialogInterface;

class ContinueListener implements DialogInterface.OnClickListener {
	final DialogInterface.OnClickListener listener;
	final FieldValidator validator;
    
    ContinueListener(FieldValidator validator, DialogInterface.OnClickListener listener) {
    	this.validator = validator;
    	this.listener = listener;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Setting validationDone makes isConfirmed return this forced result without checking the
		// pattern again, until reset is called.
		this.validator.valid = true;
		this.validator.validationDone = true;
		this.listener.onClick(dialog, which);
	}
}

/*
 * Checks an EditText value against a regular expression, as one gate of a ScenarioFormBuilder
 * submission. isConfirmed computes the result and caches it. When the result is false, confirm
 * shows a dialog with two choices: keep the value anyway through ContinueListener, which resumes
 * via the caller's listener, or clear the field and return to it through ClearFieldListener. reset
 * drops the cached result, so the next isConfirmed reads the text again.
 */
package calnevio.truckaccess.tools;

import android.content.DialogInterface;
import android.widget.EditText;

import calnevio.truckaccess.R;

import java.util.regex.Pattern;

class FieldValidator implements ScenarioFormBuilder.DialogGate {
    final Pattern pattern;
    final String message;
    final String fieldName;
    final EditText editText;
    final ScenarioFormBuilder builder;
    
    /**
     * Outcome of the last check. It has meaning only while validationDone is true.
     */
    boolean valid;
    boolean validationDone;
    
    FieldValidator(ScenarioFormBuilder builder, EditText editText, Pattern pattern, String message, String fieldName) {
    	this.builder = builder;
    	this.editText = editText;
    	this.pattern = pattern;
    	this.message = message;
    	this.fieldName = fieldName;
    	
    	this.valid = false;
    	this.validationDone = false;
    }

    @Override
    public boolean isConfirmed() {
    	if (this.validationDone) return valid;
    	
    	boolean valid = true;
    	String value = this.editText.getText().toString();
    	// matches requires the whole text to fit the pattern: with \d+, "12" passes and "12a"
    	// fails.
    	if( !this.pattern.matcher(value).matches() ) {
    		// A failed match is still accepted when the text is empty or only whitespace, so a
    		// field can be left blank.
    		valid = value.trim().equals(""); // allow invalid format if leaving field empty.
    	}
    	this.valid = valid;
    	this.validationDone = true;
    	return valid;
    }
    
    @Override
    public void reset() {
    	this.validationDone = false;
    }
    
    @Override
    public void confirm(DialogInterface.OnClickListener listener) {
		String title = builder.context.getString(R.string.scenario_dialog_format_non_valide);
		
		String customMessage;
        // A caller-supplied message takes priority. Otherwise a generic message naming the field
        // is built from a string resource.
        if( this.message != null ) {
        	customMessage = this.message;
        } else {
        	customMessage = builder.context.getString(R.string.scenario_dialog_non_valide_champ_x, this.fieldName);
        }
        String message = customMessage + "\n\n" + builder.context.getString(R.string.scenario_dialog_format_non_valide_voulez_vous_valider);
        
        // The button labelled valider continues through ContinueListener. The button labelled
        // annuler clears the field through ClearFieldListener.
        DialogInterface.OnClickListener validListener = new ClearFieldListener(this), invalidListener = new ContinueListener(this, listener);
		DialogHelper.showConfirmDialogWithLabels(title, message, builder.context, invalidListener, builder.context.getString(R.string.valider), validListener, builder.context.getString(R.string.annuler));
    }
}

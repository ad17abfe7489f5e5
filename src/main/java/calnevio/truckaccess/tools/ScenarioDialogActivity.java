/*
 * Dialog that shows a scenario form and controls its submit button. The constructor creates a
 * ScenarioFormBuilder, which builds the view and holds the answers; most public methods forward to
 * it. On submit, the dialog first closes the soft keyboard if it is open. After that, it requires
 * every mandatory answer and runs any pending validation gates before calling the caller's
 * listener. A layout listener tracks the keyboard and switches the submit button's label.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.EtapeHost;
import calnevio.truckaccess.model.StringResolver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioDialogActivity extends CustomDialog {
	private Context context;
	private EtapeHost activity;
	private JSONObject pendingData = null;
	private ScenarioFormBuilder scenarioManager;
	private String scenarioName;
	
	public ScenarioDialogActivity(Context ctx, String scenarioName, StringResolver etape) {
		super(ctx);
		
		this.context = ctx;
		// The context must also implement EtapeHost, or this cast throws a ClassCastException.
		this.activity = (EtapeHost)ctx;
		this.scenarioName = scenarioName;
		this.scenarioManager = new ScenarioFormBuilder(ctx, scenarioName, etape, true);
		dismissOnClick = false;
		
		this.scenarioManager.setHost(this);
	}     

	public void setDataSource(StringResolver etape) {
		this.scenarioManager.replaceDataSource(etape);
	}

	@Override
	public void setPositiveButton(String title, final DialogInterface.OnClickListener onOKClick) {
		super.setPositiveButton(title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// While the keyboard is shown, a press only hides it and restores the valider
				// label. A later press then submits.
				if( keyboardVisible ) {
					// hide keyboard...
					final InputMethodManager imm = (InputMethodManager)activity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dialogView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					updateSubmitLabel(false);
				} else if( scenarioManager.allMandatoryAnswered() ) {
					if( scenarioManager.hasPendingDialogs() ) {
						// The gates run from index 0, and onOKClick is passed along for when they
						// finish.
						scenarioManager.runDialogGates(onOKClick, dialog, which, 0);
					} else {
						onOKClick.onClick(dialog, which);
					}
				}
			}
		});
	}
	
	public String getScenarioName() {
		return scenarioManager.getScenarioName();
	}

	public JSONObject getResponseFor(StringResolver etape) {
		return scenarioManager.collectResponses(etape);
	}

	private View dialogView;
	private boolean keyboardVisible = false;
	private boolean closing = false;
	private boolean initialized = false;
	
	@Override
	protected void onCreate(Bundle state) {
		try {
			// The form is built before super.onCreate, and the object buildView returns is passed
			// back as the previous responses.
			setResponses(scenarioManager.buildView());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// ADJUST_RESIZE shrinks the window when the keyboard opens. The height test below depends
		// on that.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		super.onCreate(state);
		
		dialogView = this.findViewById(R.id.dialogRoot);
		
		dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
                int heightDiff = dialogView.getHeight();
                
                int rootHeight = activity.getActivity().findViewById(android.R.id.content).getRootView().getHeight();
                int contentHeight = scenarioManager.getContentLayout().getHeight();
                
                // Heuristic: a keyboard may be open when the dialog is shorter than the root view
                // by more than a quarter of the root's height. Example: root 1600 and dialog 900
                // give 700 > 400; content of 850 > 800 then marks the keyboard as visible.
                if (rootHeight - heightDiff > rootHeight/4) { // keyboard may be visible
                	if( contentHeight > heightDiff - 100 ) { // does the content's height take all visible space?
	                    // This runs on every layout pass. The early returns leave the label
	                    // untouched when the keyboard state has not changed.
	                    if( keyboardVisible ) return;
	                    
	                    updateSubmitLabel(true);
                	} else {
                		if( !keyboardVisible ) return;
	                    
	                    updateSubmitLabel(false);
                	}
                } else {
                    if( !keyboardVisible ) return;
                    
                    updateSubmitLabel(false);
                }
            }
		});
	}
	
	/**
	 * keyboardVisible controls both the button label and the first branch of the submit handler.
	 */
	private void updateSubmitLabel(boolean newState) {
		keyboardVisible = newState;
		if( newState ) {
			positiveButton.setText(context.getString(R.string.suite_masquer_clavier));
		} else {
			positiveButton.setText(context.getString(R.string.valider));
		}
	}
	
	public void addPhoto(String filename, String tag, boolean massified) {
		this.scenarioManager.addPhoto(filename, tag, massified);
    }
    
    public void removePhoto(String filename, String tag) {
    	this.scenarioManager.removePhoto(filename, tag);
    }
    
    public ArrayList<String> getPhotoNames() {
    	return this.scenarioManager.getPhotoNames();
    }
    
    public void notifyMarchandiseAdapters() {
    	this.scenarioManager.notifyMarchandiseAdapters();
    }

	public void refresh() {
		this.scenarioManager.refreshQueryViews();
	}
    
	public void putField(String fieldName, String value) {
		this.scenarioManager.setScanValue(fieldName, value);
	}
	
	public void setResponses(JSONObject responses) {
		this.scenarioManager.setPreviousResponses(responses);
	}
	
	public void setInitialQuantities(HashMap<String, Integer> answers) {
		this.scenarioManager.setInitialQuantities(answers);
	}
	
	public void setMassifFilter(boolean massified) {
		this.scenarioManager.setMassifFilter(massified);
	}

	@Override
	protected void onNeutralClick() {
		// The neutral button only saves pallets through the builder.
		scenarioManager.savePallets();
	}

}

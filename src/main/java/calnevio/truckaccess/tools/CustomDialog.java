/*
 * A Dialog whose title, message, up to three buttons, optional title-bar icon button and optional
 * embedded view are configured through setters before show, then applied in onCreate once the
 * layout is inflated. Until onCreate has run the view fields are null, so most setters only store
 * values and take effect at creation. setDialogTitle and setDialogMessage also update a live
 * dialog, and setButtonsVisibility does nothing before creation. Every click goes through onClick:
 * the subclass hook runs first, then the DialogInterface listener, then the dialog is dismissed
 * unless a subclass clears dismissOnClick.
 */
package calnevio.truckaccess.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;

public class CustomDialog extends Dialog implements View.OnClickListener {
	

	
	/**
	 * Protected so subclasses can read the values; onCreate pushes both into the views.
	 */
	protected String message;
	protected String title;
	private String positiveText;
	private String neutralText;
	private String negativeText;

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener neutralListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener titleButtonListener;
	
	private TextView titleView;
	private TextView messageView;
	private View customView;
	
	private LinearLayout buttonsLayout;
	protected Button neutralButton;
	protected Button negativeButton;
	protected Button positiveButton;
	protected ImageButton titleButton;

	/**
	 * Zero means the title button keeps the image defined in the layout.
	 */
	private int titleButtonIcon = 0;

	private boolean buttonsHidden = false;
	
	/**
	 * Chooses both the layout inflated in onCreate and which of the two containers receives
	 * customView.
	 */
	private boolean customViewInScroll = true;
	
	/**
	 * Subclasses set this to false to keep the dialog open after a button press, including the
	 * title button.
	 */
	protected boolean dismissOnClick = true;
	
	private boolean isList = false;
	
	/**
	 * Both flags are read only in onCreate, so changing them after the dialog is shown has no
	 * effect.
	 */
	private boolean textSelectable = false;
	
	private boolean autoLinkEnabled = false;
	

	
	/**
	 * Subclass hooks that run before the matching listener.
	 */
	protected void onPositiveClick() {}
	protected void onNeutralClick() {}
	protected void onNegativeClick() {}
	protected void onTitleButtonClick() {}
	

	
	public CustomDialog(Context context) {

		super(context);
	}

	
	/**
	 * A button is shown only if its label is non-null when onCreate runs; calling this later
	 * changes neither text nor visibility.
	 */
	public void setPositiveButton(String label, DialogInterface.OnClickListener onPositiveClick) {
		
		this.positiveText = label;
		this.positiveListener = onPositiveClick;
	}

	public void setNegativeButton(String label, DialogInterface.OnClickListener onNegativeClick) {
		
		this.negativeText = label;
		this.negativeListener = onNegativeClick;
	}
	
	public void setNeutralButton(String label, DialogInterface.OnClickListener onNeutralClick) {
		
		this.neutralText = label;
		this.neutralListener = onNeutralClick;
	}
	
	/**
	 * The title button appears only when the listener is non-null; a drawableId of 0 keeps the
	 * layout's icon.
	 */
	public void setTitleButton(int drawableId, DialogInterface.OnClickListener onTitleButtonClick) {
		
		this.titleButtonIcon = drawableId;
		this.titleButtonListener = onTitleButtonClick;
	}
	
	/**
	 * Has no effect before onCreate, because buttonsLayout is still null then.
	 */
	public void setButtonsVisibility(int visibility) {
		
		if(buttonsLayout != null) {
			
			buttonsLayout.setVisibility(visibility);
		}
	}

	public void setDialogMessage(String message) {
		
		this.message = message;
		
		if(messageView != null) {
			
			messageView.setText(message);
		}
	}

	public void setDialogTitle(String title) {
		
		this.title = title;
		
		if(titleView != null) {
			
			titleView.setText(title);
		}
	}

	/**
	 * Must be called before onCreate. It hides the whole button row and also skips the title
	 * button setup below.
	 */
	public void hideAllButtons() {
		
		this.buttonsHidden = true;
	}

	/**
	 * With scroll true the view is placed in dialogViewLayoutInScrollView; with false it goes into
	 * dialogViewLayout and the list layout is inflated instead.
	 */
	public void setCustomViewWithScroll(View customView, boolean scroll) {
		
		this.customView = customView;
		
		this.customViewInScroll = scroll;
	}

	public void setCustomView(View customView) {
		
		this.setCustomViewWithScroll(customView, true);
	}
	
	public void setAutoLinkEnabled(boolean enabled) {
		
		autoLinkEnabled = enabled;
	}
	
	public void setTextSelectable(boolean selectable) {
		
		textSelectable = selectable;
	}

	
	/**
	 * Buttons dispatch with the standard BUTTON_* constants, while the title button passes 0 as
	 * the which argument.
	 */
	@Override
	public void onClick(View view) {

		if (view == positiveButton) {

			onPositiveClick();
			
			if (positiveListener != null) positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		} else if (view == neutralButton) {
			
			onNeutralClick();
			
			if (neutralListener != null) neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
		} else if (view == negativeButton) {

			onNegativeClick();
			
			if (negativeListener != null) negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		} else if (view == titleButton) {
			
			onTitleButtonClick();
			
			if (titleButtonListener != null) titleButtonListener.onClick(this, 0);
		}

		if(dismissOnClick) {
			
			dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android requires the no-title feature to be requested before any setContentView call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		setContentView(R.layout.dialog_custom);
		
		if(customViewInScroll) {
			
			setContentView(R.layout.dialog_custom);
		}
		else {
			
			setContentView(R.layout.dialog_custom_list);
		}
		
		// The dialog is stretched to the full window width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.horizontalMargin = 10;
		getWindow().setAttributes(params);
		
		// Touching outside the dialog does not cancel it; the dialog closes through a button or
		// cancellation.
		setCanceledOnTouchOutside(false);
		
		titleView = (TextView) findViewById(R.id.dialogTitle);
		messageView = (TextView) findViewById(R.id.dialogMessage);
		
		buttonsLayout = (LinearLayout) findViewById(R.id.dialogButtonsLayout);
		positiveButton = (Button) findViewById(R.id.dialogPositiveButton);
		neutralButton = (Button) findViewById(R.id.dialogNeutralButton);
		negativeButton = (Button) findViewById(R.id.dialogNegativeButton);
		titleButton = (ImageButton) findViewById(R.id.dialogTitleButton);
		
		if(buttonsHidden) {
			
			buttonsLayout.setVisibility(View.GONE);
		} else {
			
			// Counts the neutral and negative buttons. With no labels set at all, only a positive
			// "Ok" button shows. With only a negative label, the positive button is hidden. A
			// positive label always shows that button.
			int nbButtons = 0;
			
			if(neutralText != null) {

				nbButtons++;
				neutralButton.setText(neutralText);
				neutralButton.setOnClickListener(this);
			} else {

				neutralButton.setVisibility(View.GONE);
			}
			
			if(negativeText != null) {

				nbButtons++;
				negativeButton.setText(negativeText);
				negativeButton.setOnClickListener(this);
			} else {

				negativeButton.setVisibility(View.GONE);
			}

			// the positive button defaults to "Ok" when no other button is shown
			if((nbButtons == 0) || (positiveText != null)) {

				if(positiveText == null) {
					
					positiveText = "Ok";
				}
				
				positiveButton.setText(positiveText);
				positiveButton.setOnClickListener(this);
			}
			else {

				positiveButton.setVisibility(View.GONE);
			}
			
			// Only configured when the inflated layout contains dialogTitleButton.
			if(titleButton != null) {

				if(titleButtonListener != null) {

					if(titleButtonIcon != 0) {

						titleButton.setImageResource(titleButtonIcon);
					}
					
					titleButton.setOnClickListener(this);
					titleButton.setVisibility(View.VISIBLE);
				} else {

					titleButton.setVisibility(View.GONE);
				}
			}
		}
		
		if(autoLinkEnabled) {
			
			messageView.setAutoLinkMask(Linkify.ALL);
		}
		
		if(textSelectable) {
			
			messageView.setTextIsSelectable(true);
		}
		
		titleView.setText(title);
		messageView.setText(message);
		
		// The custom view fills one container and the other is hidden. When no message was set,
		// the message view is also removed so it takes no space.
		if(customView != null) {

			LinearLayout layoutScroll = (LinearLayout) findViewById(R.id.dialogViewLayoutInScrollView);
			LinearLayout layoutStatic = (LinearLayout) findViewById(R.id.dialogViewLayout);

			if(customViewInScroll) {

				layoutScroll.addView(customView);
				layoutStatic.setVisibility(View.GONE);
			} else {

				layoutStatic.addView(customView);
				layoutScroll.setVisibility(View.GONE);
			}
			
			if(message == null) {
				
				messageView.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Static helpers that show a long toast or a titled dialog with a message and up to two buttons.
 * Toasts use the application context, while every dialog is built on the caller's context.
 * showAlertDialog uses the platform AlertDialog and all the others a CustomDialog. Button labels
 * the caller leaves out come from R.string.oui, R.string.non or R.string.annuler. Negative buttons
 * given no caller listener use a shared listener that only dismisses.
 */
package calnevio.truckaccess.tools;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;

public final class DialogHelper 
{
	
	/**
	 * Shared listener with no state that only closes the dialog, so one instance serves every
	 * dialog that uses it as the OK button.
	 */
	private static DialogInterface.OnClickListener dismissPositive = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int btno) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Behaves the same as dismissPositive and is the default for negative buttons in the confirm
	 * helpers.
	 */
	private static DialogInterface.OnClickListener dismissNegative = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int btno) {
			dialog.dismiss();
		}
	};
	
	public static void showToast(String message)
	{
		// Uses the application context rather than an Activity, so code that holds no Context can
		// call it.
		Toast.makeText(TruckAccessMobileApplication
				.getAppContext() , message, Toast.LENGTH_LONG).show();
	}
	
	public static void showMessage(String title, String message, Context context)
	{
		CustomDialog dlg = new CustomDialog(context);
        dlg.setDialogMessage(message);
        dlg.setDialogTitle(title);
        dlg.show();
	}
	
	/**
	 * The only helper built on the platform AlertDialog; its single button, labelled btnOk, just
	 * dismisses.
	 */
	public static void showAlertDialog(String title, String message, String btnOk, Context context)
	{
		Builder dlg = new AlertDialog.Builder(context);
		dlg.setMessage(message);
		dlg.setTitle(title);
		dlg.setPositiveButton(btnOk, dismissPositive);
		dlg.create().show();
	}
	
	public static void showConfirmDialog(String title, String message, Context context, OnClickListener listener)
	{
        CustomDialog dlg = new CustomDialog(context);
        dlg.setDialogMessage(message);
        dlg.setDialogTitle(title);
        // The positive button runs the caller's listener and the negative one only dismisses, so a
        // "no" answer needs no handling by the caller.
        dlg.setPositiveButton(context.getString(R.string.oui), listener);
        dlg.setNegativeButton(context.getString(R.string.non), dismissNegative);
        
        dlg.show();
	}
	
	
	
	public static void showCustomConfirmDialog(String title, String message, Context context, OnClickListener listener, String rightLabel, View customView)
	{
		
        CustomDialog dlg = new CustomDialog(context);

        dlg.setDialogTitle(title);
        dlg.setCustomView(customView);
        // Only the exact empty string skips the message; a null message is still passed to
        // setDialogMessage.
        if(!"".equals(message))
        	 dlg.setDialogMessage(message);
        // With a null listener no positive button is added, leaving only the negative one.
        if(listener != null)
        	dlg.setPositiveButton(context.getString(R.string.oui), listener);
        // An empty rightLabel falls back to R.string.annuler, whereas the other confirm helpers
        // fall back to R.string.non.
        if(!"".equals(rightLabel))
        	dlg.setNegativeButton(rightLabel, dismissNegative);
        else
        	dlg.setNegativeButton(context.getString(R.string.annuler), dismissNegative);
        
        dlg.show();
	}
	
	public static void showConfirmDialogWithLabels(String title, String message, Context context, OnClickListener listener, String okLabel, OnClickListener cancelListener, String cancelLabel)
	{
        CustomDialog dlg = new CustomDialog(context);

        dlg.setDialogTitle(title);
        if(!"".equals(message))
        	 dlg.setDialogMessage(message);
        // Labels fall back to the defaults only when null; an empty label is used as given.
        dlg.setPositiveButton((okLabel == null) ? context.getString(R.string.oui) : okLabel, listener);
        dlg.setNegativeButton((cancelLabel == null) ? context.getString(R.string.non) : cancelLabel, cancelListener);

        dlg.show();
	}
	
	public static void showConfirmDialogWithCancel(String title, String message, Context context, OnClickListener listener, String okLabel, OnClickListener cancelListener, String cancelLabel, OnCancelListener onCancelListener)
	{
        CustomDialog dlg = new CustomDialog(context);

        dlg.setDialogTitle(title);
        if(!"".equals(message))
        	 dlg.setDialogMessage(message);
        dlg.setPositiveButton((okLabel == null) ? context.getString(R.string.oui) : okLabel, listener);
        dlg.setNegativeButton((cancelLabel == null) ? context.getString(R.string.non) : cancelLabel, cancelListener);
        // Unlike showConfirmDialogWithLabels, this also registers onCancelListener, for a cancel
        // that comes from no button.
        dlg.setOnCancelListener(onCancelListener);

        dlg.show();
	}
	
}

/*
 * Builds and shows two kinds of AlertDialog: a titled message with a close button, and a
 * terms-of-use dialog that the user can leave only by accepting. Both wrap the stored context in a
 * theme before building. Accepting the terms dismisses the dialog and then calls acceptTerms on
 * the activity given to the constructor, so that activity has to be alive while the dialog is
 * shown.
 */
package app.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.syrazo.trippi.quarotec.R;

import syrazo.taximetter.QuarotecMainActivity;

public class DialogHelper {

	private Settings2 prefs;
	private final Context context;
	private final QuarotecMainActivity activity;

	public DialogHelper(Context c, QuarotecMainActivity a) {
	    this.context = c;
        this.activity = a;
        prefs = new app.prefs.Settings2(context,"SyrazoQuarotec");
    }
    
    /**
     * The message text comes first and the title second, the reverse of the order they appear on
     * screen.
     */
    public void showMessage(String delta, String Title) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_Taxi_Transparent));
			builder.setTitle(Title);
			
			builder.setMessage(delta);
			
				builder.setNegativeButton(R.string.close_dialog,
				    new DialogInterface.OnClickListener() {
				        public void onClick(final DialogInterface dialog, final int id) {
				        		 builder.create().cancel();
				        					
				         }
				    });
				
							

			builder.create().show();
	}
    
    /**
     * The dialog is not cancelable, so back presses and outside taps do nothing and the positive
     * button is the only way out. When showTrailWarning is true, the trial note is put directly in
     * front of the terms text with no separator.
     */
    public void showTermsDialog(boolean showTrailWarning,QuarotecMainActivity act) {

        AlertDialog alertDialog = (new AlertDialog.Builder(
                new ContextThemeWrapper(this.context, R.style.MyCustoAlert)))
                .create();
        alertDialog.setCancelable(false);
        
        if (showTrailWarning==false){
        	alertDialog.setMessage(this.context.getString(R.string.tems_of_use));
        } else {
        	alertDialog.setMessage(this.context.getString(R.string.trial_note)+this.context.getString(R.string.tems_of_use));
        }

        // The label is passed as HTML so the accept text is drawn in green.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                HtmlCompat.fromHtml("<font color='#008400'>"+this.context.getString(R.string.accept)+"</font>",HtmlCompat.FROM_HTML_MODE_COMPACT),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        activity.acceptTerms();
                    }
                });

        alertDialog.setTitle(R.string.term_of_use_title);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        // Showing Alert Message
        alertDialog.show();
    }
}

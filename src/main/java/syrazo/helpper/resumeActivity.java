/*
 * A trampoline activity driven by three intent extras: a PendingIntent under "lin" and the flags
 * "shownote" and "splash". The notice flag takes priority over the splash flag. With neither flag
 * set, the stored PendingIntent is fired and the activity finishes at once. The notice and splash
 * branches leave the activity open.
 */
package syrazo.helpper;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.syrazo.trippi.quarotec.R;

import app.util.StringPairHelper;

public class resumeActivity extends AppCompatActivity
{
	private PendingIntent lin;

	private Dialog splashDialog;
	/**
	 * Shows a cancellable full-screen dialog with the splash layout on top of this activity.
	 */
	private void showSplash() {

		splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		splashDialog.setContentView(R.layout.splash);
		splashDialog.setCancelable(true);

		// Show the dialog!
		splashDialog.show();
	
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle)
	{
		
		StringPairHelper.handleFirst("TaxiMEtter","onCreate resumeActivity Start");

		super.onCreate(icicle);
		boolean showNotice = false;
		boolean showSplash = false;
		
		Intent startIntent = null;
		Bundle b = getIntent().getExtras();
		
		// With no extras, both flags stay false and control goes to the launch branch. There a
		// null lin sends nothing and the activity simply closes.
		if(b!=null)
		{
			this.lin = (PendingIntent)b.get("lin");
			showNotice = b.getBoolean("shownote");
			showSplash = b.getBoolean("splash");
		}
		
		
		if(showNotice)
		{
			StringPairHelper.handleFirst("TaxiMetter","DISPLAY ALERT");
		}else if(showSplash)
			showSplash();
		else
		{
			try
				{
					StringPairHelper.handleFirst("TaxiMEtter", "startIntent");

					startIntent = new Intent();

					if (lin != null)
						lin.send(getBaseContext(), 0, startIntent);
				}
				catch(PendingIntent.CanceledException e)
				{
					StringPairHelper.handleFirst("TaxiMEtter", "pendingINT err:" + e);
					e.printStackTrace();
				}
			finish();
		}
	}
	

}

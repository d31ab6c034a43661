/*
 * Static helpers that restyle heads-up display text views by setting a text color and a matching
 * shadow glow. Each one leaves the view alone when it is null, and some also write a log line.
 */
package app.prefs;

import android.graphics.Color;
import android.widget.TextView;

import app.util.StringPairHelper;

import syrazo.customelements.MirrorTextView;

public class HudTextStyler {
	
	public static void setHudGrey(MirrorTextView tv){
		if (tv != null){
			tv.setTextColor(Color.LTGRAY);
			tv.setShadowLayer(1, 0, 0, Color.BLACK);
		}
	}
	
	/**
	 * A shadow radius of 0 removes the shadow layer, which undoes the glow that the other setters
	 * add.
	 */
	public static void resetHudStyle(TextView tv){
		if (tv != null){
			tv.setTextColor(Color.DKGRAY);
			tv.setShadowLayer(0, 0, 0, Color.DKGRAY);
		}
	}
	
	/**
	 * The log line is written before the null check, so it appears even for a null view, while
	 * setHudRed logs only for a non-null one.
	 */
	public static void setHudGreen(MirrorTextView tv){
        StringPairHelper.handleFirst("ECO", "HUD Text set GREEN!");
		if (tv != null){
			tv.setTextColor(Color.GREEN);
			tv.setShadowLayer(5, 0, 0, Color.GREEN);
		}
	}

    public static void setHudRed(MirrorTextView tv){
        if (tv != null){
            StringPairHelper.handleFirst("ECO", "HUD Text set Red!");
            tv.setTextColor(Color.RED);
            tv.setShadowLayer(5, 0, 0, Color.RED);
        }
    }
	
	/**
	 * Black text that keeps a green glow.
	 */
	public static void setHudBlack(TextView mirrorHTV) {
		if (mirrorHTV != null) {
			mirrorHTV.setTextColor(Color.BLACK);
			mirrorHTV.setShadowLayer(5, 0, 0, Color.GREEN);
		}
	}

	/**
	 * Same styling as setHudGreen but without the log line.
	 */
	public static void setHudGreenQuiet(MirrorTextView tv){
		if (tv != null){
			tv.setTextColor(Color.GREEN);
			tv.setShadowLayer(5, 0, 0, Color.GREEN);
		}
	}
	
	public static void setHudYellow(MirrorTextView tv){
        StringPairHelper.handleFirst("ECO", "HUD Text set Yellow!");
        if (tv != null){
            tv.setTextColor(Color.YELLOW);
            tv.setShadowLayer(5, 0, 0, Color.YELLOW);
        }
	}

}

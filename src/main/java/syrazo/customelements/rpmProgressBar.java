/*
 * A progress bar that, whichever constructor is used, replaces its progress drawable with the
 * custom_rpm drawable right after the base class has applied the XML attributes.
 */
package syrazo.customelements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.syrazo.trippi.quarotec.R;

public class rpmProgressBar extends ProgressBar
{
	public rpmProgressBar(Context context, AttributeSet attrs)
	{
		this(context,attrs,0);
	}
	
	public rpmProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		
		super(context, attrs, defStyle);
		setProgressDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.custom_rpm));
	}

	
}

/*
 * A text view created from XML attributes that keeps a reference to the most recent canvas it was
 * drawn on and then draws as a normal text view.
 */
package syrazo.customelements;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MirrorTextView extends AppCompatTextView
{
	private Canvas canvas;

	private int value = -1;
	
	
	public MirrorTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		this.canvas = canvas;
		super.onDraw(canvas);
	}

	
}

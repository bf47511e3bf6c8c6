/*
 * Editor action listener for MaskedEditText: only the IME "next" action reaches the framework's
 * default handling, which moves focus onward; every other keyboard action is swallowed.
 */
package com.quanolin.psoho;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class NextActionListener implements TextView.OnEditorActionListener 
{
	final MaskedEditText dialog;
	NextActionListener(MaskedEditText dialog) { this.dialog = dialog; }
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		switch(actionId) 
		{
			// let the "next" action through; consume all others
			case EditorInfo.IME_ACTION_NEXT :
				return false;
			default :
				return true;
		}
	}
}

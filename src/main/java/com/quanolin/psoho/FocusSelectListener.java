/*
 * Focus listener for MaskedEditText. It first forwards the event to the field's own focusListener.
 * Then, while the field has focus and either has a mask or is incomplete, it clears
 * suppressSelection and puts the cursor at the first editable position.
 */
package com.quanolin.psoho;

import android.view.View;

// when field receives focus, select its first changeable char.
class FocusSelectListener implements View.OnFocusChangeListener 
{
	final MaskedEditText field;
	FocusSelectListener(MaskedEditText field) { this.field = field; }

	@Override
	public void onFocusChange(View v,boolean hasFocus) 
	{
		if (field.focusListener != null)
		{
			field.focusListener.onFocusChange(v, hasFocus);
		}

		if (field.hasFocus() && (field.mask.length() > 0 || !field.isComplete())) 
		{
			field.suppressSelection = false;
			field.setSelection(field.getFirstEditablePosition());
		}
	}
}

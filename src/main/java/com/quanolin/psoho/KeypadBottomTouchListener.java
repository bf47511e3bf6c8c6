/*
 * Handles touches on the bottom keypad row: ".", "0" and the localized Clear key. On finger-down
 * it chooses an action from the key label: "space" appends a blank, the Clear label or "clr"
 * empties the display, and any other label is appended. Both append paths respect the owner's
 * maxLength.
 */
package com.quanolin.psoho;

import android.widget.Button;
import android.widget.Toast;

	class KeypadBottomTouchListener implements
			android.view.View.OnTouchListener
	{
		final NumericKeyboardDialog owner;
		private final String key;
		private final Button ninebtn;

		KeypadBottomTouchListener(NumericKeyboardDialog owner, String key,
				Button ninebtn)
		{
			this.owner = owner;
			this.key = key;
			this.ninebtn = ninebtn;
		}

		public boolean onTouch(final android.view.View v,
				final android.view.MotionEvent mt)
		{
			if (mt.getAction() == android.view.MotionEvent.ACTION_UP)
			{
			}
			else
				if (mt.getAction() == android.view.MotionEvent.ACTION_DOWN)
				{
					// The label is resolved on every press with the same arguments onCreate used,
					// so it matches the Clear key's label.
					String clearlabel = AppUtils.localizeLabel(owner.context, owner.settings,
							"Clear", 0, "", false);
					if (key.equalsIgnoreCase("space"))
					{
						if ((owner.maxLength.length() > 0)
								&& (AppUtils.isNumeric(owner.maxLength))
								&& (ninebtn.getText().toString().length() > 0)
								&& (ninebtn.getText().toString().length() >= Integer
										.parseInt(owner.maxLength)))
						{
							Toast.makeText(owner.context, "Max length exceeded", Toast.LENGTH_SHORT)
									.show();
						}
						else
							ninebtn.setText(ninebtn.getText().toString() + " ");
					}
					else if (key.contains(clearlabel) || key.equalsIgnoreCase("clr"))
						ninebtn.setText("");
					else
					{
						if ((owner.maxLength.length() > 0)
								&& (AppUtils.isNumeric(owner.maxLength))
								&& (ninebtn.getText().toString().length() > 0)
								&& (ninebtn.getText().toString().length() >= Integer
										.parseInt(owner.maxLength)))
						{
							Toast.makeText(owner.context, "Max length exceeded", Toast.LENGTH_SHORT)
									.show();
						}
						else
							ninebtn.setText(ninebtn.getText().toString() + key);
					}
				}
			// The event is never consumed.
			return false;
		}
	}

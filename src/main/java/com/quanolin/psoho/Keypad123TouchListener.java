/*
 * Handles a touch on the 1, 2 or 3 key of NumericKeyboardDialog. On finger-down it appends its key
 * to the shared display button, or shows a toast once the owner's maxLength is reached.
 */
package com.quanolin.psoho;

import android.widget.Button;
import android.widget.Toast;

	class Keypad123TouchListener implements
			android.view.View.OnTouchListener
	{
		final NumericKeyboardDialog owner;
		private final Button ninebtn;
		private final String key;

		Keypad123TouchListener(NumericKeyboardDialog owner, Button ninebtn,
				String key)
		{
			this.owner = owner;
			this.ninebtn = ninebtn;
			this.key = key;
		}

		public boolean onTouch(final android.view.View v,
				final android.view.MotionEvent mt)
		{
			if (mt.getAction() == android.view.MotionEvent.ACTION_UP)
			{
			}
			else if (mt.getAction() == android.view.MotionEvent.ACTION_DOWN)
			{
				// The limit applies only when maxLength is non-empty and numeric. With "4", the
				// text "123" becomes "1234", and the next press shows the toast.
				if ((owner.maxLength.length() > 0)
						&& (AppUtils.isNumeric(owner.maxLength))
						&& (ninebtn.getText().toString().length() > 0)
						&& (ninebtn.getText().toString().length() >= Integer
								.parseInt(owner.maxLength)))
				{
					Toast.makeText(owner.context, "Max length exceeded", Toast.LENGTH_SHORT).show();
				}
				else
					ninebtn.setText(ninebtn.getText().toString() + key);
			}
			// Returning false leaves the touch to the button's own handling.
			return false;
		}
	}

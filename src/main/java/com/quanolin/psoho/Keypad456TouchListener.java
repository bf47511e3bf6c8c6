/*
 * Handles a touch on the 4, 5 or 6 key. On finger-down it appends the key to the owner's display
 * button unless its text has reached maxLength, in which case a toast appears.
 */
package com.quanolin.psoho;

import android.widget.Button;
import android.widget.Toast;

	class Keypad456TouchListener implements
			android.view.View.OnTouchListener
	{
		final NumericKeyboardDialog owner;
		private final Button ninebtn;
		private final String key;

		Keypad456TouchListener(NumericKeyboardDialog owner, Button ninebtn,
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
				// The check is skipped for an empty or non-numeric maxLength. With "2", the text
				// "45" blocks further digits.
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
			// The event is never consumed, so the button's normal press handling still runs.
			return false;
		}
	}

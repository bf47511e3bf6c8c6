/*
 * Handles a touch on the 7, 8 or 9 key of the numeric keypad. On finger-down it appends the key to
 * the display button, which every key shares, unless maxLength is reached; then it shows a toast.
 */
package com.quanolin.psoho;

import android.widget.Button;
import android.widget.Toast;

	class Keypad789TouchListener implements
			android.view.View.OnTouchListener
	{
		final NumericKeyboardDialog owner;
		private final Button ninebtn;
		private final String key;

		Keypad789TouchListener(NumericKeyboardDialog owner, Button ninebtn,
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
				// maxLength counts characters. With "3", the text "789" is full and a fourth press
				// only shows the message.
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
			// Returning false keeps the button's own touch processing.
			return false;
		}
	}

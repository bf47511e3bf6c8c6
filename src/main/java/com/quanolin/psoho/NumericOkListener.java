/*
 * Handles the numeric OK button by copying the display text from view id 401 into the owner's
 * initialText and then validating it. A failed check shows the reason in a toast and keeps the
 * dialog open; otherwise the text is reported and the dialog dismissed.
 */
package com.quanolin.psoho;

import android.widget.Button;
import android.widget.Toast;

	class NumericOkListener implements
			android.view.View.OnClickListener
	{
		final NumericKeyboardDialog owner;

		NumericOkListener(NumericKeyboardDialog owner)
		{
			this.owner = owner;
		}

		public void onClick(final android.view.View v)
		{
			String alarm = "";
			Button ninebtn = owner.findViewById(401);
			owner.initialText = ninebtn.getText().toString();
			
			// With min "1" and max "10", the text "12" gives "<= 10". Text that fails isNumeric2,
			// including empty text, skips the range check. If both bounds fail, the max message
			// wins.
			if (owner.initialText.length() >= 25)
				alarm = "Too big";
			else if ((owner.initialText.length() > 0)
					&& (AppUtils.isNumeric2(owner.initialText)))
			{
				float floattext = Float.parseFloat(owner.initialText);
				if (AppUtils.isNumeric2(owner.minValue))
				{
					if (floattext < Float.parseFloat(owner.minValue))
						alarm = ">= " + owner.minValue;
				}
				if (AppUtils.isNumeric2(owner.maxValue))
				{
					if (floattext > Float.parseFloat(owner.maxValue))
						alarm = "<= " + owner.maxValue;
				}
			}
			// these control types skip the range check
			if (owner.settings.progressPercent == 103
					|| owner.settings.progressPercent == 101)
				alarm = "";

			if (alarm.length() > 0)
			{
				Toast.makeText(owner.context, alarm, Toast.LENGTH_SHORT).show();
			}
			else
			{
				owner.callback.onInput(owner.initialText);
				owner.dismiss();
			}
		}
	}

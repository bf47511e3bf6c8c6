/*
 * Handles the numeric Cancel button by reporting "[CANCEL]" and dismissing; unlike OK, it leaves
 * the owner's initialText unchanged.
 */
package com.quanolin.psoho;

	class NumericCancelListener implements
			android.view.View.OnClickListener
	{
		final NumericKeyboardDialog owner;

		NumericCancelListener(NumericKeyboardDialog owner)
		{
			this.owner = owner;
		}

		public void onClick(final android.view.View v)
		{
			owner.callback.onInput("[CANCEL]");
			owner.dismiss();
		}
	}

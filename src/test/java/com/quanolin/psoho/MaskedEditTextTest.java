/*
 * Drives the note dialog's masked field through its "0.0" mask. A real dialog is built on a
 * Robolectric activity and shown, and the main looper is drained so its views exist. The test then
 * edits the field's Editable directly and presses OK by view id. Values reach the test only
 * through the callback into the list, so an empty list means OK refused the value.
 */
package com.quanolin.psoho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaskedEditTextTest {

	/** NoteEditDialog's "0.0" mask: digits fill the '#' slots around the fixed dot, and OK passes only a filled mask. */
	@Test
	public void noteDialogMaskTakesDigitsIntoSlots() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> results = new ArrayList<String>();
		NoteEditDialog dialog = new NoteEditDialog(activity, "temp", new NoteCallback() {
			public void onResult(String value) {
				results.add(value);
			}
		}, new QueryRecord(activity, 1280, 800), "0", "", "0.0", -1, "MaskedEditTextTest", new LinkedHashMap());
		dialog.dialogWidth = 800;
		dialog.show();
		// Runs the queued main-looper work so the dialog's layout and the field's initial mask
		// text are in place before findViewById.
		shadowOf(Looper.getMainLooper()).idle();
		MaskedEditText field = (MaskedEditText) dialog.findViewById(1000);
		assertEquals("#.#", field.getText().toString());
		Editable text = field.getText();
		// Inserting at the cursor, not at a fixed index, checks that the field itself routes the
		// digit into the next '#' slot in front of the fixed dot.
		text.insert(field.getSelectionStart(), "4");
		assertEquals("4.#", field.getText().toString());

		// With one slot still '#', OK must not call back, and the toast text is the only sign of
		// the refusal.
		dialog.findViewById(998).performClick();
		assertTrue(results.isEmpty());
		assertEquals("All number positions (#) need to be filled", ShadowToast.getTextOfLatestToast());

		field.getText().insert(field.getSelectionStart(), "5");
		assertEquals("4.5", field.getText().toString());
		// Deleting the '5' at index 2 must bring its '#' slot back rather than shorten the text,
		// so the next insert fills it again.
		field.getText().delete(2, 3);
		assertEquals("4.#", field.getText().toString());
		field.getText().insert(field.getSelectionStart(), "6");
		dialog.findViewById(998).performClick();
		assertEquals("[4.6]", results.toString());
	}
}

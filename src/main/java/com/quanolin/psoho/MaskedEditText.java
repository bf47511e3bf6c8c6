package com.quanolin.psoho;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that shows a fixed mask. Each placeholder char of the mask (for example '#' in "#.#")
 * is a slot the user fills; the other chars stay as they are. Unfilled slots show the placeholder.
 * The typed chars are kept in a TextBuffer, one per slot.
 */
public class MaskedEditText extends EditText implements TextWatcher
{
	public String mask;
	public View.OnFocusChangeListener focusListener;
	public boolean suppressSelection = false;

	private char placeholder;
	private TextBuffer rawText;
	private int[] slotPositions;
	private boolean editingAfter = false;
	private boolean editingBefore = false;
	private boolean editingOn = false;
	private IndexPair removedRange;
	private int selectionTarget = 0;

	public MaskedEditText(Context context, String mask, char placeholder)
	{
		super(context);
		this.mask = mask;
		this.placeholder = placeholder;
		this.rawText = new TextBuffer();
		int count = 0;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == placeholder) count++;
		}
		slotPositions = new int[count];
		count = 0;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == placeholder) { slotPositions[count] = i; count++; }
		}
		super.setOnFocusChangeListener(new FocusSelectListener(this));
		setOnEditorActionListener(new NextActionListener(this));
		addTextChangedListener(this);
		refreshText();
	}

	/**
	 * The given listener runs before the mask's own focus handling (FocusSelectListener).
	 */
	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
	{
		focusListener = listener;
	}

	/**
	 * True when every slot is filled.
	 */
	public boolean isComplete()
	{
		return rawText.length() == slotPositions.length;
	}

	/**
	 * Position of the first slot, or 0 when the mask has none.
	 */
	public int getFirstEditablePosition()
	{
		if (slotPositions.length == 0) return 0;
		return slotPositions[0];
	}

	// Number of slots that lie before the given position in the shown text.
	private int slotIndexAt(int position)
	{
		int index = 0;
		while (index < slotPositions.length && slotPositions[index] < position) index++;
		return index;
	}

	// Rebuilds the shown text from the mask and the filled slots, and places the cursor.
	private void refreshText()
	{
		StringBuilder shown = new StringBuilder(mask);
		for (int i = 0; i < slotPositions.length; i++) {
			if (i < rawText.length()) shown.setCharAt(slotPositions[i], rawText.charAt(i));
		}
		editingAfter = true;
		super.setText(shown.toString());
		int cursor = mask.length();
		if (selectionTarget < slotPositions.length) cursor = slotPositions[selectionTarget];
		if (!suppressSelection && cursor <= length()) setSelection(cursor);
		editingAfter = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		if (editingBefore || editingAfter || mask == null) return;
		editingBefore = true;
		// The slots covered by the replaced part are removed from the buffer.
		removedRange = new IndexPair();
		removedRange.setHashIndex(slotIndexAt(start));
		removedRange.setTrackIndex(slotIndexAt(start + count));
		if (count == 0) removedRange = null;
		selectionTarget = slotIndexAt(start);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (editingOn || editingAfter || !editingBefore) return;
		editingOn = true;
		if (removedRange != null) {
			int hashIndex = Math.min(removedRange.getHashIndex(), rawText.length());
			removedRange.setHashIndex(hashIndex);
			rawText.removeRange(removedRange);
		}
		if (count > 0) {
			// Only the typed chars are kept; placeholder and mask chars are dropped.
			StringBuilder typed = new StringBuilder();
			String added = s.subSequence(start, start + count).toString();
			for (int i = 0; i < added.length(); i++) {
				char c = added.charAt(i);
				if (c != placeholder && mask.indexOf(c) < 0) typed.append(c);
			}
			int insertAt = Math.min(slotIndexAt(start), rawText.length());
			selectionTarget = insertAt + rawText.insertText(typed.toString(), insertAt, slotPositions.length);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (editingAfter || !editingOn) {
			editingBefore = false;
			editingOn = false;
			return;
		}
		refreshText();
		editingBefore = false;
		editingOn = false;
	}

	/**
	 * Fills the slots from the given text: chars that are neither the placeholder nor a mask char
	 * go into the slots in order.
	 */
	public void setText(String text)
	{
		if (rawText == null || mask == null) { super.setText(text); return; }
		rawText = new TextBuffer();
		StringBuilder typed = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != placeholder && mask.indexOf(c) < 0) typed.append(c);
		}
		rawText.insertText(typed.toString(), 0, slotPositions.length);
		selectionTarget = rawText.length();
		suppressSelection = true;
		refreshText();
		suppressSelection = false;
	}
}

package com.quanolin.psoho;

/**
 * Manage a mutable buffer of text and return partial text.
 */
public class TextBuffer {

	// Underlying Data
	private String text;

	/**
	 * A new buffer holds an empty string, so the first insert must start at 0.
	 */
	public TextBuffer () {
		text = "";
	}

	/**
	* charAt
	* Return a character at a specific index
	*/
	public char charAt (int index) {
		return text.charAt(index);
	}

	/**
	* length
	*/
	public int length () {
		return text.length();
	}

	/**
	* insertText
	* Insert text into this buffer
	* @param insertedText The string of text to be inserted
	* @param start insert at start
	* @param textLimit length limit of the ultimate string
	* @return Int representing ultimate number of characters inserted 
	*/
	public int insertText(String insertedText, int start, int textLimit) {
		String leftSplit = "";
		String rightSplit = "";
		int textInsertedLength = 0;

		// A null or empty insert leaves the text unchanged and returns 0, without checking start.
		if (insertedText != null && !insertedText.equals("")) {

		if (start < 0) {
			throw new IllegalArgumentException("Start position must be non-negative");
		}
		
		if (start > (this.text.length())) {
			throw new IllegalArgumentException("Start position must be less than the actual text length");
		}
		
		textInsertedLength = insertedText.length();
		
		if (start > 0) {
			leftSplit = text.substring(0, start);
		}
		// When start equals the length the right part stays empty and the text is appended.
		if (start >= 0 && start < text.length()) {
			rightSplit = text.substring(start, text.length());
		}
		
		// Check if inserted text will push the length over max, truncate if needed
		if ((text.length() + insertedText.length()) > textLimit) {
			// For example, with 8 characters held and a limit of 10, inserting "abcd" keeps "ab"
			// and returns 2.
			textInsertedLength = (textLimit - text.length());
			insertedText = insertedText.substring(0,textInsertedLength);
		}
		
		// Insert the text
		text = leftSplit.concat(insertedText).concat(rightSplit);

		} 
		return textInsertedLength;
	}

	/**
	* removeRange
	* Remove range of text, demarcated by IndexPair range
	* @param range IndexPair object denoting a start and end to the removal.
	*/
	public void removeRange (IndexPair range) {
		String leftSplit = "";
		String rightSplit = "";
		
		// Text before the hash index is kept, and text from the track index to the end is kept.
		// For example, "abcdef" with 2 and 4 becomes "abef".
		if (range.getHashIndex() > 0 && range.getHashIndex() <= text.length()) {
			leftSplit = this.text.substring(0, range.getHashIndex() );
		}
		if (range.getTrackIndex() >= 0 && range.getTrackIndex() < this.text.length()) {
			rightSplit = this.text.substring(range.getTrackIndex(), this.text.length() );
		}
		
		this.text = leftSplit + rightSplit;
	}
}

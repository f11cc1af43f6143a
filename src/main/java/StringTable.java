public final class StringTable extends BackgroundWorker {

	private int index;
	private int entry;
	private int[] indices;
	private StringBuffer strings[][];
	private int[] groupIds;
	private GameView owner;
	
	public StringTable(GameView display, int index, int i) {
		this.owner = display;
		reset(); // Clears strings and groupIds
		this.entry = index;
		indices = new int[] { -1 };
	}
	
	/**
	 * Loads all substring entries of the configured string table entry, then signals completion.
	 */
	public final void run() {
		load(entry, indices);
		this.dispatcher.popFrame();
		this.indices = null;
	}
	
	/** Loads a string table entry, and optionally any substring entries, from an encoded resource
	 * block.
	 * @param entry The string table entry to load.
	 * @param indices An array of indices of the substring entries to load;
	 * if it contains -1, loads all substring entries.
	 */
	public final void load(int entry, int[] indices) {
		strings = null;
		groupIds = null;
		index = entry;
		byte[] encoded = owner.app.resources.getBlock(index);
		if (encoded == null) {
			return;
		}
		int count = 0;
		int baseOffset = 0;
		int dataOffset = 0;
		// The header stores a 32-bit little-endian base offset in bytes 0-3; string offsets below
		// are relative to it. Masking each shifted byte keeps sign extension of negative bytes out
		// of higher bits.
		baseOffset = ((encoded[0] & 255) | ((encoded[1] << 8) & 65280));
		baseOffset |= ((encoded[2] << 16) & 16711680);
		baseOffset |= ((encoded[3] << 24) & -16777216);
		// Bytes 4-5 hold a 16-bit little-endian count of substring entries.
		count = ((encoded[4] & 255) | ((encoded[5] << 8) & 65280));
		for (int i = 0; i < indices.length; i++) {
			// A -1 anywhere in the request replaces the whole array with 0..count-1, so other
			// requested indices are ignored. With a count of 3 the result is {0, 1, 2}.
			if (indices[i] == -1) {
				indices = new int[count];
				for (int i2 = 0; i2 < indices.length; i2++) {
					indices[i2] = i2;
				}
				break;
			}
		}
		strings = new StringBuffer[indices.length][];
		groupIds = new int[indices.length];
		for (int counter = 0; counter < indices.length; counter++) {
			int indexIndex = 0;
			// Each lookup rescans from the first entry at byte 6, so loading every entry costs
			// time quadratic in the count.
			dataOffset = 6;
			while (indexIndex != indices[counter]) {
				// An entry starts with a 16-bit string count followed by four bytes per string
				// offset, so shifting left by 2 gives the bytes to skip. A count of 5 skips 20
				// bytes.
				int blockSize = (((encoded[dataOffset++] & 255) | ((encoded[dataOffset++] << 8) & 65280)) << 2);
				dataOffset += blockSize;
				indexIndex++;
			}
			int stringCount = ((encoded[dataOffset++] & 255) | ((encoded[dataOffset++] << 8) & 65280));
			int[] stringOffsets = new int[stringCount + 1];
			for (int i3 = 0; i3 < stringOffsets.length - 1; i3++) {
				stringOffsets[i3] = (encoded[dataOffset++] & 255);
				stringOffsets[i3] |= ((encoded[dataOffset++] << 8) & 65280);
				stringOffsets[i3] |= ((encoded[dataOffset++] << 16) & 16711680);
				stringOffsets[i3] |= ((encoded[dataOffset++] << 24) & -16777216);
			}
			// The last entry has no successor, so its final string ends at the end of the block.
			if (indexIndex == count - 1) {
				stringOffsets[stringOffsets.length - 1] = encoded.length - baseOffset;
			} else {
				// Skip the next entry's 16-bit string count and read its first string offset as
				// the end of this entry's last string.
				dataOffset += 2;
				stringOffsets[stringOffsets.length - 1] = (encoded[dataOffset++] & 255);
				stringOffsets[stringOffsets.length - 1] |= ((encoded[dataOffset++] << 8) & 65280);
				stringOffsets[stringOffsets.length - 1] |= ((encoded[dataOffset++] << 16) & 16711680);
				stringOffsets[stringOffsets.length - 1] |= ((encoded[dataOffset] << 24) & -16777216);
			}
			strings[counter] = new StringBuffer[stringCount];
			for (int i4 = 0; i4 < stringOffsets.length - 1; i4++) {
				int stringStart = baseOffset + stringOffsets[i4];
				int stringEnd = baseOffset + stringOffsets[i4 + 1];
				strings[counter][i4] = new StringBuffer(stringEnd - stringStart);
				// Bytes are widened one by one to chars in the range 0-255, so each byte becomes
				// one char; reading also stops at the block end if an offset runs past it.
				while (stringStart < encoded.length && stringStart < baseOffset + stringOffsets[i4 + 1]) {
					strings[counter][i4].append((char) (encoded[stringStart++] & 255));
				}
			}
			// The stored key is the entry index as found in the block, not the request position,
			// so getString can match it against the upper 16 bits of an id.
			groupIds[counter] = indexIndex;
			try {
				// Pause between entries to yield time to other threads; an interrupt is ignored.
				Thread.sleep(100);
			} catch (Exception e) {
				
			}
		}
	}
	
	/** Returns the string table entry with the specified index, or null if not found.
	 * @param index The index of the string table entry to return, in the following format:
	 * bits [16-31]: logical string index; bits[0-15]: substring index.
	 * @return The string table entry with the specified index, or null if not found.
	 */
	public final String getString(int index) {
		// The upper 16 bits select a loaded entry and the lower 16 bits the string within it. For
		// example 0x00020005 is string 5 of entry 2.
		int substring = index >> 16;
		for (int i = 0; i < groupIds.length; i++) {
			if (substring == groupIds[i]) {
				return strings[i][index & 65535].toString();
			}
		}
		return null;
	}
	
	/** Wraps the string table entry with the specified index, returning the wrapped text.
	 * @param stringId The index of the string table entry to wrap, in the following format:
	 * bits [16-31]: logical string index; bits[0-15]: substring index.
	 * @param fontId The font used to measure the text.
	 * @param maxLeft The left bound of the wrapping width.
	 * @param maxRight The right bound of the wrapping width.
	 * @return The string table entry with the specified index, wrapped.
	 */
	public final String[] wrapById(int stringId, byte fontId, int maxLeft, int maxRight) {
		String text = getString(stringId);
		return wrapText(text, fontId, maxLeft, maxRight);
	}
	
	/** Wraps the specified text into lines no wider than maxRight - maxLeft, breaking at spaces,
	 * '\r' characters and slashes between words.
	 * @param text The text to wrap; null returns null.
	 * @param fontId The font used to measure the text.
	 * @param maxLeft The left bound of the wrapping width.
	 * @param maxRight The right bound of the wrapping width.
	 * @return The wrapped lines.
	 */
	public final String[] wrapText(String text, byte fontId, int maxLeft, int maxRight) {
		if (text == null) {
			return null;
		}
		String[] words = new String[] { text };
		ClipPainter painter = owner.getRenderer();
		FontAtlas font = painter.font;
		int maxWidth = (maxRight - maxLeft);
		StringBuffer formattedText = null;
		StringBuffer lineText = null;
		StringBuffer wordText = null;
		StringBuffer temp = new StringBuffer();
		// The single-element array makes this loop copy the text unchanged.
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				temp.append(' ');
			}
			temp.append(words[i]);
		}
		String wordsToParse = temp.toString();
		char lastChar = ' ';
		char currentChar = ' ';
		char nextChar = ' ';
		int strLength = wordsToParse.length();
		boolean breakChar = false;
		// Iterate over characters in source string, wrapping text between words.
		for (int i = 0; i <= strLength; i++) {
			// Cache the current and the next character to parse.
			if (i < strLength) {
				currentChar = wordsToParse.charAt(i);
			}
			if (i < wordsToParse.length() - 1) {
				nextChar = wordsToParse.charAt(i + 1);
			}
			// A slash joined on both sides to non-spaces ends a word but stays attached to it, so
			// "and/or" may break after the slash.
			if (i < strLength && currentChar != ' ' && currentChar != '\r' && !(isBreakChar(currentChar, lastChar, nextChar))) {
				// Current string character is not a word separator; append it to the current word string.
				if (wordText == null) {
					wordText = new StringBuffer();
				}
				wordText.append(currentChar);
			} else if (wordText != null) {
				// Current string character is a word separator and a word is pending; add it to the current line.
				boolean wordComplete = false;
				if (isBreakChar(currentChar, lastChar, nextChar)) {
					wordText.append(currentChar);
					wordComplete = true;
				} else if (currentChar == ' ' || currentChar == '\r' || i == strLength) {
					wordComplete = true;
				}
				// Width is measured as if a space joined the word to the line, even when the word
				// follows a break character and no space is added.
				if (lineText != null && font.getStringWidth(fontId, new StringBuffer().append(lineText.toString()).append(" ").append(wordText.toString()).toString()) > maxWidth) {
					// The word does not fit; finish the current line and start a new one with the word.
					if (formattedText == null) {
						formattedText = new StringBuffer();
					} else {
						formattedText.append('\r');
					}
					if (lineText != null) {
						formattedText.append(lineText.toString());
					}
					lineText = new StringBuffer();
					lineText.append(wordText.toString());
					wordText = null;
					if (i == strLength || currentChar == '\r') {
						formattedText.append('\r');
						formattedText.append(lineText.toString());
						lineText = null;
					}
				} else {
					if (lineText == null) {
						lineText = new StringBuffer();
					} else if (wordComplete && breakChar == false) {
						lineText.append(' ');
					}
					lineText.append(wordText.toString());
					wordText = null;
					if (i < strLength && currentChar == '\r') { // If current char is a new line character...
						// Finish the current line, separating it from previous lines.
						if (formattedText == null) {
							formattedText = new StringBuffer();
						} else {
							formattedText.append('\r');
						}
						if (lineText != null) {
							formattedText.append(lineText.toString());
						}
						lineText = null;
						wordText = null;
					} else if (i == strLength) {
						// The source text has ended; append the final line.
						if (formattedText == null) {
							formattedText = new StringBuffer();
						} else if (lineText != null) {
							formattedText.append('\r');
						}
						if (lineText != null) {
							formattedText.append(lineText.toString());
							lineText = null;
						}
					}
					if (wordComplete && breakChar == true) {
						breakChar = false;
					}
				}
				if (isBreakChar(currentChar, lastChar, nextChar)) {
					breakChar = true;
				}
			} else if (currentChar != ' ' || i == strLength) {
				// Line break or text end with no pending word; finish the current line. A space
				// with no pending word adds nothing.
				if (formattedText == null) {
					formattedText = new StringBuffer();
				} else {
					formattedText.append('\r');
				}
				if (lineText != null) {
					formattedText.append(lineText.toString());
				}
				lineText = null;
				wordText = null;
			}
			lastChar = currentChar;
		}
		int lineCount = 0;
		// This throws a NullPointerException when the text never produced output, such as empty
		// text.
		int length = formattedText.length();
		for (int j = 0; j < length; j++) {
			if (formattedText.charAt(j) == '\r') {
				lineCount++;
			}
		}
		// There is always one more line than there are '\r' separators.
		lineCount++;
		String[] lines = new String[lineCount];
		int index = 0;
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (formattedText.charAt(i) == '\r') {
				lines[index] = line.toString();
				line = new StringBuffer();
				index++;
			} else {
				line.append(formattedText.charAt(i));
			}
		}
		lines[index] = line.toString();
		return lines;
	}
	
	/** 
	 * Returns true if the specified character is a slash or backslash, and neither the
	 * preceding nor the subsequent character is a space.
	 */
	private static boolean isBreakChar(char c, char prevChar, char nextChar) {
		if (prevChar == ' ' || nextChar == ' ') {
			return false;
		}
		return c == '/' || c == '\\';
	}
	
	/**
	 * Formats the specified substring entry, interpolating the specified string argument,
	 * which replaces the format wildcard character '%'.
	 */
	public final String formatString(int index, char format, String argument) {
		String source = getString(index);
		StringBuffer temp = new StringBuffer();
		// Every '%' is replaced by the argument; the format parameter is not used.
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) != '%') {
				temp.append(source.charAt(i));
			} else {
				temp.append(argument);
			}
		}
		return temp.toString();
	}
	
	/** Releases the memory used for string data. */
	public final void reset() {
		strings = null;
		groupIds = null;
	}
	
}

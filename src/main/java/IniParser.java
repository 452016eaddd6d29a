import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses an INI resource into a table mapping each section name to the array of its non-blank
 * lines, stored without further splitting.
 */
final public class IniParser{
	//--------------------------------------------------------------
	// Inner members
	//-------------------------------------------------------------- 	
	/** Contains sections. */
	public Hashtable sections;
	/** Releases the memory. */
	final public void release() {
		// After release, getLines returns an error marker and hasSection returns false.
		sections = null;
		System.gc();
	}
	/**
	 * Creates an empty ini parser.
	 */
	public IniParser() {
		sections = new Hashtable();
		new StringBuffer();
	}
	/**
	 * Creates an ini parser and loads the sections of the given resource.
	 * 
	 * @param a_Res is the resource to be read.
	 * @throws IOException if the resource cannot be found.
	 */
	public IniParser(String a_Res) throws IOException {
		sections = new Hashtable();
		new StringBuffer();
		parseSections(a_Res);
	}
	/**
	 * Parses the whole resource, section by section, line by line. Lines
	 * before the first section header are ignored.
	 * @param a_Res resource (typically an INI file)
	 * @throws IOException if the resource cannot be found.
	 */	
	private void parseSections(String a_Res) throws IOException {
		// Read the input stream:
		String line = null;
		int markIndex = 0;
		int lineStart = 0;
		// The name of the current section:
		String curSection = null;
		// Current section items:
		Vector curSectionItems = new Vector();
		String data = readText(a_Res);
		while (true) {
			// Each line ends at the newline, dropping the '\r' of a "\r\n" ending. For
			// "[a]\r\nx=1" or "[a]\nx=1" the lines are "[a]" and "x=1", giving section a with the
			// single item "x=1".
			markIndex = data.indexOf("\n", markIndex);
			// Lines end with "\r\n" or "\n"; the last line has no terminator
			line = data.substring(lineStart, markIndex == -1 ? data.length() : data.charAt(markIndex - 1) == '\r' ? markIndex - 1 : markIndex);
			// The unterminated last line is added before the final flush below.
			if (markIndex == -1 && curSection != null && line != null && line.trim().length() > 0) {
				curSectionItems.addElement(line);
			}
			// A header must start with '[' and end with ']', with no surrounding spaces. A section
			// with no items is never stored, so hasSection reports false for it; a repeated
			// section name replaces the earlier lines.
			if (line.startsWith("[") && line.endsWith("]") || markIndex == -1) {
				if (curSection != null && curSectionItems.size() > 0) {
					// Assign the previous item(s) to the current section:
					String[] itemsArray = new String[curSectionItems.size()];
					curSectionItems.copyInto(itemsArray);
					// The data from the shortLived vector is now within
					// itemsArray safe to discard.
					sections.put(curSection, itemsArray);
					// Refresh the section buffer:
					curSectionItems = new Vector();
				}
				if (markIndex == -1) {
					break;
				}
				// Trim off the square brackets
				curSection = line.substring(1, line.length() - 1);
				// Punkt; create a new vector
				curSectionItems = new Vector();
			} else {
				if (curSection != null && line != null && line.trim().length() > 0) {
					curSectionItems.addElement(line);
				}
			}
			// Step past the newline to the start of the next line.
			markIndex++;
			lineStart = markIndex;
		}
	}

	/**
	 * Reads the resource and decodes it as UTF-8. The returned text starts
	 * at the first '[' character.
	 * 
	 * @param inputStream is the name of the resource to be read.
	 * @throws IOException if the resource cannot be found.
	 */
	private String readText(final String inputStream) throws IOException {
		byte[] bytes = null;
		// Load the raw resource bytes
		if ((bytes = readResource(inputStream)) != null) {
		} else {
			throw new IOException("" + "resource not found: " + inputStream);
		}
		// parse the UTF-8 text manually

		char[] text = new char[bytes.length];
		int textPos = 0;
		int aPos = 0;

		int b = 0;
		while (aPos < bytes.length) {
			// The high four bits of the lead byte give the sequence length. For bytes C3 A9 the
			// result is (0x03 << 6) | 0x29 = 0xE9.
			switch ((b = ((int)bytes[aPos] & 0xFF)) >> 4) { // test most common
				// 0xxxxxxx
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
					// Read & write one unicode byte. The string can be converted from these bytes directly.
					aPos = aPos + 1;
					text[textPos++] = (char)b;
					break;
				case 12 : // 110x xxxx   10xx xxxx
				case 13 :
					// Read & write two unicode bytes. The string can be converted from these bytes directly.
					aPos = aPos + 2;
					// error
					if (aPos > bytes.length) {
						// Truncated sequence: fall back to the default decoding
						return new String(bytes, 0, bytes.length);
					}
					// The byte is sign-extended, but masking with 0xC0 keeps only the two top
					// bits, so a continuation byte still compares equal to 0x80.
					int b2_v2 = bytes[aPos - 1];

					if ((b2_v2 & 0xC0) != 0x80) {
						return new String(bytes, 0, bytes.length);
					}
					// 00000yyy yyxxxxxx = two unicode bytes(16 bits) to store one unicode character.
					text[textPos++] = (char)(((b & 0x1F) << 6) // byte 2 byte
						| ((b2_v2 & 0x3F) << 0)); // byte 2
					break;

				case 14 : // 1110  xxxx  10xx xxxx 10xx xxxx
					// Read & write three unicode bytes. The string can be converted from these bytes directly.
					aPos = aPos + 3;
					// Every fallback decodes the whole resource with the platform default charset
					// and keeps any text before the first '['.
					if (aPos > bytes.length) {
						// Truncated sequence: fall back to the default decoding
						return new String(bytes, 0, bytes.length);
					}
					int b2_v3 = bytes[aPos - 2];
					int b3_v3 = bytes[aPos - 1];

					if ((b2_v3 & 0xC0) != 0x80 || (b3_v3 & 0xC0) != 0x80) {
						return new String(bytes, 0, bytes.length);
					}
					// xxxxyyyy yyzzzzzz = three unicode bytes(24 bits) to store one unicode character.
					text[textPos++] = (char)(((b & 0x0F) << 12) | ((b2_v3 & 0x3F) << 6) | ((b3_v3 & 0x3F) << 0));
					break;
				// Four-byte lead bytes and stray continuation bytes fall back as well.
				default :
					// 10xx xxxx, 1111    xxxx
					// Unsupported sequence: fall back to the default decoding
					return new String(bytes, 0, bytes.length);
			}
		}
		// The bytes are now within the text buffer.
		int indexr = 0;
		// With no '[' the result is empty, and no section is stored.
		while(indexr < textPos) {
			if(text[indexr]=='['){
				break;
			}
  			indexr++;
		}
		// safe to discard the data from the bytes vector 
		return new String(text, indexr, textPos-indexr);
	}

	/** 
	 * Reads the whole resource named by inStream.
	 * 
	 * @param inStream name of the resource to be read.
	 * @return The byte array with the source data, or null if the resource
	 *         is missing or cannot be read.
	 */
	private byte[] readResource(String inStream) {
		// Open the resource stream:
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		byte[] data = null;
		try {
			if ((in = this.getClass().getResourceAsStream(inStream)) != null) {
				// Copy the resource into a byte array output stream:
				bos = new ByteArrayOutputStream();
				int i;
				// Reads one byte per call until the end of the stream.
				while ((i = in.read()) >= 0) {
					bos.write(i);
				}
				// Any read failure leaves data null, which readText reports as resource not found.
				data = bos.toByteArray();

			}
		} catch (Exception e) {

		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
			}
		}
		return data;
	}

	
	/**
	 * Gets the lines contained in a section.
	 * 
	 * @param a_Section is the name of the section, case sensitive.
	 * @return the array with the lines contained in that section, or a
	 *         single-line array describing a missing section or an error.
	 */
	final public String[] getLines(String a_Section) {
		try {
			if (a_Section == null) {
				throw new NullPointerException("key is null");
			}
			// Return a marker line if the section does not exist:
			if (sections.get(a_Section) == null) {
				// Callers never get null: a missing section yields one marker line, so use
				// hasSection to tell it apart from a real one-line section.
				return new String[]{"null: " + a_Section};
			}
			return (String[])sections.get(a_Section);
		} catch (Exception e) {
			// After release() the table is null, and every lookup ends here.
			return new String[]{"error: " + a_Section};
		}
	}

	final public boolean hasSection(String a_Section) {
				// A null name or a released parser gives false.
				try {
			if (a_Section == null) {
				throw new NullPointerException("key is null");
			}
			if (sections.get(a_Section) != null) {
				return true;
			}else{
				return false;
}		

		} catch (Exception e) {
			return false;
}
	}	
}

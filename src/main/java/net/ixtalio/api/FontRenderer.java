/*
 * Draws text from a bitmap font: a PNG holding five glyph rows (uppercase, lowercase, digits,
 * symbols, custom) and a .dat text resource that lists each row's glyph widths plus optional $
 * settings. Loading turns the width lists into per-row width and x-offset tables. drawString,
 * measureChars and charWidth each map a character code to a row and slot with the same switch
 * ranges, so those ranges must be changed together. Drawing and measuring first pass text through
 * toChars, which rewrites &name; entities into plain characters or into codes from 1000 up that
 * select custom glyphs. wrapString uses stringWidth to break text greedily at spaces.
 */
package net.ixtalio.api;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class FontRenderer {

	/**
	 * Glyph widths in pixels per row, indexed by slot: 26 upper, 26 lower, 17 digit (codes 48 to
	 * 64), 26 symbol and 21 custom; a zero means no width was given.
	 */
	private int[] upperWidths, lowerWidths, digitWidths, symbolWidths, customWidths;
	/**
	 * X position of each glyph inside its PNG row: the sum of the earlier widths plus
	 * pngCharacterSpacing per earlier glyph.
	 */
	private int[] upperOffsets, lowerOffsets, digitOffsets, symbolOffsets, customOffsets;
	/**
	 * Entity at index j becomes character code 1000 + j in toChars and selects customWidths[j], so
	 * the 21 entries line up with the 21 custom slots.
	 */
	private static final String[] ENTITIES = {
		"&divide;", "&times;", "&frac14;", "&frac12;", "&frac34;", "&deg;", "&sup0;", "&sup1;", "&sup2;", "&sup3;", "&sup4;", "&sup5;", "&sup6;", "&sup7;", "&sup8;", "&sup9;", "&supopenbrac;", "&supadd;", "&supminus;", "&supclosebrac;", "&supdivide;"};
	private Image image;
	private int charHeight;
	private int spaceWidth = 4;
	private int fontSpacing = 1;
	private int pngCharacterSpacing = 1;	
	/**
	 * Visible vertical band used by drawString to skip glyphs: it starts at canvasY and is
	 * canvasHeight tall; the defaults cover a 1000 by 1000 area.
	 */
	private int canvasY = 0;	
	private int canvasWidth = 1000;	
	private int canvasHeight = 1000;	
	/**
	 * Controls only the progress and warning messages printed during loading and setting parsing;
	 * illegal settings and load failures are printed either way.
	 */
	private boolean verbose = true;
	
	
	/**
	 * Builds absolute resource paths by adding ".png" and ".dat" and a leading slash, so
	 * "fonts/big" loads "/fonts/big.png" and "/fonts/big.dat". A png_character_spacing setting in
	 * the .dat file overrides the spacing passed in here.
	 */
	public FontRenderer(String fontfile, int pngCharacterSpacing) {

		this.pngCharacterSpacing = pngCharacterSpacing;
		String file = fontfile + ".png";

		if (!file.startsWith("/")) {
			file = "/" + file;
		}

		String dat = fontfile + ".dat";

		if (!dat.startsWith("/")) {
			dat = "/" + dat;
		}

		loadFont(file, dat);
	}

	
	/**
	 * Loads the font with a PNG spacing of 1, then takes the visible area from the canvas size,
	 * starting at y 0.
	 */
	public FontRenderer(String fontfile, Canvas canvas) {
		this(fontfile);
		setCanvasDimensions(0, canvas.getWidth(), canvas.getHeight());
	}

	
	public FontRenderer(String fontfile, int screenWidth, int screenHeight) {
		this(fontfile);
		setCanvasDimensions(0, screenWidth, screenHeight);
	}

	
	/**
	 * Uses a gap of 1 pixel between glyphs in the PNG unless the .dat file sets another value.
	 */
	public FontRenderer(String fontfile) {
		this(fontfile, 1);
	}

	
	/**
	 * Only decides which glyphs drawString skips as off screen; it never changes positions or the
	 * advance.
	 */
	public final void setCanvasDimensions(int y, int width, int height) {

		canvasY = y;
		canvasWidth = width;
		canvasHeight = height;
	}


	private void loadFont(String pngfile, String datfile) {

		if (verbose) System.out.println("Loading font " + pngfile + " ...");
		
		try {
			// If the image cannot be created, the method returns before any table is allocated, so
			// the width and offset arrays stay null and charHeight stays 0.
			image = Image.createImage(pngfile);

		}
		catch (Exception e) {
			System.out.println("Unable to load font resource: " + pngfile);
			
			return;
		}
		
		// The five rows are stacked with a 1-pixel gap between them, which makes four gaps in
		// total; a 64-pixel-high image gives (64 - 4) / 5 = 12.
		charHeight = (image.getHeight() - 4) / 5;

		
		// The file is split on "\n" only; the five width lines must appear in the order upper,
		// lower, digit, symbol, custom, or elementAt runs past the end and throws.
		Vector sections = splitString("\n", readResource(datfile));
		
		int index = 0;
		
		// Skips blank lines, "#" comment lines and "$" setting lines until the next width line;
		// settings are applied as they are met.
		while (((String) sections.elementAt(index)).length() == 0 || ((String)sections.elementAt(index)).startsWith("#") || ((String)sections.elementAt(index)).startsWith("$")) {
			if (((String)sections.elementAt(index)).startsWith("$")) {
				parseSetting((String)sections.elementAt(index));	
			}
			
			index++;
		}
		
		Vector upperTokens = splitString(",", (String)sections.elementAt(index++));
		
		while (((String) sections.elementAt(index)).length() == 0 || ((String)sections.elementAt(index)).startsWith("#") || ((String)sections.elementAt(index)).startsWith("$")) {
			if (((String)sections.elementAt(index)).startsWith("$")) {
				parseSetting((String)sections.elementAt(index));	
			}

			index++;
		}
		
		Vector lowerTokens = splitString(",", (String)sections.elementAt(index++));

		while (((String) sections.elementAt(index)).length() == 0 || ((String)sections.elementAt(index)).startsWith("#") || ((String)sections.elementAt(index)).startsWith("$")) {
			if (((String)sections.elementAt(index)).startsWith("$")) {
				parseSetting((String)sections.elementAt(index));	
			}

			index++;
		}
		
		Vector digitTokens = splitString(",", (String)sections.elementAt(index++));

		while (((String) sections.elementAt(index)).length() == 0 || ((String)sections.elementAt(index)).startsWith("#") || ((String)sections.elementAt(index)).startsWith("$")) {
			if (((String)sections.elementAt(index)).startsWith("$")) {
				parseSetting((String)sections.elementAt(index));	
			}

			index++;
		}
		
		Vector symbolTokens = splitString(",", (String)sections.elementAt(index++));

		while (((String) sections.elementAt(index)).length() == 0 || ((String)sections.elementAt(index)).startsWith("#") || ((String)sections.elementAt(index)).startsWith("$")) {
			if (((String)sections.elementAt(index)).startsWith("$")) {
				parseSetting((String)sections.elementAt(index));	
			}

			index++;
		}

		// The custom row is the last line read, so the index is not advanced past it.
		Vector customTokens = splitString(",", (String)sections.elementAt(index));


		// Offsets are computed only after every setting line has been read, so a
		// png_character_spacing value anywhere before the custom line applies to all five rows.
		upperWidths = new int[26];
		upperOffsets = new int[26];
		lowerWidths = new int[26];
		lowerOffsets = new int[26];
		digitWidths = new int[17];
		digitOffsets = new int[17];
		symbolWidths = new int[26];
		symbolOffsets = new int[26];
		customWidths = new int[21];
		customOffsets = new int[21];

		for (int i=0;i < upperWidths.length;i++) {
			upperWidths[i] = 0;
			upperOffsets[i] = 0;
		}

		for (int i=0;i < lowerWidths.length;i++) {
			lowerWidths[i] = 0;
			lowerOffsets[i] = 0;
		}

		for (int i=0;i < digitWidths.length;i++) {
			digitWidths[i] = 0;
			digitOffsets[i] = 0;
		}

		for (int i=0;i < symbolWidths.length;i++) {
			symbolWidths[i] = 0;
			symbolOffsets[i] = 0;
		}
		
		for (int i=0;i < customWidths.length;i++) {
			customWidths[i] = 0;
			customOffsets[i] = 0;
		}
		
		// Each row starts at x 0 in the PNG; the offset is reset before every row.
		int offset = 0;
		int c;
		
		Enumeration tmpTokens = upperTokens.elements();
		
		for (c=0;tmpTokens.hasMoreElements();) {
			if (c < upperWidths.length) {        		
				// Tokens are trimmed, so spaces around commas are allowed; a token that is not an
				// integer throws NumberFormatException, and nothing here catches it.
				upperWidths[c] = Integer.parseInt(((String)tmpTokens.nextElement()).trim());
				upperOffsets[c] = offset;
				
				// With widths 5, 6 and 4 and a spacing of 1, the offsets come out as 0, 6 and 13.
				offset += upperWidths[c] + pngCharacterSpacing;
				
				c++;
			}
			else {
				// Any widths beyond the size of the table are ignored.
				if (verbose) System.out.println("Warning: Too many character widths defined for uppercase characters");
				
				break;
			}
		}

		// Missing trailing widths stay 0, so those glyphs draw nothing and advance only by
		// fontSpacing.
		if (c < upperWidths.length) {
			if (verbose) System.out.println("Warning: Missing " + (upperWidths.length - c) + " character definitions for uppercase characters");
		}

		c = 0;
		offset=0;
		
		tmpTokens = lowerTokens.elements();
		
		for (c=0;tmpTokens.hasMoreElements();) {
			if (c < lowerWidths.length) {
				lowerWidths[c] = Integer.parseInt(((String)tmpTokens.nextElement()).trim());
				lowerOffsets[c] = offset;
				offset += lowerWidths[c] + pngCharacterSpacing;

				c++;
			}
			else {
				if (verbose) System.out.println("Warning: Too many character widths defined for lowercase characters");
				
				break;
			}
		}

		if (c < lowerWidths.length) {
			if (verbose) System.out.println("Warning: Missing " + (lowerWidths.length - c) + " character definitions for lowercase characters");
		}

		c = 0;
		offset=0;
		
		tmpTokens = digitTokens.elements();
		
		for (c=0;tmpTokens.hasMoreElements();) {
			if (c < digitWidths.length) {
				digitWidths[c] = Integer.parseInt(((String)tmpTokens.nextElement()).trim());
				digitOffsets[c] = offset;
				offset += digitWidths[c] + pngCharacterSpacing;

				c++;
			}
			else {
				if (verbose) System.out.println("Warning: Too many character widths defined for number characters");
				
				break;
			}
		}

		if (c < digitWidths.length) {
			if (verbose) System.out.println("Warning: Missing " + (digitWidths.length - c) + " character definitions for number characters");
		}

		c = 0;
		offset=0;
		
		tmpTokens = symbolTokens.elements();
		
		for (c=0;tmpTokens.hasMoreElements();) {
			if (c < symbolWidths.length) {
				symbolWidths[c] = Integer.parseInt(((String)tmpTokens.nextElement()).trim());
				symbolOffsets[c] = offset;
				offset += symbolWidths[c] + pngCharacterSpacing;

				c++;
			}
			else {
				if (verbose) System.out.println("Warning: Too many character widths defined for symbol characters");
				
				break;
			}
		}

		if (c < symbolWidths.length) {
			if (verbose) System.out.println("Warning: Missing " + (symbolWidths.length - c) + " character definitions for symbol characters");
		}

		c = 0;
		offset=0;
		
		tmpTokens = customTokens.elements();
		
		for (c=0;tmpTokens.hasMoreElements();) {
			if (c < customWidths.length) {
				customWidths[c] = Integer.parseInt(((String)tmpTokens.nextElement()).trim());
				customOffsets[c] = offset;
				offset += customWidths[c] + pngCharacterSpacing;

				c++;
			}
			else {
				if (verbose) System.out.println("Warning: Too many character widths defined for custom characters");
				
				break;
			}
		}

		if (c < customWidths.length) {
			if (verbose) System.out.println("Warning: Missing " + (customWidths.length - c) + " character definitions for custom characters");
		}
	}

	/**
	 * Expects "$name=value". The name and value are lowercased and trimmed, unknown names are
	 * ignored without a message, and a line without "=" prints a warning. A value that is not an
	 * integer leaves the current setting unchanged.
	 */
	private void parseSetting(String setting) {
		if (verbose) System.out.println("Parsing setting " + setting);
		
		if (setting.startsWith("$")) {
			String data = setting.substring(1);
			int delim = -1;
			
			if ((delim = data.indexOf("=")) >= 0) {
				String option = data.substring(0, delim).toLowerCase().trim();
				String value = data.substring(delim + 1).toLowerCase().trim();
				
				if (option.equals("baseline")) {
					// value is only validated, not stored
					try {
						Integer.parseInt(value);
					}
					catch (NumberFormatException e) {
						System.out.println("Warning: Illegal integer setting value $" + data);
						
						return;
					}

				}
				else if (option.equals("colour")) {
					// value is only validated, not stored
					try {
						Integer.parseInt(value);
					}
					catch (NumberFormatException e) {
						System.out.println("Warning: Illegal integer setting value $" + data);
						
						return;
					}

				}
				else if (option.equals("png_character_spacing")) {
					try {
						pngCharacterSpacing = Integer.parseInt(value);
					}
					catch (NumberFormatException e) {
						System.out.println("Warning: Illegal integer setting value $" + data);
						
						return;
					}
				}
				else if (option.equals("font_spacing")) {
					try {
						fontSpacing = Integer.parseInt(value);
					}
					catch (NumberFormatException e) {
						System.out.println("Warning: Illegal integer setting value $" + data);
						
						return;
					}
				}
				else if (option.equals("space_width")) {
					try {
						spaceWidth = Integer.parseInt(value);
					}
					catch (NumberFormatException e) {
						System.out.println("Warning: Illegal integer setting value $" + data);
						
						return;
					}
				}
			}
			else {
				System.out.println("Warning: Invalid setting $" + data);
			}
		}
	}


	/**
	 * Centers on the measured width: with width 240 and a 100-pixel string, x = (240 - 100) / 2 =
	 * 70. Returns the line count from drawString.
	 */
	public final int drawCenteredString(Graphics g, String text, int width, int y) {

		return drawString(g, text, (width - stringWidth(text)) / 2, y);
	}


	/**
	 * Draws each glyph by clipping to its target cell and drawing the whole font image shifted so
	 * that the glyph falls into that cell. Returns the number of lines, which is 1 plus the number
	 * of newlines.
	 */
	public final int drawString(Graphics g, String text, int x, int y) {

		// Pen position relative to x; it is reset at each newline.
		int currentLenFromBase = 0;
		int lines = 1;

		// The caller's clip is saved because every glyph replaces it, and it is restored before
		// returning.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		char[] chars = toChars(text);

		for (int i = 0; i < chars.length; i++) {

			int cci = chars[i];
			boolean printable = true;

			// A glyph that starts past canvasWidth, more than 15 pixels left of 0, or on a line
			// outside the vertical band is not drawn, but the pen still advances so later glyphs
			// keep their positions.
			if ((x + currentLenFromBase > canvasWidth) || (x + currentLenFromBase < -15) || (y < canvasY - charHeight) || (y > canvasY + canvasHeight)) {
				printable = false;
			}

			switch (cci) {
				// A newline moves down by one charHeight with no extra gap and starts again at x.
				case (10):
				y += charHeight;
				currentLenFromBase = 0;
				lines++;
				break;
				case (32):
				// A space draws nothing and adds spaceWidth without fontSpacing.
				currentLenFromBase += spaceWidth;
				break;
				case (33):
				case (34):
				case (35):
				case (36):
				case (37):
				case (38):
				case (39):
				case (40):
				case (41):
				case (42):
				case (43):
				case (44):
				case (45):
				case (46):
				case (47):
					// Codes 33 to 47 take symbol slots 0 to 14; the other symbol ranges below
					// continue at 15, 21 and 25.
					cci = cci - 33;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, symbolWidths[cci], charHeight);
						// The symbol row is the fourth row down, so the image is raised by 3 *
						// charHeight + 3 (three rows plus three 1-pixel gaps).
						g.drawImage(image, x - symbolOffsets[cci] + currentLenFromBase, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += symbolWidths[cci] + fontSpacing;
					
					break;
				case (48):
				case (49):
				case (50):
				case (51):
				case (52):
				case (53):
				case (54):
				case (55):
				case (56):
				case (57):
				case (58):
				case (59):
				case (60):
				case (61):
				case (62):
				case (63):
				case (64):
					// Codes 48 to 64 take digit slots 0 to 16, covering the digits and the seven
					// codes that follow them.
					cci -= 48;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, digitWidths[cci], charHeight);
						// The digit row is the third row down: the image is raised by 2 *
						// charHeight + 2.
						g.drawImage(image, x - digitOffsets[cci] + currentLenFromBase, y - (charHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += digitWidths[cci] + fontSpacing;
					
					break;
				case (65):
				case (66):
				case (67):
				case (68):
				case (69):
				case (70):
				case (71):
				case (72):
				case (73):
				case (74):
				case (75):
				case (76):
				case (77):
				case (78):
				case (79):
				case (80):
				case (81):
				case (82):
				case (83):
				case (84):
				case (85):
				case (86):
				case (87):
				case (88):
				case (89):
				case (90):
					cci -= 65;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, upperWidths[cci], charHeight);
						// Uppercase glyphs sit in the top row, so no vertical shift is needed.
						g.drawImage(image, x - upperOffsets[cci] + currentLenFromBase, y, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += upperWidths[cci] + fontSpacing;
					break;
				case (91):
				case (92):
				case (93):
				case (94):
				case (95):
				case (96):
					// Codes 91 to 96 take symbol slots 15 to 20.
					cci = cci - 91 + 15;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, symbolWidths[cci], charHeight);
						g.drawImage(image, x - symbolOffsets[cci] + currentLenFromBase, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += symbolWidths[cci] + fontSpacing;
					break;
				case (97):
				case (98):
				case (99):
				case (100):
				case (101):
				case (102):
				case (103):
				case (104):
				case (105):
				case (106):
				case (107):
				case (108):
				case (109):
				case (110):
				case (111):
				case (112):
				case (113):
				case (114):
				case (115):
				case (116):
				case (117):
				case (118):
				case (119):
				case (120):
				case (121):
				case (122):
					cci -= 97;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, lowerWidths[cci], charHeight);
						// The lowercase row is the second row down: the image is raised by
						// charHeight + 1.
						g.drawImage(image, x - lowerOffsets[cci] + currentLenFromBase, y - charHeight - 1, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += lowerWidths[cci] + fontSpacing;	
					break;
				case (123):
				case (124):
				case (125):
				case (126):
					// Codes 123 to 126 take symbol slots 21 to 24.
					cci = cci - 123 + 21;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, symbolWidths[cci], charHeight);
						g.drawImage(image, x - symbolOffsets[cci] + currentLenFromBase, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += symbolWidths[cci] + fontSpacing;	
					break;
				case (163):
					// Code 163 takes the last symbol slot, 25.
					cci = cci - 163 + 25;
					
					if (printable) {
						g.setClip(x + currentLenFromBase, y, symbolWidths[cci], charHeight);							
						g.drawImage(image, x - symbolOffsets[cci] + currentLenFromBase, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					
					currentLenFromBase += symbolWidths[cci] + fontSpacing;					
					break;
				default :
					// Codes from 1000 up come only from entities in toChars and select custom
					// slots, drawn from the fifth row (raised by 4 * charHeight + 4). A custom
					// glyph with width 0 neither draws nor advances. Any other code that matches
					// no case is skipped without advancing.
					if (cci >= 1000) {
						cci -= 1000;
						
						if (printable) {
							if (customWidths[cci] > 0) {
								g.setClip(x + currentLenFromBase, y, customWidths[cci], charHeight);							
								g.drawImage(image, x - customOffsets[cci] + currentLenFromBase, y - (charHeight << 2) - 4, Graphics.TOP | Graphics.LEFT);
							}
						}

						if (customWidths[cci] > 0) {
							currentLenFromBase += customWidths[cci] + fontSpacing;
						}
					}

					break;
			}
		}


		g.setClip(clipX, clipY, clipWidth, clipHeight);

		return lines;
	}

	
	/**
	 * Measures the text after entity conversion, so "&amp;" is measured as one symbol glyph rather
	 * than five characters.
	 */
	public final int stringWidth(String text) {

		return measureChars(toChars(text));
	}

	/**
	 * Adds up advances from the last character to the first with the same slot mapping as
	 * drawString. Newlines add nothing, so multi-line text gives the sum of all its lines. Each
	 * glyph includes fontSpacing, so the result has one fontSpacing after the last glyph; spaces
	 * add only spaceWidth.
	 */
	private int measureChars(char[] chars) {
		
		int currentLenFromEnd = 0;
		int cci = 0;

		try {
			for (int i = chars.length; i != 0; i--) {
				switch (cci = chars[i - 1]) {
					case (32):
						currentLenFromEnd += spaceWidth;
						break;
					case (33):
					case (34):
					case (35):
					case (36):
					case (37):
					case (38):
					case (39):
					case (40):
					case (41):
					case (42):
					case (43):
					case (44):
					case (45):
					case (46):
					case (47):
						cci = cci - 33;
						currentLenFromEnd += symbolWidths[cci] + fontSpacing;
						break;
					case (48):
					case (49):
					case (50):
					case (51):
					case (52):
					case (53):
					case (54):
					case (55):
					case (56):
					case (57):
					case (58):
					case (59):
					case (60):
					case (61):
					case (62):
					case (63):
					case (64):
						cci = cci - 48;
						currentLenFromEnd += digitWidths[cci] + fontSpacing;
						break;
					case (65):
					case (66):
					case (67):
					case (68):
					case (69):
					case (70):
					case (71):
					case (72):
					case (73):
					case (74):
					case (75):
					case (76):
					case (77):
					case (78):
					case (79):
					case (80):
					case (81):
					case (82):
					case (83):
					case (84):
					case (85):
					case (86):
					case (87):
					case (88):
					case (89):
					case (90):
						cci = cci - 65;	
						currentLenFromEnd += upperWidths[cci] + fontSpacing;
						break;
					case (91):
					case (92):
					case (93):
					case (94):
					case (95):
					case (96):
						cci = cci - 91 + 15;
						currentLenFromEnd += symbolWidths[cci] + fontSpacing;
						break;
					case (97):
					case (98):
					case (99):
					case (100):
					case (101):
					case (102):
					case (103):
					case (104):
					case (105):
					case (106):
					case (107):
					case (108):
					case (109):
					case (110):
					case (111):
					case (112):
					case (113):
					case (114):
					case (115):
					case (116):
					case (117):
					case (118):
					case (119):
					case (120):
					case (121):
					case (122):
						cci = cci - 97;
						currentLenFromEnd += lowerWidths[cci] + fontSpacing; 
						break;
					case (123):
					case (124):
					case (125):
					case (126):
						cci = cci - 123 + 21;
						currentLenFromEnd += symbolWidths[cci] + fontSpacing;
						break;
					case (163):
						cci = cci - 163 + 25;
						currentLenFromEnd += symbolWidths[cci] + fontSpacing;
						break;
					case (10):
						break;
					default :
						if (cci >= 1000) {
							cci -= 1000;
							
							if (customWidths[cci] > 0) {							
								currentLenFromEnd += customWidths[cci] + fontSpacing;
							}
						}
						
						break;
				}
			}

		}
		catch (Exception e) {
			System.out.println("offset=" + cci);
		}		
		
		return currentLenFromEnd;		
	}

	/**
	 * Same mapping as measureChars for a single char; to measure a custom glyph, pass the
	 * converted code (char)(1000 + j). Newlines and unmapped codes give 0.
	 */
	public final int charWidth(char ch) {
		
		int charWidth = 0;
		int cci = ch;

		switch (ch) {
			case (32):
				charWidth = spaceWidth;
				break;
			case (33):
			case (34):
			case (35):
			case (36):
			case (37):
			case (38):
			case (39):
			case (40):
			case (41):
			case (42):
			case (43):
			case (44):
			case (45):
			case (46):
			case (47):
				cci = cci - 33;
				charWidth = symbolWidths[cci] + fontSpacing;
				break;
			case (48):
			case (49):
			case (50):
			case (51):
			case (52):
			case (53):
			case (54):
			case (55):
			case (56):
			case (57):
			case (58):
			case (59):
			case (60):
			case (61):
			case (62):
			case (63):
			case (64):
				cci = cci - 48;
				charWidth = digitWidths[cci] + fontSpacing;
				break;
			case (65):
			case (66):
			case (67):
			case (68):
			case (69):
			case (70):
			case (71):
			case (72):
			case (73):
			case (74):
			case (75):
			case (76):
			case (77):
			case (78):
			case (79):
			case (80):
			case (81):
			case (82):
			case (83):
			case (84):
			case (85):
			case (86):
			case (87):
			case (88):
			case (89):
			case (90):
				cci = cci - 65;	
				charWidth = upperWidths[cci] + fontSpacing;
				break;
			case (91):
			case (92):
			case (93):
			case (94):
			case (95):
			case (96):
				cci = cci - 91 + 15;
				charWidth = symbolWidths[cci] + fontSpacing;
				break;
			case (97):
			case (98):
			case (99):
			case (100):
			case (101):
			case (102):
			case (103):
			case (104):
			case (105):
			case (106):
			case (107):
			case (108):
			case (109):
			case (110):
			case (111):
			case (112):
			case (113):
			case (114):
			case (115):
			case (116):
			case (117):
			case (118):
			case (119):
			case (120):
			case (121):
			case (122):
				cci = cci - 97;
				charWidth = lowerWidths[cci] + fontSpacing; 
				break;
			case (123):
			case (124):
			case (125):
			case (126):
				cci = cci - 123 + 21;
				charWidth = symbolWidths[cci] + fontSpacing;
				break;
			case (163):
				cci = cci - 163 + 25;
				charWidth = symbolWidths[cci] + fontSpacing;
				break;
			case (10):
				break;
			default :
				if (cci >= 1000) {
					cci -= 1000;
					
					if (customWidths[cci] > 0) {							
						charWidth = customWidths[cci] + fontSpacing;
					}
				}
				
				break;
		}
		
		return charWidth;
	}

	
	public final int getFontHeight() {

		return charHeight;
	}

	
	/**
	 * Same value as getFontHeight: the height of one glyph row.
	 */
	public final int getHeight() {

		return charHeight;
	}

	
	/**
	 * Takes effect on the next draw or measure, because the advance is computed every time and
	 * never cached.
	 */
	public final void setFontSpacing(int spacing) {

		fontSpacing = spacing;
	}

	
	public final int getFontSpacing() {

		return fontSpacing;
	}

	
	public final void setSpaceWidth(int width) {

		spaceWidth = width;
	}

	
	public final int getSpaceWidth() {

		return spaceWidth;
	}

	/**
	 * Reads the resource one byte per char with no charset decoding. A missing resource gives an
	 * empty string, as does a read error (which is also printed).
	 */
	private String readResource(String file) {

		int nextByte;
		StringBuffer contents = new StringBuffer();

		try {
			InputStream file_input;

			if ((file_input = getClass().getResourceAsStream(file)) != null) {
				while ((nextByte = file_input.read()) != -1) {
					contents.append((char) nextByte);
				}

				file_input.close();
			}
		}
		catch (Exception e) {
			System.out.println("Unable to load text resource: " + file);
			
			return "";
		}

		return contents.toString();
	}


	/**
	 * Empty tokens between two separators are kept, so "a,,b" gives "a", "", "b". A trailing
	 * separator adds no empty token, and empty input gives an empty vector.
	 */
	public static Vector splitString(String tokenSeparator, String dataString) {
		Vector tokens = new Vector();

		// at most as many splits as the input has characters
		int remaining = dataString.length();

		// With an empty separator, indexOf returns 0 every time, so this counter is what ends the
		// loop.
		while (remaining != 0) {
			int index;

			if ((index = dataString.indexOf(tokenSeparator)) >= 0) {
				tokens.addElement(dataString.substring(0, index));
				dataString = dataString.substring(index + tokenSeparator.length(), dataString.length());
				remaining--;
			}
			else {
				if (dataString.length() > 0) {
					tokens.addElement(dataString);
				}

				break;
			}
		}

		return tokens;
	}


	/**
	 * Moves the tokens from the front of the vector into the array, emptying the vector as it
	 * goes.
	 */
	public static String[] splitStringToArray(String tokenSeparator, String dataString) {
		Vector vector = splitString(tokenSeparator, dataString);
		String[] sa = new String[vector.size()];
		
		for (int i = 0;!vector.isEmpty();i++) {
			sa[i] = (String)vector.firstElement();
			vector.removeElementAt(0);
		}
		
		return sa;
	}

	
	/**
	 * The wrapped text ends with a newline, and splitString drops the empty token after it, so the
	 * array has one entry per line.
	 */
	public final String[] wrap(String inString, int maxWidth) {

		return splitStringToArray("\n", wrapString(inString, maxWidth));
	}

	
	/**
	 * Greedy wrap: each paragraph (split on newlines) is trimmed and split on single spaces, and
	 * words are added to the current line until the next one would reach maxWidth. Every
	 * paragraph, an empty one included, ends with a newline.
	 */
	public final String wrapString(String inString, int maxWidth) {

		Vector paragraphs, words;

		
		int wordWidth, lineWidth;
		StringBuffer outString = new StringBuffer("");

		paragraphs = splitString("\n", inString);

		int p = paragraphs.size();

		for (int par = 0; par < p; par++) {
			words = splitString(" ", ((String)paragraphs.elementAt(par)).trim());
			lineWidth = 0;
			int w = words.size();

			for (int x = 0; x < w; x++) {
				wordWidth = stringWidth((String)words.elementAt(x));

				// The test uses >=, so a line exactly maxWidth wide also breaks. With maxWidth 50
				// and spaceWidth 4, words 20 wide fit twice (0 + 20, then 20 + 4 + 20 = 44); a
				// third word 10 wide gives 44 + 4 + 10 = 58, so it starts a new line.
				if (lineWidth + spaceWidth + wordWidth >= maxWidth) {
					// A first word that is already too wide is placed on its own line without a
					// leading newline; words are never split.
					if (lineWidth > 0) outString.append('\n');
					outString.append((String)words.elementAt(x));
					lineWidth = wordWidth;

				}
				else {
					if (lineWidth > 0) {
						outString.append(' ');
						lineWidth += spaceWidth;
					}

					outString.append((String)words.elementAt(x));
					lineWidth += wordWidth;

				}
			}

			outString.append("\n");

		}

		return outString.toString();
	}

	
	/**
	 * Drops the image and the upper, lower, digit and symbol tables; after this, drawing or
	 * measuring a glyph from those sets throws a NullPointerException.
	 */
	public final void purge() {

		image = null;
		upperWidths = null;
		upperOffsets = null;
		lowerWidths = null;
		lowerOffsets = null;
		digitWidths = null;
		digitOffsets = null;
		symbolWidths = null;
		symbolOffsets = null;
	}


	/**
	 * An ampersand opens an entity only if a semicolon follows somewhere later. The text up to
	 * that semicolon becomes one char: &amp;, &lt; and &gt; become their plain characters, a name
	 * from ENTITIES becomes 1000 plus its index, and any other name is dropped without output.
	 */
	private static char[] toChars(String src) {
		Vector chars = new Vector();
		
		boolean store=false;
		String entity="";
		
		for (int i=0;i < src.length();i++) {
			char c = src.charAt(i);
			
			// A second ampersand inside an entity starts the entity again, and the text collected
			// before it is discarded.
			if (c == '&' && src.indexOf(';', i) > i) {
				store=true;
				entity="&";
			}
			else if (store) {
				if (c == ';') {
					entity += ";";
					
					if (entity.equals("&amp;")) {				
						chars.addElement(new Character('&'));							
					}
					else if (entity.equals("&lt;")) {
						chars.addElement(new Character('<'));
					}
					else if (entity.equals("&gt;")) {
						chars.addElement(new Character('>'));
					}					
					else {
						for (int j=0;j < ENTITIES.length;j++) {
							if (ENTITIES[j].equals(entity)) {
								chars.addElement(new Character((char)(j+1000)));
								break;
							}
						}					
					}
					
					store=false;
				}
				else {
					entity += c;
				}			
			}
			else {
				chars.addElement(new Character(c));
			}
		}

		char[] charArray = new char[chars.size()];
		
		for (int i=0;i < chars.size();i++) {			
			charArray[i] = ((Character)chars.elementAt(i)).charValue();
		}

		return charArray;
	}
}

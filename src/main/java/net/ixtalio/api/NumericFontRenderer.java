package net.ixtalio.api;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This FontRenderer differs from normal FontRenderers in that it only handles 
 * rendering numeric, decimal, currency, and time information (i.e. only the characters 
 * "0123456789:.,-+<dollar><pound># ").<br />
 * <br />
 * This FontRenderer does not need the character overlaps that are required in the 
 * normal FontRenderer class.  The font resource is stored from 0-9 in order, 
 * followed by the remaining symbols.  The character data file contains:<br />
 * Setup option lines (blank lines and lines starting with # are skipped)<br />
 * Then a line of comma-separated character widths for numbers, colon, full point, 
 * comma, minus, plus, dollar, pound, hash<br />
 * Setup options are as follows:
 * <ul>
 * <li>$baseline=n (Specifies how many pixels from the top of the PNG image 
 * the font is to be aligned to the baseline; parsed but not used)</li>
 * <li>$colour=n (Specifies the colour to convert the font to.  Colour must 
 * be in the form 0--msbRGB-lsb--0; parsed but not used)</li>
 * <li>$png_character_spacing=n (Specifies the gap in pixels between each 
 * character as it appears in the PNG file)</li>
 * <li>$font_spacing=n (Specifies the gap in pixels between each character 
 * when drawing to the display)</li>
 * </ul>
 *
 */
public class NumericFontRenderer {
  
  // Storage for the image and character data
  private Image image = null;  
  /**
   * There are eighteen slots, indexed as in drawString: 0-9 are digits, then colon, full stop,
   * comma, minus, plus, dollar, pound and hash. charOffsets holds each glyph's x position in the
   * PNG strip.
   */
  private int[] charWidths = null;
  private int[] charOffsets = null;
  private int fontHeight = 0;
  
  // Define font rendering variables
  private int spaceWidth = 4;
  /**
   * fontSpacing is the gap drawn on screen. charSpacing is the gap in the PNG and is used only
   * while offsets are computed at load.
   */
  private int fontSpacing = 1;
  private int charSpacing = 1;
  
  // Set to true to print verbose messages to Console
  private boolean verbose = true;


  /**
   * Creates a new NumericFontRenderer given the name of the resource to load.  The 
   * resource is assumed to comprise an image/character-map pair in the format 
   * 'resourceName'.png, 'resourceName'.dat
   * @param resourceName the name of the font resource to load
   */
  public NumericFontRenderer(String resourceName) {
    String imageFile = resourceName + ".png";
    // A leading slash makes the resource path absolute from the resource root.
    if (!imageFile.startsWith("/")) imageFile = "/" + imageFile;
    String dataFile = resourceName + ".dat";
    if (!dataFile.startsWith("/")) dataFile = "/" + dataFile;
    loadFont(imageFile,dataFile);
  }
  
  /**
   * Does nothing.
   * @param width
   * @param height
   */
  public void setCanvasSize(int width, int height) {
    return;
  }  
  
  /**
   * Creates a new NumericFontRenderer object given the name of the resource pair to 
   * load and a character spacing value.
   * @param resourceName the name of the font resource to load
   * @param fontSpacing the PNG character spacing the glyphs are cut with, unless 
   * the .dat sets one
   */
  public NumericFontRenderer(String resourceName, int fontSpacing) {
    String imageFile = resourceName + ".png";
    if (!imageFile.startsWith("/")) imageFile = "/" + imageFile;
    String dataFile = resourceName + ".dat";
    if (!dataFile.startsWith("/")) dataFile = "/" + dataFile;
    // Set before loadFont so the offsets use it. A $png_character_spacing line in the .dat still
    // overrides it, because settings are read before the widths line.
    this.charSpacing = fontSpacing;
    loadFont(imageFile,dataFile);
  }
  
  /**
   * Internal method to load in the font resource and analyse the data in 
   * the .dat resource
   * @param imageFile the name of the PNG image file to load
   * @param dataFile the name of the character data file to load
   */
  private void loadFont(String imageFile, String dataFile) {
    if (verbose) System.out.println("Loading font "+imageFile+" ...");
    try {
      image = Image.createImage(imageFile);
    } catch (Exception e) {
      System.out.println("Unable to load font resource: "+imageFile);
      // On failure the width and offset arrays stay null.
      return;
    }
    fontHeight = image.getHeight();
    // Lines are split on \n only. A trailing \r is removed by the trims applied to width and
    // setting values.
    Vector data = splitString("\n", readText(dataFile));
    int i = 0;

    boolean done = false;
    while (!done) {
      // Blank, # and $ lines are skipped, and the first other line is taken as the widths line.
      if (((String)data.elementAt(i)).trim().length()==0 || ((String)data.elementAt(i)).startsWith("#") || ((String)data.elementAt(i)).startsWith("$")) {
        if (((String)data.elementAt(i)).startsWith("$")) {
          // The line contains a settings override line
          setSetting((String)data.elementAt(i));
        }
        i++;
      } else {
        done = true;
        break;
      }
    }  
    Vector widthsL = splitString(",", (String)data.elementAt(i));
    // Widths beyond 18 are ignored with a warning. Missing ones leave width 0 and offset 0.
    charWidths = new int[18];
    charOffsets = new int[18];
    int offset = 0;
    for (int c = 0; c < widthsL.size(); c++) {
      if (c >= charWidths.length) {
        if (verbose) System.out.println("Warning: Too many character widths defined for number characters");
        break;
      }
      charWidths[c] = Integer.parseInt(((String)widthsL.elementAt(c)).trim());            
      // Offsets accumulate width plus charSpacing: widths 5, 6, 5 with spacing 1 give offsets 0,
      // 6, 13.
      charOffsets[c] = offset;
      offset += charWidths[c]+charSpacing; 
    }
    if (widthsL.size() < charWidths.length && verbose) {
      System.out.println("Warning: Missing "+(charWidths.length-widthsL.size())+" character definitions for number characters");
    }    
  }
  
  /**
   * Draws the specified string to the specified graphics context at the specified 
   * location.  To minimise errors do not call this method when the graphics clip 
   * is set
   * @param g the Graphics object to draw to
   * @param str the String to draw
   * @param x the x position to draw to
   * @param y the y position to draw to
   * @return the number of lines drawn
   */
  public int drawString(Graphics g, String str, int x, int y) {
    return drawString(g,str,x,y,-1,0);
  }  
  
  /**
   * Draws the specified string to the specified graphics context at the specified 
   * location.  To minimise errors do not call this method when the graphics clip 
   * is set.  This method also allows filling the area behind the string with the 
   * specified colour.
   * @param g the Graphics object to draw to
   * @param str the String to draw
   * @param x the x position to draw to
   * @param y the y position to draw to
   * @param transparentColor the background colour to fill with, or a negative value for none
   * @return the number of lines drawn
   */
  public int drawString(Graphics g, String str, int x, int y, int transparentColor) {
    return drawString(g,str,x,y,transparentColor,0);
  }  
  
  /**
   * Draws the specified string to the specified graphics context at the specified 
   * location, wrapping the string to the specified width.  To minimise errors do 
   * not call this method when the graphics clip is set.  This method also allows 
   * filling the area behind the string with the specified colour
   * @param g the Graphics object to draw to
   * @param str the String to draw
   * @param x the x position to draw to
   * @param y the y position to draw to
   * @param transparentColor the background colour to fill with, or a negative value for none
   * @param width the maximum width the string may be wrapped to
   * @return the number of lines drawn
   */
  public int drawString(Graphics g, String str, int x, int y, int transparentColor, int width) {
    int xOffset = 0;
    int lines = 1;
    // Wrapping happens first so the background fill below fits the wrapped rows.
    if (width > 0) str = wrapString(str,width);
    char[] chars = str.toCharArray();
    // Only negative values mean no fill, so 0 fills black. The fill is as wide as the widest row
    // and one fontHeight tall per row.
    if (transparentColor >= 0) {
      String[] rows = splitStringToArray("\n", str);
      int sW = 0;
      for (int n = 0; n < rows.length; n++) sW = Math.max(sW, stringWidth(rows[n]));
      g.setColor(transparentColor);
      g.fillRect(x,y,sW,fontHeight*rows.length);
    }
    // Each glyph sets the clip to its own cell, so the caller's clip is saved here and restored at
    // the end.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int n = 0; n < chars.length; n++) {
      int offset = chars[n];
      // A newline moves down a row and back to x. A space advances spaceWidth with no fontSpacing.
      if (chars[n]=='\n') {
        offset = -1;
        y+=fontHeight;
        xOffset = 0;
        lines++;
      } else if (offset==32) {
        xOffset += spaceWidth;
        offset = -1;
      } else if (offset>=48 && offset <= 57) {
        offset = offset - 48;
      } else {
        // Maps symbol codes to glyph slots 10 to 17, where 163 is the pound sign. stringWidth and
        // charWidth repeat this mapping and must be kept in step.
        switch(offset) {
          case 58:
            offset = 10;
            break;
          case 46:
            offset = 11;
            break;
          case 44:
            offset = 12;
            break;
          case 45:
            offset = 13;
            break;
          case 43:
            offset = 14;
            break;
          case 36:
            offset = 15;
            break;
          case 163:
            offset = 16;
            break;
          case 35:
            offset = 17;
            break;
          default:
            // Unknown characters are skipped and take no width.
            System.out.println("Warning: No symbol for "+chars[n]+" ("+offset+")");
            offset = -1;
        }
      }
      if (offset >= 0) {
        // Clips to one glyph cell and draws the whole strip shifted left by that glyph's offset,
        // so only that glyph shows. For example, offset 13 draws the image at x - 13.
        g.setClip(x+xOffset,y,charWidths[offset],fontHeight);
        g.drawImage(image,x-charOffsets[offset]+xOffset,y,Graphics.LEFT|Graphics.TOP);
        xOffset += charWidths[offset]+fontSpacing;
      }
    }
    g.setClip(clipX,clipY,clipW,clipH);
    // Counts 1 plus one per newline, whether or not wrapping was requested.
    return lines;
  }
  
  /**
   * Returns the width of the specified string in pixels
   * @param str the string to return the width of
   * @return the width of the specified string in pixels
   */
  public int stringWidth(String str) {
    // The result includes a trailing fontSpacing after the last glyph: "12" with widths 5 and 6
    // and spacing 1 measures 13. Newlines take no width.
    char[] chars = str.toCharArray();
    int xOffset = 0;
    int offset = 0;
    try {
      for (int n = 0; n < chars.length; n++) {
        offset = chars[n];
        if (offset==32) {
          xOffset += spaceWidth;
          offset = -1;
        } else if (offset>=48 && offset <= 57) {
          offset = offset - 48;
        } else {
          switch(chars[n]) {
            case 58:
              offset = 10;
              break;
            case 46:
              offset = 11;
              break;
            case 44:
              offset = 12;
              break;
            case 45:
              offset = 13;
              break;
            case 43:
              offset = 14;
              break;
            case 36:
              offset = 15;
              break;
            case 163:
              offset = 16;
              break;
            case 35:
              offset = 17;
              break;              
            default:
              System.out.println("Warning: No symbol for "+chars[n]+" ("+offset+")");
              offset = -1;
          }
        }
        if (offset >= 0) {
          xOffset += charWidths[offset]+fontSpacing;
        }
      }
    } catch (Exception e) {
      System.out.println("offset="+offset);
    }
    return xOffset;
  }
  
  /**
   * Returns the width of the specified character in pixels
   * @param ch the character to return the width of
   * @return the width of the specified character in pixels, or 0 if the character 
   * is not defined in the font.
   */
  public int charWidth(char ch) {
    // A space returns spaceWidth alone, a glyph returns its width plus fontSpacing, and anything
    // else returns 0.
    int xOffset = 0;
    int offset = ch;
    if (ch==32) {
      xOffset = spaceWidth;
      offset = -1;
    } else if (ch>=48 && ch <= 57) {
      offset = offset - 48;
    } else {
      switch(ch) {
        case 58:
          offset = 10;
          break;
        case 46:
          offset = 11;
          break;
        case 44:
          offset = 12;
          break;
        case 45:
          offset = 13;
          break;
        case 43:
          offset = 14;
          break;
        case 36:
          offset = 15;
          break;
        case 163:
          offset = 16;
          break;
        case 35:
          offset = 17;
          break;              
        default:
          System.out.println("Warning: No symbol for "+ch+" ("+offset+")");
          offset = -1;
      }
    }
    if (offset >= 0) {
      xOffset = charWidths[offset]+fontSpacing;
    }
    return xOffset;
  }
  
  /**
   * Returns the height of characters in the font resource in pixels
   * @return the height of characters in the font resource in pixels
   */
  public int getFontHeight() {
    return fontHeight;
  }
  
  
  /**
   * Returns the height of characters in the font resource in pixels
   * @return the height of characters in the font resource in pixels
   */
  public int getHeight() {
    return fontHeight;
  }  
  
  /**
   * Sets the font spacing to use when drawing string to the screen
   * @param spacing the font spacing value
   */
  public void setFontSpacing(int spacing) {
    fontSpacing = spacing;
  }
  
  /**
   * Returns the font spacing in use
   * @return the font spacing in use
   */
  public int getFontSpacing() {
    return fontSpacing;
  }
  
  /**
   * Sets the space width to use when drawing strings to the screen.  This value 
   * will be added on to the normal string width when rendering spaces.
   * @param spacing the space width to use
   */
  public void setSpaceWidth(int spacing) {
    // Spaces advance by exactly this amount, with no fontSpacing added.
    spaceWidth = spacing;
  }
  
  /**
   * Returns the space width in use
   * @return the space width in use
   */
  public int getSpaceWidth() {
    return spaceWidth;
  }
  
  /**
   * Internal method to read in a text file.
   * @param fileName the name of the text file to load
   * @return the loaded text
   */
  private String readText(String fileName) {
    StringBuffer data = new StringBuffer();
    try {
      // A missing resource yields an empty string without a message. Each byte becomes one char,
      // so the file is read as single-byte text.
      InputStream is = getClass().getResourceAsStream(fileName);
      if (is != null) {
        int ch = is.read();
        while (ch != -1) {
          data.append((char)ch);
          ch = is.read();
        }
        is.close();
      }
    } catch(Exception e) {
      System.out.println("Unable to load text resource: "+fileName);
      return "";
    }  
    return data.toString();
  }
  
  /**
   * Splits the specified string at each occurrence of the delimiter and returns 
   * the parts as a Vector.
   * @param delim the delimeter to test the string against
   * @param word the string to split
   * @return the Vector of parts
   */
  public static Vector splitString(String delim, String word) {
    Vector words = new Vector();
    int remaining = word.length();
    // remaining only bounds the loop; the loop ends at the break once no delimiter is left. Empty
    // pieces between adjacent delimiters are kept but a trailing one is dropped, so "a,,b," gives
    // "a", "", "b". Empty input gives an empty Vector.
    while (remaining != 0) {
      int p = -1;
      if ((p = word.indexOf(delim)) >= 0) {
        words.addElement(word.substring(0,p));
        word = word.substring(p+delim.length(),word.length());
        remaining-=1;
      } else {
        if (word.length() > 0) {
          words.addElement(word);
        }
        break;
      }
    }
    return words;
  }    
  
  /**
   * Splits the specified string at each occurrence of the delimiter and returns 
   * the parts as an array.
   * @param delim the delimeter to test the string against
   * @param word the string to split
   * @return the array of parts
   */
  public static String[] splitStringToArray(String delim, String word) {
    Vector v = splitString(delim,word);
    String[] ret = new String[v.size()];
    int n = 0;
    while (!v.isEmpty()) {
      ret[n++]=(String)v.firstElement();
      v.removeElementAt(0);
    }
    return ret;
  }
  
  /**
   * Returns a String with newline characters inserted at the point in the string 
   * where the string width >= the width parameter
   * @param text the string to wrap
   * @param width the maximum width the string may be wrapped at
   * @return the wrapped string
   */
  public String wrapString(String text, int width) {
    StringBuffer sb = new StringBuffer("");
    Vector paras = splitString("\n", text);
    int pCount = paras.size();
    for (int x = 0; x < pCount; x++) {
      // Runs of spaces give empty words of width 0.
      Vector words = splitString(" ", ((String)paras.elementAt(x)).trim());
      int wordXPos = 0;
      int count = words.size();
      for (int i = 0; i < count; i++) {
        int wordLength = (stringWidth((String)words.elementAt(i)));
        // A gap of 4 pixels is assumed between words
        if ((wordXPos + 4 + wordLength) >= width) {
          if (wordXPos > 0) sb.append('\n');
          // A word wider than the whole line is hyphenated, and the position becomes the width of
          // its last piece.
          if (wordLength > width) {
            String broken = breakWord((String)words.elementAt(i),width);
            sb.append(broken);
            wordXPos = stringWidth(broken.substring(broken.lastIndexOf('\n') + 1));
          } else {
            sb.append((String)words.elementAt(i));
            wordXPos = wordLength;
          }
        } else {
          if (wordXPos > 0) {
            sb.append(' ');
            // This 4 pixels is independent of the spaceWidth used when drawing, so measured and
            // drawn lines can differ.
            wordXPos += 4;
          }
          sb.append((String)words.elementAt(i));
          wordXPos += wordLength;
        }
      }
      // Paragraph breaks are kept, with none added after the last paragraph.
      if (x < pCount - 1) sb.append("\n");
    }
    return sb.toString();
  }  
  
  /**
   * Inserts line breaks (hyphenated words) into the specified text where the 
   * words length in pixels is too long to fit in the specified width
   * @param text the word to break
   * @param width the max width to break the words at
   * @return the broken text
   */
  private String breakWord(String text, int width) {
    StringBuffer sb = new StringBuffer("");
    // Room for a dash is reserved on every line. When a character would not fit, a dash and a
    // newline go before it.
    int dashWidth = charWidth('-');
    int wordXPos = 0;
    for (int i = 0; i < text.length(); i++) {
      int wordLength = (charWidth(text.charAt(i)));
      if ((wordXPos + dashWidth + charWidth(text.charAt(i))) > width) {
        sb.append('-');
        sb.append('\n');
        sb.append(text.charAt(i));
        wordXPos = wordLength;
      } else {
        sb.append(text.charAt(i));
        wordXPos += wordLength;
      }
    }
    return sb.toString();
  }  
  
  /**
   * Parses apending setting and sets the value as appropriate.  Setting lines 
   * contain a $<setting-name>=<setting-data> string
   * @param settingLine the line to parse the setting data from
   */
  private void setSetting(String settingLine) {
    if (verbose) System.out.println("Parsing setting "+settingLine);
    if (settingLine.startsWith("$")) {
      String line = settingLine.substring(1);
      int p = line.indexOf("=");
      if (p >= 0) {
        String name = line.substring(0,p).toLowerCase().trim();
        // Names and values are lowercased and trimmed, and unknown names are ignored without a
        // message.
        String val = line.substring(p+1).toLowerCase().trim();
        // Test for known settings
        if (name.equals("baseline")) {
          // $baseline=n (Specifies how many pixels from the top of the PNG image 
          // the font is to be aligned to the baseline)
          try {
            // baseline and colour are only checked as integers, and their values are discarded.
            int baseline = Integer.parseInt(val);
          } catch (NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+line);
          }
        } else if (name.equals("colour")) {
          // $colour=n (Specifies the colour to convert the font to.  Colour must 
          // be in the form 0--msbRGB-lsb--0)
          try {
            int colour = Integer.parseInt(val);
          } catch (NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+line);
          }          
        } else if (name.equals("png_character_spacing")) {
          // $png_character_spacing=n (Specifies the gap in pixels between each 
          // character as it appears in the PNG file)
          try {
            charSpacing = Integer.parseInt(val);
          } catch (NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+line);
          }          
        } else if (name.equals("font_spacing")) {
          // $font_spacing=n (Specifies the gap in pixels between each character 
          // when drawing to the display)
          try {
            fontSpacing = Integer.parseInt(val);
          } catch (NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+line);
          }          
        } 
      } else {
        System.out.println("Warning: Invalid setting $"+line);
      }
    }
  }
  
  /**
   * Removes the font data associated with this font renderer from memory.  Do not 
   * use this class instance after calling this method unless you initialise it
   * with fresh resources
   */
  public void purge() {
    // Spacing settings and fontHeight are kept; only the image and glyph tables are dropped.
    image = null;
    charWidths = null;
    charOffsets = null;
  }

}

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameMenu {
	// autonomous text packaging utility
	//    all functionality is accessed via static functions as only one instance of this class is needed
	//	 each item can be decorated with an image, call beginItem before adding the text of that item
	//		the image is drawn at its x position and, when the clip x is not negative, drawn mirrored at the clip x as well
	//	 lines will be wrapped automatically with the assumption that spaces are word boundaries
	//	 the drawing bounds of the text area are passed in to the setArea call
	//	 endItem should be called after the text of each item has been added
	//	 after loading text block, call layout() to lay out text so items are not split across pages where possible.

	public static	String		text = null;

	private static	String		lines[] = null;
	private static	byte		lineRow[] = null;
	private static	short		lineX[] = null;
	private static	short		rowY[] = null;
	private static	byte		lineCount, lastRow, row;
	private static	short		top, bottom, height;

	static	Font		font;
	// each item holds either no image or one image for one text block
	// images array holds reference to the image to draw for each item
	private static final Image	images[] = new Image[15];
	private  static final int 	colors[] = new int[15];
	private static	byte		itemCount;
	private static	byte		cursor;
	private static final byte		itemFirstLine[] = new byte[15],
									itemLastLine[] = new byte[15];
	private static final short	 	imageX[] = new short[15],
									imageClipX[] = new short[15],
									imageOffsetY[] = new short[15];
	private static  int			 	textBottom;
	private static final int 		anchors[] = new int[15];

	private static	byte		state = -1;
	static int lastPage, page;
	//--------------------------------------------------------------------------
	public static final void paintTitle(final Canvas canvas, final Graphics g, final int y) { drawCentered(canvas, g, text, y); }
	//--------------------------------------------------------------------------
	public static final void drawCentered(final Canvas canvas, final Graphics g, final String str, final int y) {
		g.drawString(str, (canvas.getWidth()>>1), y, Graphics.HCENTER | Graphics.TOP);
	}
	//--------------------------------------------------------------------------
	public static final void setTitle(final String str) { text = str; }
	/**
	 * Selecting an item jumps to the page row of the item's first line.
	 */
	public static final void setRowOfItem(final int i) { row = lineRow[itemFirstLine[i]]; }
	//--------------------------------------------------------------------------
	public static final int getCursorTop() { return rowY[itemFirstLine[cursor]]; }
	public static final int getCursorHeight() {
		// This spans from the top of the first line to the bottom of the last. For example, a
		// first line at 40, a last line at 64 and a font height of 12 give 36.
		return rowY[itemLastLine[cursor]] + font.getHeight() - rowY[itemFirstLine[cursor]];
	}
	//--------------------------------------------------------------------------
	public static final void paintHighlight(final Canvas canvas, final Graphics g) { g.fillRect(0, getCursorTop(), canvas.getWidth(), getCursorHeight()); }
	//--------------------------------------------------------------------------

	public static final boolean hasMoreBelow() {
		// There is more after if either the row within the page or the page itself has not reached
		// its last value.
		return (GameMenu.lastRow > GameMenu.row || GameMenu.lastPage > GameMenu.page);
	}
	public static final boolean hasMoreAbove() {
		return (0 < GameMenu.row || 0 < GameMenu.page);
	}
	public static final byte getSelection() { return cursor; }
	public static final boolean selectPrevious() {
		// This wraps to the last item and returns true only when it wraps.
		if (0 > --cursor) {
			cursor = itemCount;
			cursor--;
			setRowOfItem(cursor);
			return true;
		} else {
			setRowOfItem(cursor);
			return false;
		}
	}
	public static final boolean selectNext() {
		// This wraps to the first item and returns true only when it wraps.
		if (itemCount <= ++cursor) {
			cursor = 0;
			setRowOfItem(cursor);
			return true;
		} else {
			setRowOfItem(cursor);
			return false;
		}
	}
	//--------------------------------------------------------------------------
	// row and page navigation for multi-page text
	public static final boolean scrollUp() {
		// Stepping back past row 0 also steps back a page, wrapping to lastPage. It returns true
		// only when it wraps and there is more than one page.
		if (0 > --row) {
			row = lastRow;
			if (0 > --page) page = lastPage;
			return (0 < lastPage);
		} else return false;
	}
	public static final boolean scrollDown() {
		if (++row > lastRow) {
			row = 0;
			if (++page > lastPage) page = 0;
			return (0 < lastPage);
		} else {
			return false;
		}
	}
	public static final void show(final boolean front) { if (front) row = 0; else row = lastRow;	 }
	//--------------------------------------------------------------------------
	private static Vector split(final String str, final char ch) {
		final Vector out = new Vector();
		if (null == str || 0 == str.length()) return out;
		// The text is trimmed and a trailing separator is appended, so the loop also emits the
		// last piece. For example, "a b" becomes "a b ", which gives "a" and "b". Consecutive
		// separators yield empty pieces.
		final String string = (str.trim().endsWith(String.valueOf(ch)) ? str.trim() : str.trim() + ch);

		short ix, ixFrom = 0;
		for (ix = (short)string.indexOf(ch, ixFrom); 0 <= ix; ix = (short)string.indexOf(ch, ixFrom)) {
			out.addElement(string.substring(ixFrom, ix));
			ixFrom = (short)(ix + 1);
		}
		return out;
	}
	//--------------------------------------------------------------------------
	public static final String[] wrap(final String str, final int boundary, final Font f) {
		// A null input gives null. Blank text gives one empty line, so the result is never empty.
		if (null == str) return null;
		final Vector out = new Vector();
		Vector words;
		StringBuffer line;
		if (0 == str.trim().length()) {
			out.addElement("");
			final String[] result = new String[out.size()];
			out.copyInto(result);
			out.setSize(0);
			System.gc();
			return result;
		}

		// parse text and split on line breaks
		final Vector paragraphs = split(str, '\n');
		final int paragraphCount = paragraphs.size();
		// loop needed to identify blank lines in the stream and parse them accordingly
		for (int req = 0; req < paragraphCount; req++) {
			line = new StringBuffer();
			// An empty paragraph is kept as a blank line.
			if (0 == ((String)paragraphs.elementAt(req)).length())	out.addElement("");
			else {
				words = split((String)paragraphs.elementAt(req), ' ');

				// line wrapping loop
				line.append((String)words.elementAt(0));
				// The first word always starts a line, even when it is wider than the boundary.
				// Each later word is measured together with its joining space, and the line is
				// flushed when the word does not fit.
				for (short w = 1; w < words.size(); w++) {
					final String word = (String)words.elementAt(w);
					if (f.stringWidth(line.toString() + " " + word) > boundary) {
						// current string plus new word goes over the limit
						// save current line and start a new one with current word
						out.addElement(line.toString());
						line.setLength(0);
					} else line.append(" ");
					line.append(word);
				}

				// add final line to output Vector being created
				out.addElement(line.toString());
				line.setLength(0); words.setSize(0); words = null; line = null;
			}
			out.trimToSize();
		}

		final String[] result = new String[out.size()];
		out.copyInto(result);
		out.setSize(0);

		System.gc();
		return result;
	}
	//--------------------------------------------------------------------------
	// initializes the bounds of the text area and clears all items
	public static final void setArea(final Font f, int top, final int bottom) {
		GameMenu.top = (short)top;
		GameMenu.bottom = (short)bottom;
		// The page height is bottom minus top. It is kept as a short.
		GameMenu.height = GameMenu.bottom;
		GameMenu.height -= GameMenu.top;
		lineCount = 0;
		row = 0;
		itemCount = 0;
		font = f;
		lastRow = 0;
		reset();
	}
	//--------------------------------------------------------------------------
	public static final void addLine(final Canvas canvas, final String message, final int spacing) {
		addLines(message, (canvas.getWidth()>>1), canvas.getWidth(), 0, spacing);
	}
	//--------------------------------------------------------------------------
	public static final void reset() {
		state = -1;
		if (null != lines) {
			for (int i = 0; i < lines.length; i++) { lines[i] = null; lineCount = 0; }
		}
		// A negative clip x turns off the mirrored copy by default.
		for (int i = 0; i < images.length; i++) { images[i] = null; imageClipX[i] = -20; }
		lines = null; lineRow = null; lineX = null; rowY = null;
	}
	//--------------------------------------------------------------------------
	public static final void addText(final String text, final int xPos, final int xFrom, final int xTo, final int indent, final int spacing) { addLines(text, xPos, xTo - xFrom - xPos, indent, spacing); }
	//--------------------------------------------------------------------------
	public static final void beginItem(final int xPos, final int xClip, final int yPos, final Image image, final int gap, final int color, final int anchor) {
		if (null == lines) {
			// The arrays start with 50 lines. rowY has one extra slot, because rowY[lineCount]
			// holds the y where the next line begins.
			lines = new String[50]; lineRow = new byte[50]; lineX = new short[50];
			rowY = new short[51];
		}
		GameMenu.colors[itemCount] = color;
		GameMenu.anchors[itemCount] = anchor;
		GameMenu.itemFirstLine[itemCount] = lineCount;
		// The first item starts at the top of the text area.
		if (0 == lineCount) rowY[0] = top;
		images[itemCount] = image;
		GameMenu.imageX[itemCount] = (short)xPos;
		GameMenu.imageOffsetY[itemCount] = (short)yPos;
		GameMenu.imageClipX[itemCount] = (short)xClip;
		// gap is added to the start y of the next line, giving a vertical gap before this item.
		rowY[lineCount] += gap;
	}
	//--------------------------------------------------------------------------
	public static final void endItem() { GameMenu.itemLastLine[itemCount] = lineCount; GameMenu.itemLastLine[itemCount]--; itemCount++; }
	//--------------------------------------------------------------------------
	public static final void addLines(final String str, final int xPos, final int xTo, int indent, final int spacing) {
		final byte oldLineCount = lineCount;
		final int width = xTo - indent;
		final String[] wrappedText = wrap(str, width, font);
		final int wrappedLines = wrappedText.length;
		final int newLineCount = lineCount + wrappedLines;
		if (lines.length < newLineCount) {
			final String oldLines[] = lines;
			final byte oldLineRow[] = lineRow;
			final short oldLineX[] = lineX;
			final short oldRowY[] = rowY;
			lines = new String[newLineCount]; lineRow = new byte[newLineCount];
			lineX = new short[newLineCount]; rowY = new short[newLineCount + 1];
			for (int k = 0; k < lineCount; k++) { lines[k] = oldLines[k]; lineRow[k] = oldLineRow[k]; lineX[k] = oldLineX[k]; rowY[k] = oldRowY[k]; }
			rowY[lineCount] = oldRowY[lineCount];
			System.gc();
		}
		// New lines continue from the stored end position of the earlier lines.
		short y = rowY[lineCount];
		for (int n = 0; n < wrappedLines; n++) {
			lines[lineCount] = wrappedText[n];
			lineX[lineCount] = (short)xPos;
			rowY[lineCount] = y;
			lineCount++;
			y += spacing;
		}

		int ix = oldLineCount;
		if (ix == GameMenu.itemFirstLine[itemCount]) ix++; // the first line of an item is not indented

		for (; ix < lineCount; ix++) lineX[ix] += indent;

		// The end y is stored so that the next addLines or beginItem call continues below these
		// lines.
		rowY[lineCount] = y;
	}
	//--------------------------------------------------------------------------
	// called after all lines have been added to layout text packages so they are unlikely to render part on one page and part on another
	// attempts to place images and items so they are not cut in in half by page borders.
	public static final void layout() {
		// offset collects the shift applied to later lines each time a page break moves content up
		// to the top.
		lastRow = 0; int offset = 0;
		for (cursor = 0; cursor < itemCount; cursor++) {
			final int itemHeight = rowY[itemLastLine[cursor]] + font.getHeight();
			if (itemHeight - rowY[itemFirstLine[cursor]] >= GameMenu.height) {
				// the item is taller than a page, so it is broken up line by line
				for (byte i = itemFirstLine[cursor]; i <= itemLastLine[cursor]; i++) {
					lineRow[i] = lastRow;
					rowY[i] += offset;
					// A line whose bottom reaches the bottom edge starts a new page row, and every
					// later line shifts by the same amount. For example, with top 20, a line at
					// 150, font height 12 and bottom 160, offset becomes -130, the line moves to
					// 20, and the next line at 164 moves to 34.
					if (rowY[i] + font.getHeight() >= GameMenu.bottom) {
						lastRow++;
						offset += GameMenu.top - rowY[i];
						rowY[i] = GameMenu.top;
					}
					lineRow[i] = lastRow;
				}
			} else {
				// the item fits on a page, so it is moved to the next page as a whole if needed
				rowY[itemFirstLine[cursor]] += offset;
				// The whole item moves to the next page if its first or last line would pass the
				// bottom edge.
				if (rowY[itemFirstLine[cursor]] + font.getHeight() > GameMenu.bottom || itemHeight + offset > GameMenu.bottom) {
					lastRow++;
					offset += GameMenu.top - rowY[itemFirstLine[cursor]];
					rowY[itemFirstLine[cursor]] = GameMenu.top;
				}
				lineRow[itemFirstLine[cursor]] = lastRow;

				for (byte i = (byte)(itemFirstLine[cursor] + 1); i <= itemLastLine[cursor]; i++) {
					rowY[i] += offset;
					lineRow[i] = lastRow;
				}
			}
		}

		// adjust the end position by the accumulated page offset
		rowY[lineCount] += offset;

		// cursor served as the loop index, so it is reset to the first item.
		cursor = 0;
	}
	//--------------------------------------------------------------------------
	public static final int getContentBottom() { return textBottom; }
	//--------------------------------------------------------------------------
	public static final void paintItems(final Canvas canvas, final Graphics g) {
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		int ixItem = 0;
		textBottom = GameMenu.top;
		g.setFont(font);

		while (ixItem < itemCount && row > lineRow[itemLastLine[ixItem]]) ixItem++;
		// The clip limits drawing to the text area.
		g.setClip(0, top, canvas.getWidth(), GameMenu.bottom - GameMenu.top);

		g.setFont(font);
		int lineCounter = itemFirstLine[ixItem];
		while (ixItem < itemCount && row <= lineRow[itemLastLine[ixItem]]) {
			g.setColor(GameMenu.colors[ixItem]);
			// The image is drawn only on the page row where its item starts.
			if (null != images[ixItem] && lineRow[itemFirstLine[ixItem]] == row){
				g.drawImage(images[ixItem], GameMenu.imageX[ixItem], rowY[itemFirstLine[ixItem]] + GameMenu.imageOffsetY[ixItem], Graphics.TOP | Graphics.LEFT);
				// A horizontally flipped copy is drawn at the clip x only when that x is not
				// negative.
				if (0 <= GameMenu.imageClipX[ixItem])	dg.drawImage(images[ixItem], GameMenu.imageClipX[ixItem], rowY[itemFirstLine[ixItem]] + GameMenu.imageOffsetY[ixItem], 0, DirectGraphics.FLIP_HORIZONTAL);
			}

			while (lineCounter <= itemLastLine[ixItem] && lineRow[lineCounter] < row) lineCounter++;

			// Only the lines on the current page row are drawn.
			while (lineCounter <= itemLastLine[ixItem] && lineRow[lineCounter] == row) {
				textBottom = rowY[lineCounter];
				g.drawString(lines[lineCounter], lineX[lineCounter], textBottom, GameMenu.anchors[ixItem]);
				lineCounter++;
			}
			if (lineRow[itemLastLine[ixItem]] == row) textBottom = rowY[itemLastLine[ixItem]];
			ixItem++; lineCounter = itemFirstLine[ixItem];
		}
		// The top of the last drawn line plus the font height gives the bottom of the text.
		textBottom += font.getHeight();
		// The full-screen clip is restored for any drawing that follows.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
}

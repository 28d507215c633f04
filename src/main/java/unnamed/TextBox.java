package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-line text box with word wrapping and a cursor. It does not provide
 * any scrollbars.
 */
public final class TextBox {

    private Font font;
    private int width;
    private int height;
    private int fillColor;
    private int borderColor;
    private int textColor;
    private int boxX;
    private int boxY;
    private StringBuffer text;
    private int lineCount;
    private int linesPerPage;
    /**
     * Separator that draw() inserts between wrapped lines. It differs from a typed "\n", so it can
     * be stripped again.
     */
    private String lineSeparator;
    private int lineWidth;
    private boolean showCursor;
    private int cursorX;
    private int cursorPos;
    private int cursorLine;
    private int cursorColor;
    /**
     * firstLine and lastLine are the 1-based range of lines currently visible.
     */
    private int firstLine;
    private int lastLine;
    /**
     * A negative value means no limit. Zero accepts no characters.
     */
    private int maxLength;

    /**
     * TextBox component constructor.
     * @param width Maximum width of the TextBox area.
     */
    public TextBox(int width, int height) {
        this.font = Font.getDefaultFont();
        this.fillColor = 0xeeeeee;
        this.borderColor = 0x000000;
        this.cursorColor = 0xff0000;
        this.textColor = 0x000000;
        this.width = width;
        this.height = height;
        this.lineSeparator = "\r";
        this.maxLength = -1;
        this.showCursor = true;
        this.text = new StringBuffer();
        // Integer division, e.g. an 88px box with a 20px font fits 4 lines.
        this.linesPerPage = this.height / this.font.getHeight();
        resetCursor();
    }

    /**
     * Sets the cursor to the initial position and resets related
     * state variables.
     */
    private void resetCursor() {
        cursorPos = 0;
        cursorX = 0;
        cursorLine = 1;
        firstLine = 1;
        lastLine = firstLine + linesPerPage - 1;
    }

    /**
     * Updates the internal text buffer by removing the character before the
     * cursor and updates the cursor's position.
     */
    public final void backspace() {
        if (cursorPos > 0) {
            text.deleteCharAt(cursorPos - 1);
            cursorPos--;
        }
    }

    /**
     * Inserts a single char on the current cursor position.
     */
    public final void insertChar(char key) {
        // Inserts only while under a positive limit or when the limit is negative. Char 0 is never
        // inserted.
        if ((maxLength > 0 && text.length() < maxLength) || maxLength < 0) {
        if (key != 0x0000) {
            //insert char at cursor position
            text.insert(cursorPos, key);
            cursorPos++;
        }
        }
    }

    /**
     * Returns the current text value.
     */
    public final String getText() {
        return this.text.toString();
    }

    /**
     * Flushes current text in buffer and appends the given string to the end
     * of the buffer. Sets the cursor in the final position.
     */
    public final void setText(String text) {
        this.text = null;
        this.text = new StringBuffer(text);
        // The cursor moves to the end of the new text.
        cursorPos = text.length();
    }

    /**
     * Empties the text buffer and resets the cursor.
     */
    public final void clear() {
        this.text = null;
        this.text = new StringBuffer();
        this.resetCursor();
    }

    /**
     * Draws the text component on the given coordinates.
     * <p>Wraps text on word boundaries and manual line breaks; words wider
     * than the box are wrapped by character.</p>
     */
    public final void draw(Graphics g, int x, int y) {
        //default fill/border colors are light grey/black (respectively)
        this.boxX = x;
        this.boxY = y;
        g.setColor(this.fillColor);
        g.fillRect(this.boxX, this.boxY, this.width, this.height);
        g.setColor(this.borderColor);
        g.drawRect(this.boxX, this.boxY, this.width, this.height);

        lineWidth = 0;
        //number of lines depends on string length + Font size vs. textbox area
        lineCount = 1;
        // The trailing space lets the loop below find the last word.
        String txt = this.text.toString() + " ";
        this.text = null;
        // The buffer is rebuilt with wrap separators. drawLines removes them again so cursorPos
        // keeps indexing the plain text.
        this.text = new StringBuffer();

        //word wrap

        while (txt.indexOf(" ") != -1) {
            int lineSepIndex = -1;
            // Each word keeps its trailing space.
            String word = txt.substring(0, txt.indexOf(" ") + 1);
            lineSepIndex = word.indexOf("\n");
            if (lineSepIndex != -1) {
                // When a typed newline comes before the space, the word ends right after the
                // newline and the rest starts a new word.
                word = txt.substring(0, lineSepIndex + 1);
            }
            txt = txt.substring(word.length());
            //current word width
            int wWidth = font.stringWidth(word);
            if (lineSepIndex != -1) {
                // A typed newline is drawn as a space, so its width is left out.
                wWidth -= font.stringWidth("\n");
            }
            // A word exactly as wide as the remaining space also moves to a new line.
            if (wWidth >= width - lineWidth) {
                //word won't fit in current line
                if (lineWidth > 0) {
                    appendNewline();
                    lineWidth = 0;
                }
                if (wWidth > width) {
                    //word won't fit even in an empty line - char wrapping occurs
                    wrapLongWord(word);
                } else {
                    appendText(word);
                    lineWidth += wWidth;
                }
            } else {
                //word fits in current line
                appendText(word);
                lineWidth += wWidth;
            }

            if (lineSepIndex != -1) {
                appendNewline();
                lineWidth = 0;
            }
        }

        //remove the extra word-dividing char
        if (text.charAt(text.length() - 1) == ' ') {
            // Drops the space appended above. The buffer is never empty here because of that
            // space.
            text.deleteCharAt(text.length() - 1);
        }

        //compute cursor position
        computeCursor();

        //define page view
        if (cursorLine < firstLine) {
            // Scrolls the visible page of linesPerPage lines just far enough to include the cursor
            // line.
            firstLine = cursorLine;
            lastLine = firstLine + linesPerPage - 1;
        } else if (cursorLine > lastLine) {
            lastLine = cursorLine;
            firstLine = lastLine - linesPerPage + 1;
        }

        //draw lines
        drawLines(g);
    }

    private void drawLines(Graphics g) {
        int lineHeight = font.getHeight();
        int lineY = 0;
        //Y coordinate to align the block in the middle of the textbox vertically
        int yAlign = (height - linesPerPage * lineHeight) / 2;

        g.setFont(font);
        g.setColor(textColor);

        String txt = this.text.toString();
        // The trailing separator lets indexOf find the last line.
        txt += lineSeparator;
        text = null;
        this.text = new StringBuffer();
        // print text
        for (int lines = 1; lines <= this.lineCount; lines++) {
            int lineSepIndex = txt.indexOf(lineSeparator);
            String line = txt.substring(0, lineSepIndex);
            // Rebuilds the buffer without separators, matching the indexes computeCursor used.
            text.append(line);

            if (lines >= this.firstLine && lines <= this.lastLine) {
                // Typed newlines are drawn as spaces.
                g.drawString(line.replace('\n', ' '),
                        this.boxX + 10, this.boxY + lineY + yAlign,
                        Graphics.LEFT | Graphics.TOP);
                lineY += lineHeight;
            }


            // paint cursor
            if (this.showCursor && lines == this.cursorLine) {
                g.setColor(cursorColor);
                g.drawLine(boxX + 10 + cursorX,
                        boxY + yAlign + lineY - lineHeight,
                        boxX + 10 + cursorX, boxY + yAlign + lineY);
                g.setColor(textColor);
            }

            txt = txt.substring(lineSepIndex + lineSeparator.length());
        }
    }

    /**
     * Computes the row and column where the cursor is necessarily located
     * within the screen.
     * <p>The algorithm it uses is looping through each line portion delimited
     * by the breakline char/string, and keeps adding line lengths (starting
     * in 0) until the sum reaches the cursor position. It sets that line as
     * the current cursorLine value.</p>
     */
    private void computeCursor() {
        int charCount = 0;
        String txt = this.text.toString();
        txt += lineSeparator;

        // algorithm to position cursor
        for (int lines = 1; lines <= this.lineCount; lines++) {
            int lineSepIndex = txt.indexOf(lineSeparator);
            String line = txt.substring(0, lineSepIndex);

            // Uses >= so a cursor at the end of a line is placed on that line.
            if (charCount + line.length() >= cursorPos) {

                /*
                 * Define the cursor position x and y
                 * According to where the cursor position number is in this
                 * iteration
                 */
                cursorLine = lines;
                int pos = cursorPos - charCount;

                /*
                 * If there are more lines below and the caret is at the end
                 * of the current line, move it to the start of the next line.
                 */
                if (lineCount > cursorLine && pos == line.length()) {
                    // At the end of a line with more lines below, the cursor is shown at the start
                    // of the next line.
                    cursorX = 0;
                    cursorLine++;
                } else {
                    /*
                     * The cursor position number is in this iteration,
                     * set X and Y
                     */
                    String s = line.substring(0, pos);
                    cursorX = font.stringWidth(s);
                }
                break;
            } else {
                charCount += line.length();
            }
            txt = txt.substring(lineSepIndex + lineSeparator.length());

        }
    }

    /**
     * Splits a word wider than the box across lines. The first cut is estimated from the width
     * ratio and then adjusted, e.g. a 500px word in a 200px box starts at half its length.
     */
    private void wrapLongWord(String word) {
        while (true) {
            int wWidth = font.stringWidth(word);
            int lines = wWidth / width;
            int pos;
            if (lines == 0) {
                pos = word.length();
            } else {
                pos = word.length() / lines;
            }
            String portion = word.substring(0, pos);
            // Grows the portion one character at a time while it is narrower than the box. It
            // stops before the word's last character.
            while (font.stringWidth(
                    portion) < width &&
                    (pos = Math.min(pos + 1,
                    word.length() - 1)) != word.length() - 1) {
                portion = word.substring(0, pos);
            }
            // Shrinks the portion until it fits within the box width.
            while (font.stringWidth(portion) > width) {
                pos--;
                portion = word.substring(0, pos);
            }
            appendText(portion);
            // lines == 0 means the rest of the word fits, so it stays on the current line.
            if (lines == 0) {
                lineWidth += font.stringWidth(portion);
                break;
            } else {
                appendNewline();
                lineWidth = 0;
                word = word.substring(pos);
            }
        }
    }

    private void appendText(String text) {
        this.text.append(text);
    }

    private void appendNewline() {
        text.append(lineSeparator);
        // lineCount must match the number of separators in the buffer, because drawLines and
        // computeCursor loop that many times.
        lineCount++;
    }

    /**
     * Sets the font used to draw all text in the box.
     */
    public final void setFont(Font font) {
        this.font = font;
        // Recomputed so the page size follows the new font height.
        this.linesPerPage = this.height / this.font.getHeight();
        this.lastLine = firstLine + linesPerPage - 1;
    }

    public final void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setCursorVisible(boolean show) {
        this.showCursor = show;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A paged text box. setText wraps the text to the box and groups the lines into pages; draw shows
 * the current page line under line in the colour the caller has set. Pages run from 1 to
 * pageCount.
 */
public final class DialogBox {
    public int pageIndex;
    public int pageCount;
    private Font font;
    private int x;
    private int y;
    private int lineHeight;
    private int linesPerPage;
    public Vector lines = new Vector();
    private Vector pageLines = new Vector();

    /**
     * Wraps text into lines of at most lineChars characters that fit in width pixels; a '\n' starts
     * a new line. The texts are Chinese, so a line may end at any character, but a run of Latin
     * characters is broken after the last of breakChars in it, when it holds one.
     * The lines are grouped linesPerPage to a page, spread over height, and page 1 is shown.
     */
    public final void setText(String text, Font font, int width, int height, int x, int y, int linesPerPage, int lineChars, String breakChars) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.linesPerPage = linesPerPage;
        this.lineHeight = height / linesPerPage;
        this.lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                this.lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0 && (line.length() >= lineChars || font.stringWidth(line.toString() + ch) > width)) {
                int cut = line.length();
                if (ch > ' ' && ch < 0x80 && line.charAt(cut - 1) < 0x80) {
                    for (int k = cut - 1; k > 0; --k) {
                        if (breakChars.indexOf(line.charAt(k)) >= 0) {
                            cut = k + 1;
                            break;
                        }
                        if (line.charAt(k) >= 0x80) {
                            break;
                        }
                    }
                }
                this.lines.addElement(line.toString().substring(0, cut));
                line.delete(0, cut);
                if (line.length() == 0 && ch == ' ') {
                    continue;
                }
            }
            line.append(ch);
        }
        if (line.length() > 0) {
            this.lines.addElement(line.toString());
        }
        this.pageCount = (this.lines.size() + linesPerPage - 1) / linesPerPage;
        this.pageIndex = 1;
        this.showPage(1);
    }

    /**
     * Makes page (1-based) the current page; draw shows its lines from then on.
     */
    public final void showPage(int page) {
        this.pageIndex = page;
        this.pageLines.removeAllElements();
        for (int i = (page - 1) * this.linesPerPage; i < page * this.linesPerPage && i < this.lines.size(); ++i) {
            this.pageLines.addElement(this.lines.elementAt(i));
        }
    }

    public final void draw(Graphics g) {
        g.setFont(this.font);
        for (int i = 0; i < this.pageLines.size(); ++i) {
            g.drawString((String)this.pageLines.elementAt(i), this.x, this.y + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text at x, y with the given anchor in colour, ringed by a border pixels wide in
     * borderColour.
     */
    public static void drawCaption(Graphics g, String text, int x, int y, int anchor, int colour, int borderColour, int border) {
        g.setColor(borderColour);
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                g.drawString(text, x + dx * border, y + dy * border, anchor);
            }
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}

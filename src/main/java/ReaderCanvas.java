/*
 * A full-screen reader that draws the owner's current page under a one-line header with the title
 * and "page/total". prepare copies the title and page numbers from Main and wraps the page text
 * into screen lines. Key presses and soft commands change the scroll position, the font size or
 * the owner's page. Font changes recompute the layout and rewrap, and every handler ends with
 * repaint. Page turns go through Main.nextPage and previousPage, so Main keeps the bounds of
 * pageIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas extends Canvas implements CommandListener {

    /**
     * fontIndex selects from this table and stays within 0..2.
     */
    private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private int fontIndex = 0;
    private Main owner;
    /**
     * The canvas size is read once in init, and all layout values are derived from it.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int headerHeight;
    private int lineHeight;
    private int linesPerScreen;
    private int charsPerLine;
    /**
     * Index in lines of the first visible line; every wrapText call resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * When true, paint clears the whole canvas and redraws the header; otherwise it clears only
     * the area below the header.
     */
    private boolean needsRedraw = true;
    /**
     * Set by largerFont or smallerFont when the size really changes; the handlers then recompute
     * the layout and rewrap.
     */
    private boolean fontChanged = false;
    private Command mainMenuCommand = new Command("Main menu", Command.SCREEN, 2);
    private Command nextCommand = new Command("Next", Command.SCREEN, 2);
    private Command prevCommand = new Command("Prev", Command.SCREEN, 2);
    private Command fontUpCommand = new Command("Font+", Command.SCREEN, 2);
    private Command fontDownCommand = new Command("Font-", Command.SCREEN,2);
    private Font headerFont;
    private Font textFont;
    private String title;
    private String pageTotal;
    private String pageNumber;
    private String pageText;
    private String[] lines;
    private int lineCount;

    public ReaderCanvas(Main owner) {
        this.owner = owner;
        init();
    }

    private void init() {
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        this.setCommandListener(this);
        addCommand(nextCommand);
        addCommand(prevCommand);
        addCommand(fontUpCommand);
        addCommand(fontDownCommand);
        addCommand(mainMenuCommand);
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The extra pixel holds the separator line drawn at headerHeight - 1.
        headerHeight = headerFont.getHeight() + 1;
        applyFont();
    }

    private void applyFont() {
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes[fontIndex]);
        lineHeight = textFont.getHeight();
        // Example: height 160, header 13, line height 15 gives (160-13-5)/15 = 9 lines. The 5
        // pixels cover the 3-pixel text offset in paint and the 2-pixel marker at the bottom.
        linesPerScreen = (canvasHeight - headerHeight - 5) / lineHeight;
        // A rough estimate from the width of '0' (e.g. (128-2)/6 = 21); wrapText uses it as a
        // cheap check before measuring with stringWidth.
        charsPerLine = (canvasWidth - 2) / textFont.charWidth('0');
    }

    public final void prepare() {
        needsRedraw = true;
        title = owner.currentTitle + " ";
        pageTotal = "/" + owner.pageCount;
        pageNumber = "" + (owner.pageIndex + 1);
        wrapText();
    }

    // Splits the current page into screen lines, breaking at a nearby space when possible
    private void wrapText() {
        scrollOffset = 0;
        pageText = owner.currentPage();
        String[] textLines = new String[150];
        StringBuffer sb = new StringBuffer();
        int count = 0;
        int c = 0;
        for (int i = 0; i < pageText.length() && count < 150; i++) {
            char ch = pageText.charAt(i);
            if (ch != '\n') {
                if (c >= charsPerLine && (textFont.stringWidth(sb.toString() + ch) >= canvasWidth)) {
                    String text = sb.toString();
                    int ix = text.lastIndexOf(' ');
                    if (ix != 1 && (text.length() - ix) < 5) {
                        sb = new StringBuffer(text.substring(ix + 1));
                        c = sb.length();
                        text = text.substring(0, ix);
                    } else {
                        sb = new StringBuffer();
                        c = 0;
                    }
                    textLines[count++] = text;
                    sb.append(ch);
                    c++;
                } else {
                    sb.append(ch);
                    c++;
                }
            } else {
                textLines[count++] = sb.toString();
                sb = new StringBuffer();
                c = 0;
            }
        }
        // Text after the last newline is the page's final line.
        if (sb.length() > 0 && count < 150) {
            textLines[count++] = sb.toString();
        }
        // An empty page leaves the previous lines and lineCount in place.
        if (count > 0) {
            lines = textLines;
            lineCount = count;
        }
    }

    /**
     * Draws on a white background. Green 2-pixel bars at the top and bottom of the text area show
     * that more lines lie above or below. Text starts at scrollOffset.
     */
    public final void paint(Graphics g) {
        g.setColor(0x00FFFFFF);
        if (needsRedraw) {
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0);
            g.setFont(headerFont);
            g.drawString(title + pageNumber + pageTotal, 1, 0, Graphics.LEFT | Graphics.TOP);
            g.drawLine(0, headerHeight - 1, canvasWidth, headerHeight - 1);
        } else {
            g.fillRect(0, headerHeight, canvasWidth, canvasHeight);
        }
        g.setColor(0x0000FF00);
        if (scrollOffset > 0) {
            g.fillRect(canvasWidth / 2 - 10, headerHeight, 20, 2);
        }
        if (scrollOffset + linesPerScreen < lineCount) {
            g.fillRect(canvasWidth / 2 - 10, canvasHeight - 2, 20, 2);
        }
        g.setColor(0);
        g.setFont(textFont);
        for (int i = 0; i < linesPerScreen && i < lineCount; i++) {
            g.drawString(lines[scrollOffset + i], 1, headerHeight + i * lineHeight + 3, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * "Main menu" returns to the joke list; the other commands turn pages or change the font
     * before the shared rewrap and repaint.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == mainMenuCommand) {
            this.owner.showJokes();
        }
        if (c == nextCommand) {
            nextPage();
        }
        if (c == prevCommand) {
            prevPage();
        }
        if (c == fontUpCommand) {
            largerFont();
        }
        if (c == fontDownCommand) {
            smallerFont();
        }
        if (fontChanged) {
            applyFont();
            wrapText();
        }
        repaint();
    }

    /**
     * Keypad digits are checked first: 9 or # for a larger font, 7 or * for a smaller one, 2/8 to
     * scroll and 4/6 to turn pages. Only unhandled keys fall through to game actions such as a
     * joystick.
     */
    public final void keyPressed(int keyCode) {
        fontChanged = false;
        boolean handled = false;
        switch (keyCode) {
            case '9':
            case KEY_POUND:
                largerFont();
                handled = true;
                break;
            case '*':
            case '7':
                smallerFont();
                handled = true;
                break;
            case '2':
                scrollUp();
                handled = true;
                break;
            case '4':
                prevPage();
                handled = true;
                break;
            case '6':
                nextPage();
                handled = true;
                break;

            case '8':
                scrollDown();
                handled = true;
                break;
        }
        if (!handled) {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case UP:
                    scrollUp();
                    break;
                case DOWN:
                    scrollDown();
                    break;
                case RIGHT:
                    nextPage();
                    break;
                case LEFT:
                    prevPage();

            }
        }
        // A new font changes linesPerScreen and charsPerLine, so the page is rewrapped, which also
        // scrolls back to its top.
        if (fontChanged) {
            applyFont();
            wrapText();
        }
        repaint();
    }

    private void scrollDown() {
        // Stops once the last line is visible: with 12 lines and 9 per screen the offset goes no
        // higher than 3.
        if (scrollOffset + linesPerScreen < lineCount) {
            scrollOffset++;
        }
    }

    private void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    private void largerFont() {
        if (fontIndex < fontSizes.length - 1) {
            fontIndex++;
            fontChanged = true;
        }
    }

    private void smallerFont() {
        if (fontIndex > 0) {
            fontIndex--;
            fontChanged = true;
        }
    }

    /**
     * Main bounds the index; the page is rewrapped even when it did not change, which scrolls it
     * back to the top.
     */
    private void nextPage() {
        owner.nextPage();
        pageNumber = "" + (owner.pageIndex + 1);
        wrapText();
    }

    private void prevPage() {
        owner.previousPage();
        pageNumber = "" + (owner.pageIndex + 1);
        wrapText();
    }
}

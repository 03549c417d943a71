/*
 * A MIDlet that shows a main menu, a list of joke titles read from the resource "l", and a paged
 * reader for the chosen joke. Choosing a title runs loadPages on that joke's resource, resets
 * pageIndex and hands control to ReaderCanvas. The canvas reads the public fields currentTitle,
 * pageIndex and pageCount and calls currentPage, nextPage, previousPage and showJokes, so both
 * classes share the paging state kept here. Each screen is built on first use and reused
 * afterwards. startApp must run before any screen is shown, because it sets display.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements CommandListener {
    private Display display;

    /**
     * commandAction maps the selected index to an action by position (0 Jokes, 1 About, 2 Exit),
     * so this order must match that switch.
     */
    private final static String[] menuItems = {
        "Jokes",
        "About",
        "Exit"};
    private List mainMenu;
    private List jokeList;
    private Form aboutForm;
    private ReaderCanvas readerCanvas;

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command selectCommand = new Command("Select", Command.OK, 1);

    /**
     * Each row holds the title at [0] and the resource name at [1], both filled by loadJokes.
     */
    private String[][] jokes;
    public String currentTitle;
    /**
     * Only the first pageCount entries hold pages; the rest of the 200 slots stay null.
     */
    private String[] pages;
    /**
     * Zero-based; the reader shows pageIndex + 1 as the page number.
     */
    public int pageIndex = 0;
    public int pageCount = 0;

    /**
     * The canvas is created once; prepare re-reads the title and page numbers and rewraps the
     * current page on every call.
     */
    private void showReader() {
        if (readerCanvas == null) {
            readerCanvas = new ReaderCanvas(this);
        }
        readerCanvas.prepare();
        display.setCurrent(readerCanvas);
    }


    /**
     * Public because the reader's "Main menu" command returns here. The joke index is loaded only
     * when the list is first built.
     */
    public final void showJokes() {
        if (jokeList == null) {

            jokeList = new List("Jokes", List.IMPLICIT);
            jokeList.addCommand(backCommand);
            jokeList.addCommand(selectCommand);
            jokeList.setCommandListener(this);

            if (jokes == null) {
                loadJokes();
            }
            for (int i = 0; i < jokes.length; i++) {
                jokeList.append(jokes[i][0],null);
            }
        }
        display.setCurrent(jokeList);
    }

    private void showAbout() {
        if (aboutForm == null) {

            aboutForm = new Form("About");
                aboutForm.append("gdJokes 1.0 #1\u2029" +
                        "(c) 2011 Example Author " +
                         "http://jokes.example");
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
        }
        display.setCurrent(aboutForm);
    }

    private void showMainMenu() {
        if (mainMenu == null) {
            mainMenu = new List("gdJokes 1.0 #1", List.IMPLICIT, menuItems, null);
            mainMenu.addCommand(selectCommand);
            mainMenu.setCommandListener(this);
        }
        display.setCurrent(mainMenu);
    }

    /**
     * Dispatches on which screen raised the command; for the main menu only the selected index
     * matters, not the command.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == mainMenu) {
            switch (mainMenu.getSelectedIndex()) {
                case 0:
                    showJokes();
                    break;
                case 1:
                    showAbout();
                    break;
                case 2:
                    exitApp();
                    break;
            }
        }
        if (displayable == jokeList) {
            if (command==backCommand) {
                showMainMenu();
            } else {
                // An IMPLICIT list sends List.SELECT_COMMAND when an item is activated; that is
                // not backCommand, so activation opens the joke just as Select does.
                int selectedItem=jokeList.getSelectedIndex();
                currentTitle=jokes[selectedItem][0];
                // Pages must be loaded and pageIndex reset before showReader, because prepare
                // reads both.
                loadPages(jokes[selectedItem][1]);
                pageIndex=0;
                showReader();
            }

        }
        if(displayable==readerCanvas) {
            if (command==backCommand) {
                // Back steps one page back and leaves the reader only from the first page.
                if (pageIndex==0) showJokes(); else {
                    pageIndex--;
                    showReader();
                }
            }
            if (command==selectCommand) {
                // On the last page Select does nothing, and no screen change or repaint follows.
                if (pageIndex<pageCount-1) {
                    pageIndex++;
                    showReader();
                }
            }
        }
        // The About form has only Back, so any command returns to the menu.
        if (displayable==aboutForm) {
            showMainMenu();
        }
    }

    // Index file "l": one entry per line (or '{'-separated), "title|resource"
    private void loadJokes() {
        // The reader uses the platform's default character encoding.
        InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream("l"));
        StringBuffer sb = new StringBuffer();
        int ch;
        Vector v = new Vector();
        try {
            while ((ch = isr.read()) > -1) {
                // Example: "Cats|c1\nDogs|d1" yields the entries "Cats|c1" and "Dogs|d1"; '\r' and
                // NUL characters are dropped.
                if (ch == '\n' || ch == '{') {
                    v.addElement(sb.toString());
                    sb = new StringBuffer();
                } else if (ch != '\r' && ch != 0) sb.append((char) ch);
            }
            // Keeps a last entry that has no trailing separator.
            if (sb.length() > 0) {
                v.addElement(sb.toString());               
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            isr.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // With no entries, jokes keeps its previous value.
        if (v.size()>0) {
            jokes = new String[v.size()][2];
            int index=0;
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                String item = (String)e.nextElement();
                // Splits at the first '|': "Cats|c1" gives title "Cats" and resource "c1". Each
                // entry needs a '|' for this split to work.
                jokes[index][0] = item.substring(0,item.indexOf('|'));
                jokes[index][1] = item.substring(item.indexOf('|')+1);
                index++;
            }

        }
    }

    // Pages in a joke resource are separated by "##"
    private void loadPages(String filename) {
        int pagecount = 0;
        String[] jPages = new String[200];
        InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream(filename));
        StringBuffer sb = new StringBuffer();
        int ch;
        try {
            while ((ch = isr.read()) > -1)  {
                // '\r' is always dropped; '\n' is dropped only at the start of a page, so newlines
                // right after "##" are skipped. Example: "Hi##\nThere" gives pages "Hi" and
                // "There".
                if (ch != '\r')
                if (ch != '\n' || sb.length() != 0) 
                    sb.append((char)ch);
                // Checked after every character, so the "##" marker ends a page and is cut from
                // its text.
                if (sb.toString().endsWith("##")) {
                    jPages[pagecount++] = sb.toString().substring(0,sb.length()-2);
                    sb = new StringBuffer();
                }
            }
            // Text after the last "##" becomes the final page.
            if (sb.length()>0) jPages[pagecount++] = sb.toString();
        } catch (Exception ex) {
        }
        try {
            isr.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // With no pages read, the previous pages and pageCount stay in place.
        if (pagecount>0) {pages = jPages;pageCount = pagecount;}
    }

    public final String currentPage() {
        return pages[pageIndex];
    }

    /**
     * Keeps pageIndex within 0..pageCount-1.
     */
    public final void nextPage() {
        if (pageIndex < pageCount - 1) {
            pageIndex++;
        }
    }

    public final void previousPage() {
        if (pageIndex != 0) {
            pageIndex--;
        }
    }

    public Main() {
    }

    /**
     * MIDP calls startApp at launch and again on each resume, so every resume shows the main menu.
     */
    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        showMainMenu();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * The system does not call destroyApp after notifyDestroyed, so it is called here first.
     */
    private void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}

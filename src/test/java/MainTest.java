/*
 * Runs the Main MIDlet in MicroEmulator's headless mode and checks its menus, joke list, reader
 * paging, scrolling, font sizing and line wrapping against the bundled resources. Each test starts
 * a fresh MIDlet, then sends commands and key presses through DisplayAccess. It calls current() to
 * wait until those events are handled and to fetch the shown Displayable. ReaderCanvas output is
 * checked by painting into a Screen that records strings and scroll bars rather than pixels.
 * Expected text comes from reading the same resources directly and comparing with all whitespace
 * removed, so wrapping differences don't matter.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** Drives the MIDlet in MicroEmulator's headless mode, on the jokes the app ships. */
public class MainTest {

    /**
     * Set by start() to the instance launched for the current test, so field lookups read its
     * commands and screens.
     */
    private Main main;

    /** Records what ReaderCanvas.paint draws: the header, the body lines and the scroll bars. */
    static class Screen extends Graphics {
        /**
         * The first string drawn in a paint; every later drawString is treated as a body line.
         */
        String header;
        ArrayList<String> lines = new ArrayList<String>();
        /**
         * Last font set, so the tests can read its size and measure line widths with it.
         */
        Font font;
        /**
         * Set by a 20-by-2 fillRect: above y=50 it counts as the top bar, otherwise the bottom
         * bar.
         */
        boolean topBar, bottomBar;

        public void setColor(int rgb) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public void drawString(String s, int x, int y, int anchor) {
            if (header == null) header = s; else lines.add(s);
        }

        public void fillRect(int x, int y, int w, int h) {
            // Only rectangles exactly 20 wide and 2 high are taken as scroll marks; for example
            // fillRect(0, 60, 20, 2) sets bottomBar and fillRect(0, 10, 20, 2) sets topBar.
            if (w == 20 && h == 2) {
                if (y > 50) bottomBar = true; else topBar = true;
            }
        }
    }

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Taken before launch so the loop below waits for a new instance and not one left from an
        // earlier test.
        Object before = MIDletBridge.getCurrentMIDlet();
        // Uses in-memory record stores and the system class loader, so Main and its resources load
        // from the test classpath.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms until a new Main is current and has put a screen on the display,
        // failing after 10 seconds.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Main && MIDletBridge.getCurrentMIDlet() != before
                && display().getCurrent() != null)) {
            assertTrue("MIDlet did not start", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the emulator has handled every event queued so far. */
    private static Displayable current() throws Exception {
        // callSerially runs after the events already queued, so once the latch opens, earlier key
        // presses and commands have been handled.
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Fails instead of hanging if the event thread does not reach the callback within 10
        // seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return display().getCurrent();
    }

    /**
     * Reads a private field by reflection, letting the tests fire the app's own Command objects
     * and compare its screens by identity.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String read(String name) throws Exception {
        InputStream in = Main.class.getResourceAsStream(name);
        StringBuilder sb = new StringBuilder();
        // Copies one byte at a time into one char each until read returns -1.
        for (int ch; (ch = in.read()) > -1; ) sb.append((char) ch);
        in.close();
        return sb.toString();
    }

    private static String strip(Iterable<String> lines) {
        // Joins lines and deletes every whitespace character, so ["ab c", " d"] becomes "abcd" and
        // text compares the same however it wraps.
        return String.join("", lines).replaceAll("\\s", "");
    }

    private static String[] index() throws Exception {
        // Each line of resource "l" is one joke: its title before '|' and its resource name after
        // it.
        return read("l").split("\n");
    }

    /** The pages of a joke resource as its format gives them. */
    private static String[] pages(String resource) throws Exception {
        // Cuts the text at each "##"; every piece after the first loses its first character, so
        // "a##\nb" gives pages "a" and "b".
        String[] pages = read(resource).split("##");
        for (int i = 1; i < pages.length; i++) pages[i] = pages[i].substring(1);
        return pages;
    }

    private Displayable select(int index) throws Exception {
        List list = (List) current();
        // Selects the entry, then fires SELECT_COMMAND as a press on the list would, and returns
        // the screen shown once it is handled.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        return current();
    }

    private void command(String name) throws Exception {
        Displayable d = current();
        // Fires the named Command field of whatever screen is current, with that screen as the
        // source.
        display().commandAction((Command) field(d, name), d);
    }

    private Screen key(int keyCode) throws Exception {
        // Paints after the press; paint calls current() first, so the drawn state already reflects
        // the key.
        display().keyPressed(keyCode);
        return paint();
    }

    private Screen paint() throws Exception {
        Screen screen = new Screen();
        ((ReaderCanvas) current()).paint(screen);
        return screen;
    }

    private ReaderCanvas openJoke(int index) throws Exception {
        // Main menu entry 0 opens the joke list; the second select opens the joke at that list
        // index.
        select(0);
        return (ReaderCanvas) select(index);
    }

    @Test
    public void startShowsMainMenu() throws Exception {
        List menu = (List) current();
        assertEquals("gdJokes 1.0 #1", menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals("Jokes About Exit", menu.getString(0) + " " + menu.getString(1) + " " + menu.getString(2));
    }

    @Test
    public void jokesListsTitlesOfIndexAndBackReturns() throws Exception {
        List jokes = (List) select(0);
        String[] index = index();
        assertEquals(index.length, jokes.size());
        for (int i = 0; i < index.length; i++) {
            assertEquals(index[i].substring(0, index[i].indexOf('|')), jokes.getString(i));
        }
        display().commandAction((Command) field(main, "backCommand"), jokes);
        assertSame(field(main, "mainMenu"), current());
    }

    @Test
    public void readerShowsHeaderAndWrappedFirstPage() throws Exception {
        String[] index = index();
        String entry = index[index.length - 1];
        ReaderCanvas reader = openJoke(index.length - 1);
        Screen screen = paint();
        String[] pages = pages(entry.substring(entry.indexOf('|') + 1));
        assertEquals(entry.substring(0, entry.indexOf('|')) + " 1/" + pages.length, screen.header);
        // Every wrapped line must be narrower than the canvas in the font it was drawn with.
        for (String line : screen.lines) assertTrue(line, screen.font.stringWidth(line) < reader.getWidth());
        assertEquals(strip(Arrays.asList(pages[0])), strip(screen.lines));
    }

    @Test
    public void pagingFollowsCommandsAndKeysWithinBounds() throws Exception {
        ReaderCanvas reader = openJoke(0);
        // Joke 0 is expected to have this title and three pages, and the asserts below follow
        // that.
        String title = "Locksmith ";
        command("nextCommand");
        assertEquals(title + "2/3", paint().header);
        command("prevCommand");
        assertEquals(title + "1/3", paint().header);
        assertEquals(title + "2/3", key('6').header);
        assertEquals(title + "3/3", key(reader.getKeyCode(Canvas.RIGHT)).header);
        // Paging right from the last page leaves it on page 3; '4' at page 1 likewise stays on
        // page 1.
        assertEquals(title + "3/3", key('6').header);
        assertEquals(title + "2/3", key('4').header);
        assertEquals(title + "1/3", key(reader.getKeyCode(Canvas.LEFT)).header);
        assertEquals(title + "1/3", key('4').header);
    }

    @Test
    public void scrollingMovesOneLineAndStopsAtBothEnds() throws Exception {
        ReaderCanvas reader = openJoke(1);
        Screen top = paint();
        assertTrue(top.bottomBar);
        assertFalse(top.topBar);
        Screen down = key('8');
        // One press of '8' scrolls by exactly one line, so the old second line becomes the first.
        assertEquals(top.lines.get(1), down.lines.get(0));
        assertTrue(down.topBar);
        assertEquals(top.lines.get(2), key(reader.getKeyCode(Canvas.DOWN)).lines.get(0));
        assertEquals(top.lines.get(1), key('2').lines.get(0));
        assertEquals(top.lines, key(reader.getKeyCode(Canvas.UP)).lines);
        assertEquals(top.lines, key('2').lines);
        // Scrolls down until the bottom bar disappears, capped at 150 presses so a bar that never
        // clears cannot loop forever.
        Screen end = down;
        for (int i = 0; i < 150 && end.bottomBar; i++) end = key('8');
        assertFalse(end.bottomBar);
        assertTrue(end.topBar);
        // At the bottom a further '8' changes nothing.
        assertEquals(end.lines, key('8').lines);
    }

    @Test
    public void fontSizeRewrapsWithinSmallToLarge() throws Exception {
        ReaderCanvas reader = openJoke(1);
        Screen small = paint();
        assertEquals(Font.SIZE_SMALL, small.font.getSize());
        command("fontUpCommand");
        Screen medium = paint();
        assertEquals(Font.SIZE_MEDIUM, medium.font.getSize());
        // A larger font rewraps the page, so the first line differs.
        assertNotEquals(small.lines.get(0), medium.lines.get(0));
        for (String line : medium.lines) assertTrue(line, medium.font.stringWidth(line) < reader.getWidth());
        assertEquals(Font.SIZE_LARGE, key('9').font.getSize());
        command("fontDownCommand");
        // Going back down one size must reproduce the earlier medium wrapping exactly.
        assertEquals(medium.lines, paint().lines);
        // Pound and '9' do not go past large, and star and '7' do not go below small.
        assertEquals(Font.SIZE_LARGE, key(Canvas.KEY_POUND).font.getSize());
        assertEquals(Font.SIZE_LARGE, key('9').font.getSize());
        assertEquals(Font.SIZE_MEDIUM, key('7').font.getSize());
        assertEquals(small.lines, key(Canvas.KEY_STAR).lines);
        assertEquals(Font.SIZE_SMALL, key('7').font.getSize());
    }

    @Test
    public void readerMainMenuReturnsToJokesList() throws Exception {
        openJoke(0);
        command("nextCommand");
        command("mainMenuCommand");
        // The reader's main menu command returns to the joke list, not the main menu, and
        // reopening the first joke starts again at page 1.
        assertSame(field(main, "jokeList"), current());
        select(0);
        assertEquals("Locksmith 1/3", paint().header);
    }

    @Test
    public void aboutShowsTextAndBackReturns() throws Exception {
        Form about = (Form) select(1);
        String text = ((StringItem) about.get(0)).getText();
        assertTrue(text, text.startsWith("gdJokes 1.0 #1") && text.contains("Example Author"));
        display().commandAction((Command) field(main, "backCommand"), about);
        assertSame(field(main, "mainMenu"), current());
    }

    @Test
    public void exitEndsMidlet() throws Exception {
        select(2);
        // After the exit entry the bridge no longer reports this instance as the current MIDlet.
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }

    // Rules the jobs rest on.

    @Test
    public void pagesSplitAtMarkersWithNewlineAfterDropped() throws Exception {
        openJoke(0);
        // j1 ends with no newline: the last page's final line must still show.
        String[] pages = pages("j1");
        for (int i = 0; i < pages.length; i++) {
            Screen screen = paint();
            // Each page's first drawn line must hold text, so the newline dropped after a marker
            // never shows as an empty line.
            assertNotEquals("", screen.lines.get(0));
            assertEquals(strip(Arrays.asList(pages[i])), strip(screen.lines));
            command("nextCommand");
        }
    }

    @Test
    public void linesBreakAtNearbySpace() throws Exception {
        openJoke(1);
        String page = pages("j2")[0];
        Screen s = paint();
        ArrayList<String> lines = new ArrayList<String>(s.lines);
        // Scrolling adds one new line at the bottom per press, so appending each screen's last
        // line rebuilds the whole first page.
        for (int i = 0; i < 150 && s.bottomBar; i++) {
            s = key('8');
            lines.add(s.lines.get(s.lines.size() - 1));
        }
        assertEquals(strip(Arrays.asList(page)), strip(lines));
        int splits = 0;
        for (int i = 0; i + 1 < lines.size(); i++) {
            String a = lines.get(i), b = lines.get(i + 1);
            // Two adjacent lines count as a split word when neither side has a space at the break
            // and their joined text occurs in the page; the assert then needs at least 5
            // characters after the last space, or a line of 4 or more characters if it has none,
            // for example "the quick" gives 9 minus 3 = 6.
            if (a.length() > 0 && b.length() > 0 && !a.endsWith(" ") && !b.startsWith(" ")
                    && page.contains(a + b)) {
                // A word is cut only when no space lies within its last 4 characters.
                assertTrue(a + "|" + b, a.length() - a.lastIndexOf(' ') >= 5);
                splits++;
            }
        }
        // At least one word split must occur, otherwise the rule above was never exercised.
        assertTrue(splits > 0);
    }
}

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: runs Graph in MicroEmulator's headless phone (memory record stores) and hands it
 * keys, taps and paints through the phone's own event thread.
 */
final class Phone
{
    private static boolean started;

    /**
     * Starts Graph: the first time through Headless, then as the emulator restarts a MIDlet. wipe
     * deletes the "dGr" and "setGr" stores first.
     */
    static synchronized Graph start(boolean wipe) throws Exception
    {
        Graph old = current();
        if (!started)
        {
            started = true;
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Graph"}));
            host.setDaemon(true);
            host.start();
        }
        else
        {
            for (String name : wipe ? new String[] {"dGr", "setGr"} : new String[0])
            {
                try
                {
                    RecordStore.deleteRecordStore(name);
                }
                catch (Exception notThere) { }
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        for (int i = 0; i < 200; i++)
        {
            Graph g = current();
            if (g != null && g != old && Display.getDisplay(g).getCurrent() != null)
            {
                return g;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Graph did not start");
    }

    /** Starts Graph and passes its splash screen with a key. */
    static Graph open(boolean wipe) throws Exception
    {
        Graph g = start(wipe);
        press(g, '5');
        return g;
    }

    static Graph current()
    {
        Object m = MIDletBridge.getCurrentMIDlet();
        return m instanceof Graph ? (Graph) m : null;
    }

    static DisplayAccess access(Graph g)
    {
        return MIDletBridge.getMIDletAccess(g).getDisplayAccess();
    }

    /**
     * Runs r on the phone's event thread and waits for it, so that it never races a paint; an
     * ended MIDlet runs nothing more.
     */
    static void run(Graph g, Runnable r) throws Exception
    {
        if (MIDletBridge.getMIDletContext(g) == null)
        {
            return;
        }
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(g).callSerially(() -> {
            try
            {
                r.run();
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
            done.countDown();
        });
        for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++)
        {
            if (MIDletBridge.getMIDletContext(g) == null)
            {
                return;   // the MIDlet has ended, and its event thread with it
            }
            if (i == 200)
            {
                throw new AssertionError("event thread stuck");
            }
        }
        if (failure[0] != null)
        {
            throw new AssertionError(failure[0]);
        }
    }

    /** Lets the paints (and the actions they start) that are queued run. */
    static void settle(Graph g) throws Exception
    {
        for (int i = 0; i < 3; i++)
        {
            run(g, () -> { });
        }
    }

    /** Presses keys: a game action (Canvas.UP ... Canvas.FIRE) or a key code such as '3' or '#'. */
    static void press(Graph g, int... keys) throws Exception
    {
        for (int key : keys)
        {
            access(g).keyPressed(key < 10 ? g.clockScreen.getKeyCode(key) : key);
            settle(g);
        }
    }

    static void tap(Graph g, int x, int y) throws Exception
    {
        access(g).pointerPressed(x, y);
        settle(g);
    }

    /** Taps the last place where text is drawn on the current screen. */
    static void tap(Graph g, String text) throws Exception
    {
        List<int[]> at = screen(g).find(text);
        if (at.isEmpty())
        {
            throw new AssertionError("no \"" + text + "\" on the screen");
        }
        int[] p = at.get(at.size() - 1);
        tap(g, p[3], p[4]);
    }

    /** Gives the name form a name and presses its OK command. */
    static void name(Graph g, String name) throws Exception
    {
        run(g, () -> {
            g.nameForm.nameField.setString(name);
            DisplayAccess da = access(g);
            da.commandAction(((CommandUI) da.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), da.getCurrent());
        });
        settle(g);
    }

    /** Opens the main menu and picks an item with the keys. */
    static void menu(Graph g, String item) throws Exception
    {
        press(g, '3');
        for (int i = 0; i < 8 && !screen(g).selected(item); i++)
        {
            press(g, Canvas.DOWN);
        }
        press(g, Canvas.FIRE);
    }

    /** Adds an entry through the editor: RIGHT presses on the schedule, shift and brigade rows. */
    static void add(Graph g, String name, int schedule, int shift, int brigade) throws Exception
    {
        menu(g, "Добавить");
        press(g, Canvas.FIRE);
        name(g, name);
        int[] rights = {schedule, shift, brigade};
        for (int row = 0; row < 3; row++)
        {
            press(g, Canvas.DOWN);
            for (int i = 0; i < rights[row]; i++)
            {
                press(g, Canvas.RIGHT);
            }
        }
        press(g, Canvas.DOWN, Canvas.FIRE);
    }

    /**
     * The shift symbol that schedule code has on running day (days since the epoch, less one),
     * for the 8-hour schedules: letters Н, Д, В unless symbolMode 1 asks for digits; '*' is a day off.
     */
    static String symbol(Graph g, int code, long day)
    {
        int[] cycle = g.clockScreen.shiftCycles[code];
        int shift = cycle[(int) (day % cycle.length)];
        return shift == 0 ? "*" : g.symbolMode == 1 ? "" + shift : "НДВ4".substring(shift - 1, shift);
    }

    /** Today's running day in the phone's zone, as the first column of a strip counts it. */
    static long today()
    {
        return java.time.LocalDate.now().toEpochDay() - 1;
    }

    /** Paints the current screen into a recording Graphics. */
    static Screen screen(Graph g) throws Exception
    {
        Screen s = new Screen(g);
        run(g, () -> access(g).paint(s));
        return s;
    }

    /** What a paint drew: filled rectangles with their colours, and strings in native fonts. */
    static final class Screen extends Graphics
    {
        final Graph graph;
        final List<int[]> rects = new ArrayList<>();
        final List<String> strings = new ArrayList<>();
        private int color;

        Screen(Graph graph)
        {
            this.graph = graph;
        }

        /**
         * Places where the reference drawing stands in this screen, as one run of rectangles
         * moved by the same step: {dx, dy, colour, x, y, index of the first rectangle}.
         */
        List<int[]> find(Consumer<Screen> reference) throws Exception
        {
            Screen r = new Screen(this.graph);
            run(this.graph, () -> reference.accept(r));
            List<int[]> found = new ArrayList<>();
            for (int i = 0; r.rects.size() > 0 && i + r.rects.size() <= this.rects.size(); i++)
            {
                int[] first = this.rects.get(i);
                int dx = first[0] - r.rects.get(0)[0];
                int dy = first[1] - r.rects.get(0)[1];
                boolean same = true;
                for (int j = 0; same && j < r.rects.size(); j++)
                {
                    int[] a = this.rects.get(i + j);
                    int[] b = r.rects.get(j);
                    same = a[0] - b[0] == dx && a[1] - b[1] == dy && a[2] == b[2] && a[3] == b[3];
                }
                if (same && !touches(i - 1, i, r.rects.size()) && !touches(i + r.rects.size(), i, r.rects.size()))
                {
                    found.add(new int[] {dx, dy, first[4], first[0], first[1], i});
                }
            }
            return found;
        }

        /**
         * True when rectangle k has the colour of the run of n from first and shares its columns
         * and touches its rows: then the run is only a part of a larger glyph, as "-" is of "+".
         */
        private boolean touches(int k, int first, int n)
        {
            if (k < 0 || k >= this.rects.size() || this.rects.get(k)[4] != this.rects.get(first)[4])
            {
                return false;
            }
            int[] o = this.rects.get(k);
            for (int j = first; j < first + n; j++)
            {
                int[] a = this.rects.get(j);
                if (o[0] < a[0] + a[2] && a[0] < o[0] + o[2] && o[1] <= a[1] + a[3] && a[1] <= o[1] + o[3])
                {
                    return true;
                }
            }
            return false;
        }

        /** Where text is drawn with the bitmap font; dx is where its left edge starts. */
        List<int[]> find(String text) throws Exception
        {
            return find(r -> {
                this.graph.font.setAlignment(5, 1);
                this.graph.font.drawText(r, 0, 0, text);
            });
        }

        boolean shows(String text) throws Exception
        {
            return !find(text).isEmpty();
        }

        /** True when the highlight bar (0xDD5555) last drawn before the text runs behind it. */
        boolean selected(String text) throws Exception
        {
            for (int[] at : find(text))
            {
                for (int i = at[5] - 1; i >= 0; i--)
                {
                    int[] bar = this.rects.get(i);
                    if (bar[4] == 0xDD5555)
                    {
                        if (bar[1] <= at[4] && at[4] < bar[1] + bar[3])
                        {
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }

        /**
         * Where a strip row shows cells.apply(column) in every column, centred as the strip
         * draws its cells; returns the matches that start at the first column.
         */
        List<int[]> row(java.util.function.IntFunction<String> cells) throws Exception
        {
            List<int[]> found = find(r -> {
                int cell = this.graph.font.measureText("22") + 2;
                this.graph.font.setAlignment(4, 1);
                for (int i = 0; i < this.graph.clockScreen.getWidth() / cell; i++)
                {
                    this.graph.font.drawText(r, cell / 2 + i * cell, 0, cells.apply(i));
                }
            });
            found.removeIf(p -> p[0] != 0);
            return found;
        }

        public void setColor(int rgb)
        {
            this.color = rgb;
        }

        public int getColor()
        {
            return this.color;
        }

        public void fillRect(int x, int y, int width, int height)
        {
            this.rects.add(new int[] {x, y, width, height, this.color});
        }

        public void drawString(String text, int x, int y, int anchor)
        {
            this.strings.add(text);
        }

        public void setFont(Font font)
        {
        }

        public void drawLine(int x1, int y1, int x2, int y2)
        {
        }

        public void drawRect(int x, int y, int width, int height)
        {
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        {
        }

        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        {
        }
    }
}

/*
 * Checks the settings Graph keeps in "setGr": font size and time zone, which are chosen in menus,
 * applied at once and reloaded after a restart. It also checks SettingsStore's one-record-per-key
 * behaviour and the button-bar taps that stand in for keys. Clock size is measured from painted
 * rectangles, and clock time is read from clockScreen's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.time.ZoneOffset;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Font size, time zone, the "setGr" store and the button bar. */
public class SettingsTest
{
    /** Height of what the clock line draws (blue, in the top line). */
    private static int clockHeight(Phone.Screen s)
    {
        // Top starts at the largest int so the first blue rectangle sets it. With no blue
        // rectangle the result is negative, which the positivity check rejects.
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (int[] r : s.rects)
        {
            if (r[4] == 0xFF && r[1] < 16)
            {
                top = Math.min(top, r[1]);
                bottom = Math.max(bottom, r[1] + r[3]);
            }
        }
        return bottom - top;
    }

    /** Asserts that the clock shows the time at offset (null: the phone's zone), to a minute. */
    private static void assertClockAt(Graph g, ZoneOffset offset)
    {
        LocalTime now = offset == null ? LocalTime.now() : LocalTime.now(offset);
        int shown = g.clockScreen.hour * 60 + g.clockScreen.minute;
        // The gap is measured around midnight: 23:59 shown against 00:00 now gives 1439, and 1440
        // - 1439 = 1 passes.
        int apart = Math.abs(shown - now.toSecondOfDay() / 60);
        assertTrue("clock " + g.clockScreen.hour + ":" + g.clockScreen.minute + ", expected " + now, Math.min(apart, 1440 - apart) <= 1);
    }

    @Test
    public void fontMenuAppliesEachSizeAtOnceAndRemembersIt() throws Exception
    {
        Graph g = Phone.open(true);
        String[] sizes = {"Мелкий", "Средний", "Крупный"};
        int[] heights = new int[3];
        for (int size = 0; size < 3; size++)
        {
            Phone.menu(g, "Шрифт");
            // At most three UP presses move the highlight onto the wanted size before FIRE picks
            // it.
            for (int i = 0; i < 3 && !Phone.screen(g).selected(sizes[size]); i++)
            {
                Phone.press(g, Canvas.UP);
            }
            Phone.press(g, Canvas.FIRE);
            heights[size] = clockHeight(Phone.screen(g));
            // Key 2 holds the chosen size index, 0, 1 or 2.
            assertEquals(size, new SettingsStore().readInt((byte) 2));
        }
        assertTrue(heights[0] > 0 && heights[0] < heights[1] && heights[1] < heights[2]);
        g = Phone.open(false);
        assertEquals(heights[2], clockHeight(Phone.screen(g)));
    }

    @Test
    public void gmtMenuMovesTheClockToTheChosenZone() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.menu(g, "GMT");
        assertTrue(Phone.screen(g).selected("без GMT"));
        Phone.press(g, Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        assertTrue(Phone.screen(g).selected("+3:00"));
        Phone.press(g, Canvas.FIRE);
        assertClockAt(g, ZoneOffset.ofHours(3));
        Phone.menu(g, "GMT");
        // RIGHT raises the offset by one hour and applies it without FIRE.
        Phone.press(g, Canvas.RIGHT);
        assertClockAt(g, ZoneOffset.ofHours(4));
        Phone.press(g, Canvas.DOWN);
        assertTrue(Phone.screen(g).selected("без GMT"));
        Phone.press(g, Canvas.FIRE);
        assertClockAt(g, null);
        g = Phone.start(false);
        assertClockAt(g, null);
        // Returning to the phone's zone still keeps offset 4 stored.
        assertEquals(4, g.gmtOffset);
    }

    @Test
    public void settingsStoreKeepsOneRecordPerKeyAndMissingKeysReadMinusOne() throws Exception
    {
        Phone.start(true);
        SettingsStore store = new SettingsStore();
        assertEquals(-1, store.readInt((byte) 20));
        store.writeString((byte) 20, "7");
        store.writeString((byte) 21, "-3");
        // Writing key 20 again replaces its record, so the store ends with two records, not three.
        store.writeString((byte) 20, "12");
        assertEquals(12, store.readInt((byte) 20));
        assertEquals(-3, store.readInt((byte) 21));
        RecordStore records = RecordStore.openRecordStore("setGr", false);
        assertEquals(2, records.getNumRecords());
        records.closeRecordStore();
    }

    @Test
    public void buttonBarActsAsTheKeys() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.add(g, "Анна", 0, 0, 0);
        // The label holds one backslash; the tap switches symbols to digits, and "$" then opens a
        // strip showing the entry's schedule from today.
        Phone.tap(g, "1\\Д");
        assertEquals(1, g.symbolMode);
        Phone.tap(g, "$");
        assertTrue(Phone.screen(g).row(i -> Phone.symbol(g, 0, Phone.today() + i)).size() == 1);
        Phone.tap(g, "Пн");
        assertEquals(1, g.weekdayRow);
        Phone.tap(g, "Н");
        assertTrue(Phone.screen(g).shows("1. Анна"));
        Phone.tap(g, "М");
        Phone.tap(g, "Графики");
        Phone.tap(g, "Сл");
        assertTrue(Phone.screen(g).shows("2. 8-ми часовой"));
        // Tapping "+д" shifts the browsed schedule by one day, which the title shows as (+1).
        Phone.tap(g, "+д");
        assertTrue(Phone.screen(g).shows("2. 8-ми часовой(+1)"));
    }
}

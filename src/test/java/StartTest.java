/*
 * Follows Graph from launch to exit: the splash and the ways in and out of it, the clock ticking
 * and rolling over midnight, ending the MIDlet, and a restart that brings back every saved entry
 * and setting. Clock values come from clockScreen's hour, minute and second fields, which keep
 * changing while a test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Start, splash, clock, exit and restart. */
public class StartTest
{
    @Test
    public void splashComesFirstAndAnyKeyOpensTheClockScreen() throws Exception
    {
        Graph g = Phone.start(true);
        assertSame(g.splashScreen, Display.getDisplay(g).getCurrent());
        Phone.Screen splash = Phone.screen(g);
        // Splash text is drawn in native fonts, so it is looked up in the recorded strings, not by
        // bitmap matching.
        assertTrue(splash.strings.contains("График работы"));
        assertTrue(splash.strings.contains("v 0.4.1"));
        assertTrue(splash.strings.contains("dev@homepage.example"));
        Phone.press(g, '5');
        assertSame(g.clockScreen, Display.getDisplay(g).getCurrent());
        Phone.Screen main = Phone.screen(g);
        assertTrue(main.shows("(пусто)"));
        Phone.menu(g, "об Авторе");
        assertSame(g.splashScreen, Display.getDisplay(g).getCurrent());
        // A tap anywhere on the splash returns to the clock screen, as a key does.
        Phone.tap(g, 10, 10);
        assertSame(g.clockScreen, Display.getDisplay(g).getCurrent());
    }

    private static String clockText(CalendarCanvas c)
    {
        // The fields are zero-padded, so 9:05:03 becomes 09:05:03, as the clock draws it.
        return String.format("%02d:%02d:%02d", c.hour, c.minute, c.second);
    }

    @Test
    public void clockShowsThePhonesTimeAndTicksEverySecond() throws Exception
    {
        Graph g = Phone.open(true);
        CalendarCanvas c = g.clockScreen;
        int shown = c.hour * 3600 + c.minute * 60 + c.second;
        assertTrue(Math.abs(shown - LocalTime.now().toSecondOfDay()) <= 2);
        // The clock may tick while the screen is painted, so its time is read before and after.
        String before = clockText(c);
        Phone.Screen s = Phone.screen(g);
        assertTrue(s.shows(before) || s.shows(clockText(c)));
        // Waiting over a second guarantees at least one tick.
        Thread.sleep(1100);
        assertTrue(c.hour * 3600 + c.minute * 60 + c.second != shown);
    }

    @Test
    public void clockCarriesSecondsIntoMinutesAndHoursIntoMidnight() throws Exception
    {
        Graph g = Phone.start(true);
        CalendarCanvas c = g.clockScreen;
        c.hour = 23;
        c.minute = 59;
        c.second = 59;
        // Polls for at most 30 × 50 ms = 1.5 s. The splash is never passed, so the clock also runs
        // behind it.
        for (int i = 0; i < 30 && c.hour != 0; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(0, c.hour);
        assertEquals(0, c.minute);
        assertTrue(c.second <= 1);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Graph g = Phone.open(true);
        CalendarCanvas c = g.clockScreen;
        Phone.menu(g, "Выход");
        // Exit clears clockScreen, and the emulator no longer reports this MIDlet as current.
        assertNull(g.clockScreen);
        assertNotSame(g, Phone.current());
        // The ticker may finish the second it sleeps through, then stops.
        Thread.sleep(1100);
        int second = c.second;
        Thread.sleep(1100);
        assertEquals(second, c.second);
    }

    @Test
    public void restartBringsBackEntriesAndSettings() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.add(g, "Анна", 0, 0, 0);
        Phone.press(g, '1', '0');
        Phone.menu(g, "Графики");
        Phone.press(g, '7', '3');
        Phone.menu(g, "Шрифт");
        Phone.press(g, Canvas.UP, Canvas.FIRE);
        Phone.menu(g, "GMT");
        Phone.press(g, Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        // Every setting is checked before the splash is passed, so each value comes from the
        // stores.
        g = Phone.start(false);
        assertEquals(1, g.clockScreen.recordCount);
        assertEquals(1, g.symbolMode);
        assertEquals(1, g.weekdayRow);
        assertEquals(1, g.browsedSchedule);
        assertEquals(0, g.fontSize);
        // One hour per RIGHT press: two presses give offset 1, as four give +3 in SettingsTest.
        assertEquals(1, g.fixedZone);
        assertEquals(1, g.gmtOffset);
        Phone.press(g, '5');
        assertTrue(Phone.screen(g).shows("1. Анна: " + Phone.symbol(g, 0, Phone.today())));
    }
}

/*
 * Checks the day strips Graph paints: one entry's schedule with its brigade marked, the browsed
 * schedule with every brigade, and one row per entry. It also checks the letter/digit switch, the
 * weekday row, and the start date in far-off zones. Expected rows are built from clockScreen's
 * schedule tables and matched by Phone.Screen.row, which keeps only rows that start at the first
 * column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The day strips: an entry's schedule, browsing schedules, all entries, symbols and weekdays. */
public class StripTest
{
    private static final String[] MONTHS = {"январь", "февраль", "март", "апрель", "май", "июнь",
        "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
    /**
     * Monday comes first, so index DayOfWeek.getValue() - 1 names a day.
     */
    private static final String[] WEEKDAYS = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};

    /** The strip's rows for every brigade of schedule code, shifted by offset; returns their colours. */
    private static int[] brigadeRows(Graph g, Phone.Screen s, int code, int offset) throws Exception
    {
        int[] offsets = g.clockScreen.dayOffsets[code];
        int[] colours = new int[offsets.length];
        for (int b = 0; b < offsets.length; b++)
        {
            // Brigade b's row starts at today plus the shift offset plus that brigade's day offset
            // in the schedule.
            long first = Phone.today() + offset + offsets[b];
            java.util.List<int[]> rows = s.row(i -> Phone.symbol(g, code, first + i));
            assertEquals("brigade " + (b + 1), 1, rows.size());
            // Element 2 of a match is the colour of its first rectangle, which tells the marked
            // brigade from the others.
            colours[b] = rows.get(0)[2];
        }
        return colours;
    }

    private static boolean showsDaysFrom(Phone.Screen s, LocalDate first) throws Exception
    {
        return !s.row(i -> "" + first.plusDays(i).getDayOfMonth()).isEmpty();
    }

    private static boolean showsWeekdaysFrom(Phone.Screen s, LocalDate first) throws Exception
    {
        // The row starts at first's weekday and wraps, so a Saturday start gives Сб, Вс, Пн and
        // on.
        return !s.row(i -> WEEKDAYS[(first.getDayOfWeek().getValue() - 1 + i) % 7]).isEmpty();
    }

    @Test
    public void entryScheduleMarksItsBrigadeAndMovesByMonthAndWeek() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.add(g, "Анна", 0, 1, 2);
        Phone.press(g, Canvas.FIRE);
        LocalDate today = LocalDate.now();
        Phone.Screen s = Phone.screen(g);
        assertTrue(s.shows("" + today.getYear()));
        assertTrue(s.shows(MONTHS[today.getMonthValue() - 1]));
        assertTrue(showsDaysFrom(s, today));
        // The entry's own brigade, index 2, is drawn in 0x11EE, while the first brigade's row has
        // colour 0.
        assertEquals(0x11EE, brigadeRows(g, s, 0, 1)[2]);
        assertEquals(0, brigadeRows(g, s, 0, 1)[0]);
        Phone.press(g, Canvas.RIGHT);
        assertTrue(showsDaysFrom(Phone.screen(g), today.plusDays(7)));
        Phone.press(g, Canvas.LEFT, Canvas.DOWN);
        // DOWN moves by the current month's length: from 10 January it adds 31 days, reaching 10
        // February.
        LocalDate next = today.plusDays(today.lengthOfMonth());
        assertTrue(showsDaysFrom(Phone.screen(g), next));
        Phone.press(g, Canvas.UP);
        // UP steps back by the length of the month before next, so from 10 February it subtracts
        // January's 31 days.
        assertTrue(showsDaysFrom(Phone.screen(g), next.minusDays(next.minusMonths(1).lengthOfMonth())));
        Phone.press(g, '3');
        assertTrue(Phone.screen(g).shows("1. Анна"));
    }

    @Test
    public void browsingStepsSchedulesAndShiftsTheCycle() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.menu(g, "Графики");
        Phone.Screen s = Phone.screen(g);
        assertTrue(s.shows("1. 8-ми часовой"));
        brigadeRows(g, s, 0, 0);
        Phone.press(g, '7');
        s = Phone.screen(g);
        assertTrue(s.shows("2. 8-ми часовой"));
        brigadeRows(g, s, 1, 0);
        Phone.press(g, '9');
        s = Phone.screen(g);
        assertTrue(s.shows("2. 8-ми часовой(+1)"));
        brigadeRows(g, s, 1, 1);
        g = Phone.open(false);
        Phone.menu(g, "Графики");
        assertTrue(Phone.screen(g).shows("2. 8-ми часовой"));
    }

    @Test
    public void hashShowsOneRowPerEntry() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.press(g, '#');
        assertTrue(Phone.screen(g).shows("(пусто)"));
        Phone.add(g, "Анна", 0, 0, 0);
        Phone.add(g, "Олег", 1, 3, 2);
        Phone.press(g, '#');
        Phone.Screen s = Phone.screen(g);
        long day = Phone.today();
        assertEquals(1, s.row(i -> Phone.symbol(g, 0, day + i)).size());
        // The second entry's row starts at today plus its shift 3 plus brigade 2's day offset in
        // schedule 1.
        assertEquals(1, s.row(i -> Phone.symbol(g, 1, day + 3 + g.clockScreen.dayOffsets[1][2] + i)).size());
        assertFalse(s.shows("1. Анна"));
        Phone.press(g, '3');
        assertTrue(Phone.screen(g).shows("1. Анна"));
    }

    @Test
    public void keyOneSwitchesLettersAndDigitsAndIsRemembered() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.add(g, "Анна", 0, 0, 0);
        Phone.add(g, "Олег", 7, 0, 0);
        long day = Phone.today();
        int[] cycle = g.clockScreen.shiftCycles[7];
        String daily = cycle[(int) (day % cycle.length)] == 1 ? "P" : "*";
        Phone.Screen s = Phone.screen(g);
        // Schedule 0's cycle has 16 days; its value indexes the symbol string, with 0 giving the
        // day-off mark.
        assertTrue(s.shows("1. Анна: " + "*НДВ".charAt(g.clockScreen.shiftCycles[0][(int) (day % 16)])));
        assertTrue(s.shows("2. Олег: " + daily));
        Phone.press(g, '1');
        g = Phone.open(false);
        s = Phone.screen(g);
        // After '1' and a restart, the same cycle value picks a digit instead of a letter.
        assertTrue(s.shows("1. Анна: " + "*123".charAt(g.clockScreen.shiftCycles[0][(int) (day % 16)])));
        assertTrue(s.shows("2. Олег: " + daily.replace('P', '1')));
    }

    @Test
    public void keyZeroShowsWeekdaysAndIsRemembered() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.menu(g, "Графики");
        assertFalse(showsWeekdaysFrom(Phone.screen(g), LocalDate.now()));
        Phone.press(g, '0');
        assertTrue(showsWeekdaysFrom(Phone.screen(g), LocalDate.now()));
        g = Phone.open(false);
        Phone.menu(g, "Графики");
        assertTrue(showsWeekdaysFrom(Phone.screen(g), LocalDate.now()));
    }

    @Test
    public void stripFollowsTheLocalDateFarEastAndWestOfGmt() throws Exception
    {
        TimeZone phone = TimeZone.getDefault();
        try
        {
            // Far east of GMT the local date can be a day ahead of UTC's, so the strip must follow
            // the default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            Graph g = Phone.open(true);
            Phone.press(g, '0');
            Phone.menu(g, "Графики");
            Phone.Screen s = Phone.screen(g);
            assertTrue(showsWeekdaysFrom(s, LocalDate.now()));
            brigadeRows(g, s, 0, 0);
        }
        finally
        {
            // Restoring the default zone before the next start lets later tests see the phone's
            // own zone.
            TimeZone.setDefault(phone);
        }
        // The restart reads keys 7 and 8 back, and the strip then starts at the date at UTC−11.
        new SettingsStore().writeString((byte) 7, "-11");
        new SettingsStore().writeString((byte) 8, "1");
        Graph g = Phone.open(false);
        Phone.menu(g, "Графики");
        assertTrue(showsWeekdaysFrom(Phone.screen(g), LocalDate.now(ZoneId.of("-11:00"))));
    }
}

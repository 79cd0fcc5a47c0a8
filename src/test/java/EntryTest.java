/*
 * Drives Graph's entry list, entry editor and delete prompt through Phone's keys and taps, then
 * checks the painted screen, clockScreen.records and the "dGr" store. Each test starts from wiped
 * stores, and a restart with Phone.start(false) shows what was stored loading back field by field.
 * Editor rows run name, schedule, shift, brigade, then the row whose FIRE saves, so Phone.add's
 * RIGHT counts become the code, offset and brigade fields. The last test swaps the emulator's
 * record store manager and restores it in its finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** The entry list, the editor and the "dGr" store. */
public class EntryTest
{
    /**
     * The two entries differ in every field: code 2, offset 1 and brigade 3 for the first, and 0,
     * 0 and 1 for the second, as assertEntry expects.
     */
    private static Graph withTwoEntries() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.add(g, "Анна", 2, 1, 3);
        Phone.add(g, "Bob", 0, 0, 1);
        return g;
    }

    private static void assertEntry(Graph g, int index, String name, int code, int shift, int brigade)
    {
        // The direct cast means an index past recordCount fails with an exception, not an
        // assertion.
        TextEntry e = (TextEntry) g.clockScreen.records.elementAt(index);
        assertEquals(name, e.text);
        assertEquals(code, e.code);
        assertEquals(shift, e.offset);
        assertEquals(brigade, e.brigade);
    }

    private static int storedRecords() throws Exception
    {
        // With create false, a store that was never saved throws RecordStoreNotFoundException.
        // Closing in finally keeps the store's open count balanced between tests.
        RecordStore store = RecordStore.openRecordStore("dGr", false);
        try
        {
            return store.getNumRecords();
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    @Test
    public void listShowsTodaysSymbolAndUpDownOrTapSelects() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.add(g, "Анна", 0, 0, 0);
        Phone.add(g, "Олег", 0, 2, 1);
        Phone.Screen s = Phone.screen(g);
        assertTrue(s.shows("1. Анна: " + Phone.symbol(g, 0, Phone.today()) + " из 3"));
        // Shift 2 and brigade 1 move the second entry's schedule-0 cycle by 2 + 8 days, so its
        // symbol is the one ten days after today's.
        assertTrue(s.shows("2. Олег: " + Phone.symbol(g, 0, Phone.today() + 2 + 8) + " из 3"));
        assertTrue(s.selected("1. Анна"));
        Phone.press(g, Canvas.DOWN);
        assertTrue(Phone.screen(g).selected("2. Олег"));
        // DOWN on the last row wraps to the first, and UP below wraps back to the last.
        Phone.press(g, Canvas.DOWN);
        assertTrue(Phone.screen(g).selected("1. Анна"));
        Phone.press(g, Canvas.UP);
        assertTrue(Phone.screen(g).selected("2. Олег"));
        Phone.tap(g, "1. Анна");
        assertTrue(Phone.screen(g).selected("1. Анна"));
    }

    @Test
    public void addedEntriesAreListedAndStoredAndCancelAddsNothing() throws Exception
    {
        Graph g = withTwoEntries();
        Phone.menu(g, "Добавить");
        Phone.press(g, Canvas.FIRE);
        Phone.name(g, "Лишний");
        // UP from the name row wraps to the editor's cancel row, so FIRE leaves without adding.
        Phone.press(g, Canvas.UP, Canvas.FIRE);
        assertSame(g.clockScreen, Display.getDisplay(g).getCurrent());
        Phone.Screen s = Phone.screen(g);
        // Element 1 of a find result is the vertical position, so the first entry must be painted
        // above the second.
        assertTrue(s.find("1. Анна").get(0)[1] < s.find("2. Bob").get(0)[1]);
        assertFalse(s.shows("Лишний"));
        assertEquals(2, storedRecords());
        Graph next = Phone.start(false);
        assertEquals(2, next.clockScreen.recordCount);
        assertEntry(next, 0, "Анна", 2, 1, 3);
        assertEntry(next, 1, "Bob", 0, 0, 1);
    }

    @Test
    public void editedEntryIsSavedOverItsOwnRecord() throws Exception
    {
        Graph g = withTwoEntries();
        Phone.press(g, Canvas.DOWN);
        Phone.menu(g, "Изменить");
        Phone.Screen editor = Phone.screen(g);
        assertTrue(editor.shows("Имя: Bob"));
        // The editor shows brigade one higher than the stored field, so stored brigade 1 reads as
        // 2.
        assertTrue(editor.shows("Бригада: 2"));
        // DOWN and RIGHT make code 1, two DOWNs reach the brigade row and RIGHT makes brigade 2,
        // then DOWN and FIRE save.
        Phone.press(g, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE);
        assertTrue(Phone.screen(g).shows("2. Bob: "));
        // There are still two records, so the edit overwrote the entry's record instead of
        // appending one.
        assertEquals(2, storedRecords());
        Graph next = Phone.start(false);
        assertEntry(next, 0, "Анна", 2, 1, 3);
        assertEntry(next, 1, "Bob", 1, 0, 2);
    }

    @Test
    public void deleteAsksAndOnlyYesRemovesFromListAndStore() throws Exception
    {
        Graph g = withTwoEntries();
        Phone.menu(g, "Удалить");
        assertTrue(Phone.screen(g).shows("Удалить график Анна"));
        // FIRE alone dismisses the prompt; deleting needs LEFT first.
        Phone.press(g, Canvas.FIRE);
        assertEquals(2, g.clockScreen.recordCount);
        Phone.menu(g, "Удалить");
        Phone.press(g, Canvas.LEFT, Canvas.FIRE);
        Phone.Screen s = Phone.screen(g);
        assertTrue(s.shows("1. Bob"));
        assertFalse(s.shows("Анна"));
        assertEquals(1, storedRecords());
        Graph next = Phone.start(false);
        assertEquals(1, next.clockScreen.recordCount);
        assertEntry(next, 0, "Bob", 0, 0, 1);
    }

    @Test
    public void editorAnswersTaps() throws Exception
    {
        Graph g = Phone.open(true);
        Phone.tap(g, "М");
        Phone.tap(g, "Добавить");
        assertSame(g.editScreen, Display.getDisplay(g).getCurrent());
        Phone.tap(g, "Имя:");
        assertSame(g.nameForm, Display.getDisplay(g).getCurrent());
        Phone.name(g, "Вера");
        Phone.tap(g, "график: 1");
        Phone.tap(g, "+");
        Phone.tap(g, "+");
        // Two + and one - leave the schedule code at 1.
        Phone.tap(g, "-");
        Phone.tap(g, "Бригада: 1");
        Phone.tap(g, "+");
        Phone.tap(g, "ОК");
        assertEntry(g, 0, "Вера", 1, 0, 1);
        Phone.tap(g, "М");
        Phone.tap(g, "Добавить");
        Phone.tap(g, "Отмена");
        assertEquals(1, g.clockScreen.recordCount);
    }

    @Test
    public void listAddAndDeleteGoOnWhenTheStoreCannotOpen() throws Exception
    {
        Phone.start(false);
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        // Only "dGr" fails to open; "setGr" still goes through the in-memory manager.
        phone.setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException
            {
                if (name.equals("dGr"))
                {
                    throw new RecordStoreNotFoundException(name);
                }
                return super.openRecordStore(name, create);
            }
        });
        try
        {
            Graph g = Phone.open(false);
            // With no store to read, the list starts empty; add and delete must still update it
            // although no write can succeed.
            assertTrue(Phone.screen(g).shows("(пусто)"));
            Phone.add(g, "Анна", 0, 0, 0);
            assertTrue(Phone.screen(g).shows("1. Анна"));
            Phone.menu(g, "Удалить");
            Phone.press(g, Canvas.LEFT, Canvas.FIRE);
            assertTrue(Phone.screen(g).shows("(пусто)"));
        }
        finally
        {
            // All tests share one emulator, so the failing manager must not outlive this test.
            phone.setRecordStoreManager(stores);
        }
    }
}

/*
 * Runs a shift calendar on a phone screen. It loads saved entries from the record store "dGr" into
 * records and shows either a list with each entry's shift symbol for the displayed date, or a
 * strip of days with one symbol row per shift or per entry, with pop-up menus drawn over it. A
 * symbol comes from adding the epoch day number, an offset, the column and the shift's dayOffsets
 * value, then indexing that schedule's shiftCycles row by the sum modulo its length. Keys pass
 * through handleKey, which handles number keys itself and sends the rest to handleAction as game
 * actions; pointerPressed turns taps into the same key codes, menu picks or list rows. The mode
 * flags are shared by these handlers and paint; settings are saved through the Graph object's
 * writeString, and entries are written back to the store when added, changed or deleted.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shift-schedule calendar. Each saved entry names a schedule (code), a cycle offset and one of
 * that schedule's shifts (brigade).
 */
public final class CalendarCanvas extends Canvas
{
    /**
     * Canvas size, read again on every paint; settings.screenWidth and screenHeight receive the
     * same values at that point.
     */
    private int		  width;
    private int		  height;
    /**
     * Width of one day column: the width of "22" plus 2 pixels. columns is how many whole cells
     * fit across, and halfCell is the x offset of a cell's center; for example a 176-pixel screen
     * with 14-pixel cells gives 12 columns centered at 7, 21, 35 and so on.
     */
    private int		  cellWidth;
    private int		  columns;
    private int		  halfCell;
    /**
     * Running y position of the next text line; paint resets it to 0 and moves it down one line at
     * a time.
     */
    private int		  cursorY;
    /**
     * Shared loop counter in paint; while the strip crosses a month end it also briefly holds the
     * x position of the month divider.
     */
    private int		  rowIndex;
    /**
     * Shared record counter: a 1-based record ID while loading, and a 0-based list index in paint
     * and while rewriting the store.
     */
    private int		  recordIndex;
    /**
     * Indexed by Calendar.MONTH, so index 0 is the first month.
     */
    private String[] monthNames = {"январь",
            "февраль",
            "март",
            "апрель",
            "май",
            "июнь",
            "июль",
            "август",
            "сентябрь",
            "октябрь",
            "ноябрь",
            "декабрь"};
    /**
     * Indexed by (dayNumber + 3) % 7 in the weekday row of paint.
     */
    private String[] weekdayNames = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
    /**
     * Order matters: the FIRE switch in handleAction runs items by index 0 to 7, and menuIndex
     * wraps over this length.
     */
    private String[] menuItems = {
        "Добавить",
        "Изменить",
        "Удалить",
        "Графики",
        "Шрифт",
        "GMT",
        "об Авторе",
        "Выход"
    };
    private String[] fontSizes = {"Мелкий", "Средний", "Крупный"};
    /**
     * Zone menu items; the first is rewritten to the current offset label whenever gmtOffset
     * changes or the zone is set up.
     */
    private String[] gmtLabels = {"", "без GMT"};
    /**
     * Clock fields shown in the header. They are package-private and are set here whenever
     * timeCalendar is rebuilt.
     */
    int		  hour;
    int		  minute;
    int		  second;
    /**
     * Date of displayCalendar, copied at the start of each paint; the month-step keys rely on
     * month and daysInMonth as left by the last paint.
     */
    private int		  day;
    private int		  month;
    private int		  year;
    /**
     * Line height of the loaded font, set in paint; pointerPressed divides by it to map y to list
     * rows and menu items.
     */
    private int		  lineHeight;
    /**
     * Epoch day number minus one. It is the base index into every shift cycle and, modulo 7, gives
     * the weekday of the first strip column.
     */
    private int		  startWeekday;
    /**
     * Number of loaded entries. Loading and add keep it in step with records, and the delete path
     * recounts it; list drawing, tap mapping and selection wrap use it instead of the Vector size.
     */
    int	      recordCount;
    /**
     * Length byte of the record being loaded, which is also the offset of the fields after the
     * name.
     */
    private int 	  nameLength;
    /**
     * Highlighted main-menu item; UP and DOWN wrap it over menuItems, and FIRE runs the matching
     * case in handleAction.
     */
    private int 	  menuIndex;
    /**
     * Index of the highlighted entry in records. It picks the entry for editing, deleting and the
     * entry strip, and is package-private.
     */
    int      	          selectedIndex;
    /**
     * Selected zone-menu item: 0 is the offset line, where LEFT and RIGHT change gmtOffset, and 1
     * is the second label. It is kept as the opposite of settings.fixedZone.
     */
    private int 	  timeZoneMode;
    /**
     * Delete dialog choice, 1 or 2; LEFT and RIGHT replace it with 3 minus its value, and only 1
     * deletes.
     */
    private int 	  confirmChoice;
    /**
     * Whole days since the epoch for the displayed date, in the calendar's own zone.
     */
    private long	  dayNumber;
    /**
     * menuOpen and the two sub-menu flags decide which overlay paint draws; detailOpen shows the
     * strip for one schedule with a row per shift.
     */
    private boolean	  menuOpen;
    private boolean	  detailOpen;
    boolean	  running;
    private boolean	  sizeMenuOpen;
    private boolean	  zoneMenuOpen;
    /**
     * True when the open strip belongs to a saved entry rather than the browsed schedule; the
     * strip then uses the entry's offset, and keys 7 and 9 do nothing.
     */
    private boolean	  entryMode;
    /**
     * Shows the strip with one row per saved entry; toggled by the # key.
     */
    private boolean	  selectMode;
    /**
     * While set, paint shows the delete dialog instead of the list and LEFT, RIGHT and FIRE act on
     * that dialog.
     */
    private boolean	  deleteMode;
    /**
     * Scratch values for the day number and weekday of the column being drawn; handleAction also
     * reuses weekdayValue for the length of the previous month.
     */
    private int 	  dayValue;
    private int 	  weekdayValue;
    /**
     * Schedule code that symbolFor reads. paint and the handlers set it before drawing, because
     * symbolFor takes no schedule argument of its own.
     */
    private int 	  typeIndex;
    /**
     * Cycle offset added to the strip rows: the selected entry's offset in entryMode, dayShift
     * otherwise, and each entry's own offset in the per-entry strip.
     */
    private int 	  offset;
    /**
     * Top of the touch button bar, set in paint; pointerPressed treats any tap below it as a
     * button press.
     */
    private int		  bottomY;
    /**
     * Hit box of the last drawn menu, stored by drawMenu and read by pointerPressed.
     */
    private int 	  menuLeft;
    private int 	  menuRight;
    private int 	  menuBottom;
    private int 	  menuTop;
    /**
     * Touch button widths, set in paint and used again by pointerPressed to find which button was
     * tapped.
     */
    private int 	  buttonWidth;
    private int 	  leftButtonWidth;
    /**
     * dayShift - сдвиг цикла при просмотре графиков
     */
    private int dayShift;
    /**
     * Set by a menu tap so the next paint confirms the pick as FIRE.
     */
    private boolean repaintPending = false;
    /**
     * Shared application object holding the user settings, the font, the other screens and the
     * drawing helpers used here.
     */
    Graph settings;
    /**
     * Saved entries as TextEntry objects in record-ID order: the entry at index i is stored as
     * record i + 1.
     */
    Vector records;
    private byte[] recordBytes;
    /**
     * Scratch entry reused by loading, add and the delete rebuild.
     */
    TextEntry entry;
    /**
     * Opened only for the length of a load, save or rebuild and set back to null afterwards.
     */
    RecordStore	store;
    /**
     * Month lengths indexed from 0; paint rewrites the February cell from the displayed year
     * before using it.
     */
    private int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * shiftCycles содержит для каждого графика повторяющийся по дням цикл смен
     * (0 - выходной, 1..4 - номер символа смены)
     */
    int[][] shiftCycles = {
        {0, 1, 1, 1, 1, 0, 2, 2, 2, 2, 0, 3, 3, 3, 3, 0},
        {0, 2, 2, 3, 3, 0, 1, 1},
        {0, 4, 1, 3, 2, 0, 3, 2, 4, 1},
        {2, 1, 0, 0},
        {2, 1, 0, 0},
        {0, 2, 2, 0, 1, 1, 0, 0},
        {0, 2, 2, 0, 0, 1, 1, 0},
        {1, 0, 0, 0},
        {1, 0, 0},
        {1, 1, 1, 0, 3, 3, 3, 0, 2, 2, 2, 0},
        {0, 1, 1},
        {2, 2, 1, 1, 0, 0},
        {0, 0, 0, 1, 1, 1},
        {1, 1, 0, 0, 0, 0},
        {0, 1, 1, 1, 1, 0, 2, 2, 2, 2, 0, 3, 3, 3, 3, 0},
        {2, 2, 1, 1, 0, 0, 0, 0},
        {2, 1, 0, 0, 0},
        {2, 1, 0, 0},
        {1, 1, 1, 0, 0, 0, 2, 2, 2, 0, 0, 0},
        {1, 1, 0, 0, 2, 2, 0, 3, 3, 0},
        {4, 4, 4, 0, 3, 3, 3, 0, 2, 2, 2, 0},
        {1, 1, 3, 3, 2, 2, 0, 0},
        {2, 2, 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 2, 0},
        {1, 1, 1, 1, 0, 0, 2, 2, 2, 2, 0, 0},
        {3, 3, 3, 3, 0, 2, 2, 2, 2, 0, 0, 1, 1, 1, 1, 0},
        {0, 0, 1, 1},
        {2, 2, 0, 0, 3, 3, 0, 1, 1, 0},
        {0, 3, 3, 3, 0, 0, 2, 2, 2, 0, 0, 1, 1, 1, 0},
        {1, 1, 2, 2, 3, 3, 0, 0},
        {2, 1, 0, 0},
        {2, 0, 1, 0, 0, 0},
        {0, 3, 3, 3, 0, 0, 1, 1, 1, 0, 0, 2, 2, 2, 0},
        {2, 0, 1, 0, 0}
    };
    /*
     * dayOffsets содержит для каждого графика смещения цикла
     * для каждой смены (строки) графика
     */
    int[][] dayOffsets = {
        {0, 8, 4, -4},
        {-1, 1, 3, 5},
        {5, 1, -1, 7, 3},
        {0, 2, 1, -1},
        {0, 2, -1, 1},
        {0, 4, -2, 2},
        {1, 5, -1, 3},
        {0, -1, -2, -3},
        {0, -1, -2},
        {0, -3, 6, 3},
        {0, 1, 2},
        {0, 2, 4},
        {0, 3},
        {0, 4, 2},
        {0, 4, 8, -4},
        {0, 6, 4, 2},
        {0, 3, 1, 2, 4},
        {0, 1, 2, 3},
        {0, 6, 3, 9},
        {0, 2, 4, 6, 8},
        {9, 3, 6, 0},
        {1, 3, 5, 7},
        {4, 11},
        {3, 11, 7},
        {6, -2, -6, 2},
        {0, 2},
        {0, -2, 2, -4, 4},
        {0, -3, -6, 3, 6},
        {4, -2, 0, 2},
        {3, 2, 1, 0},
        {6, 5, 4, 3, 2, 1},
        {2, 11, 8, -1, 5},
        {7, 4, 3, 6, 5}
    };
    /**
     * Indexed by schedule code, like shiftCycles. A value above 0 is shown after the shift symbol
     * as " из N".
     */
    private int[] entryCounts = {3, 3, 4, 2, 2, 2, 2, 0, 0, 3, 0, 2, 0, 0, 3, 0, 2, 2, 2,
            3, 4, 3, 2, 2, 3, 0, 3, 3, 3, 2, 2, 3, 2};
    /**
     * Indexed by schedule code. It picks the repeatLabels text and, in symbolMode 0, which symbol
     * set symbolFor uses.
     */
    private int[] typeLabelIndex = {0, 0, 1, 2, 2, 2, 2, 3, 3, 0, 4, 2, 4, 4, 0,
            2, 2, 2, 2, 0, 1, 0, 2, 2, 0, 4, 0, 0, 0, 2, 2, 0, 2};
    /**
     * Text placed before " часовой" in the one-schedule strip title, chosen through
     * typeLabelIndex.
     */
    private String[] repeatLabels = {"8-ми", "6-ти", "12-ти", "24-х", "не "};
    /**
     * Four shift symbols that symbolFor returns for cycle values 1 to 4; symbolFor rebuilds them
     * on every call.
     */
    private char[] digits = {(char) 0x31, (char) 0x32, (char) 0x33, (char) 0x34};
    /**
     * Date at the left edge of the strip; navigation moves it by whole days, and paint reads its
     * date and zone.
     */
    private Calendar displayCalendar;
    /**
     * Source of the clock fields, built with the same zone rule as displayCalendar.
     */
    private Calendar timeCalendar;
    
    
    /**
     * Builds the canvas from the shared settings: picks the zone for both calendars, turns on
     * full-screen mode on MIDP 2.0, reads every record into records, then seeds the clock fields
     * and starts the ticker. The store is closed again at the end, so later saves open it on their
     * own.
     */
    CalendarCanvas(Graph graph)
    {
        this.settings = graph;
        this.records = new Vector();
        // All overlays and strip views start closed, so the first paint shows the entry list.
        this.deleteMode = false;
        this.zoneMenuOpen = false;
        this.detailOpen = false;
        this.menuOpen = false;
        this.entryMode = false;
        this.selectMode = false;
        this.running = true;
        this.selectedIndex = 0;
        // Inverse of the fixedZone = 1 - timeZoneMode assignment used when the zone menu is
        // confirmed.
        this.timeZoneMode = (this.settings.fixedZone == 0) ? 1 : 0;
        // Offset label for the zone menu and the zone ID: gmtOffset 3 gives "+3:00" and zone
        // "GMT+3:00", while -5 gives "-5:00" because the minus comes from the number itself.
        this.gmtLabels[0] = ((this.settings.gmtOffset > 0) ? "+" : "") + this.settings.gmtOffset+":00";
        // fixedZone 1 uses that fixed offset; any other value uses the device's default zone.
        if (this.settings.fixedZone == 1)
        {
            this.displayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
        }
        else
        {
            this.displayCalendar = Calendar.getInstance();
        }
        if (this.settings.fixedZone == 1)
        {
            this.timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
        }
        else
        {
            this.timeCalendar = Calendar.getInstance();
        }
        this.settings.midpVersion = 1;
        try
        {
            // midpVersion becomes 2 only if the profile property contains "MIDP-2.0" and
            // full-screen mode is set. A null property or any exception thrown here leaves it at 1.
            if(System.getProperty("microedition.profiles").indexOf("MIDP-2.0")>=0)
            {
                setFullScreenMode(true);
                this.settings.midpVersion = 2;
            }
        }
        catch(Exception ignored){}
        // Stored for paint, which draws touch buttons instead of the key hint when this is true.
        this.settings.hasPointerEvents = hasPointerEvents();
        try
        {
            // Opened with create set, so a first run gets an empty store instead of an error.
            this.store = RecordStore.openRecordStore("dGr", true);
        }
        catch (RecordStoreException ignored)
        {
        }
        try
        {
            // If the store could not be opened, store is still null, and the NullPointerException
            // thrown here counts as an empty store.
            this.recordCount = store.getNumRecords();
        }
        catch (Exception e)
        {
            this.recordCount = 0;
        }
        // Records are read as IDs 1 to recordCount; the delete path rebuilds the store so the
        // remaining records again have consecutive IDs from 1.
        this.recordIndex = 1;
        while (this.recordIndex <= this.recordCount)
        {
            try
            {
                this.recordBytes = this.store.getRecord(this.recordIndex);
                this.entry = new TextEntry();
                // The record starts with the name's byte length, followed by the UTF-8 name and
                // then the code, offset and brigade bytes. See recordBytesOf.
                this.nameLength = this.recordBytes[0];
                try
                {
                    // Decodes the nameLength bytes that follow the length byte as UTF-8.
                    this.entry.text = new String(this.recordBytes, 1, this.nameLength, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    // Falls back to the name "none" if the platform has no UTF-8 decoder.
                    this.entry.text = "none";
                }
                // The three fields follow the name directly; a 3-byte name puts code, offset and
                // brigade at indexes 4, 5 and 6.
                this.entry.code = this.recordBytes[this.nameLength + 1];
                this.entry.offset = this.recordBytes[this.nameLength + 2];
                this.entry.brigade = this.recordBytes[this.nameLength + 3];
                this.records.addElement(this.entry);
            }
            catch (RecordStoreException e)
            {
                // A record that can't be read ends the load: the count is cut to the entries
                // already read, so after the increment the loop condition fails.
                this.recordCount = this.recordIndex - 1;
            }
            this.recordIndex++;
        }
        try
        {
            // Closing may throw, including when store is null; the error is ignored and the
            // reference is dropped below.
            this.store.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
        this.store = null;
        // The offset label and both calendars are set again after loading, by the same rule as
        // above.
        this.gmtLabels[0] = ((this.settings.gmtOffset > 0) ? "+" : "") + this.settings.gmtOffset+":00";
        if(this.settings.fixedZone == 1)
        {
            this.displayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
        }
        else
        {
            this.displayCalendar = Calendar.getInstance();
        }
        if (this.settings.fixedZone == 1)
        {
            this.timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
        }
        else
        {
            this.timeCalendar = Calendar.getInstance();
        }
        // Seeds the clock fields so the header has a time on the first paint.
        this.hour = this.timeCalendar.get(Calendar.HOUR_OF_DAY);
        this.minute = this.timeCalendar.get(Calendar.MINUTE);
        this.second = this.timeCalendar.get(Calendar.SECOND);
        // Started last, once records and the clock fields are ready.
        new ClockTicker(this).start();
    }
    
    /**
     * Draws one frame: the clock header, then the entry list or a day strip, then any open menu,
     * then the touch buttons. It also copies the displayed date into day, month and year and
     * recomputes the layout sizes, which the key and tap handlers read afterwards.
     */
    protected final void paint(Graphics graphics)
    {
        this.day = this.displayCalendar.get(Calendar.DAY_OF_MONTH);
        this.month = this.displayCalendar.get(Calendar.MONTH);
        this.year = this.displayCalendar.get(Calendar.YEAR);
        this.settings.screenWidth = this.width = this.getWidth();
        this.settings.screenHeight = this.height = this.getHeight();
        // fontSize is kept in 0..2 by the font menu. 1 and 2 load sizes 8 and 9, and anything
        // else loads 7.
        if (this.settings.fontSize == 1)
        {
            this.settings.font.loadFont(8);
        }
        else if (this.settings.fontSize == 2)
        {
            this.settings.font.loadFont(9);
        }
        else
        {
            this.settings.font.loadFont(7);
        }
        // The left button is as wide as "M" plus 5 pixels, and the rest of the width is split into
        // five equal buttons; pointerPressed uses the same numbers.
        this.leftButtonWidth = this.settings.font.measureText("M") + 5;
        this.buttonWidth = (this.width - this.leftButtonWidth) / 5;
        // Fills the background, then draws a one-pixel border just inside the screen edge.
        graphics.setColor(0xC8DEDE);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0x11EE);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
        this.cursorY = 0;
        this.lineHeight = this.settings.font.getLineHeight();
        this.cellWidth = this.settings.font.measureText("22") + 2;
        this.columns = this.width / this.cellWidth;
        this.halfCell = this.cellWidth / 2;
        // Whole days since the epoch in the calendar's own zone: getTime() is a UTC instant, so
        // the zone's offset on this date is added first. Example: 172800000 ms divided by
        // 86400000 gives day 2.
        this.dayNumber = (this.displayCalendar.getTime().getTime() +
            this.displayCalendar.getTimeZone().getOffset(1, this.year, this.month, this.day,
                this.displayCalendar.get(Calendar.DAY_OF_WEEK),
                this.displayCalendar.get(Calendar.HOUR_OF_DAY) * 3600000))/86400000L;
        // Epoch day 0 was a Thursday, so (startWeekday + i) % 7 is 1 or 2 on Saturdays and
        // Sundays, the day numbers drawn in red below.
        this.startWeekday = (int)dayNumber-1;
        /**
         * цвет текста в заголовке времени
         */
        graphics.setColor(0xFF);
        // Right-aligned at the screen width on the top line; twoDigits pads values below 10, so
        // 7:05:09 shows as 07:05:09.
        this.settings.font.drawAligned(graphics,
            this.width,
            this.cursorY,
            this.twoDigits(this.hour) + ":" + this.twoDigits(this.minute) + ":" + this.twoDigits(this.second),
            6,
            1);
        this.cursorY += this.lineHeight;
        // The list is drawn only when neither strip view is open; a pending delete replaces it
        // with the confirmation dialog.
        if (!this.detailOpen && !this.selectMode)
        {
            if (this.deleteMode)
            {
                // The dialog names the entry at selectedIndex; the menu sets deleteMode only when
                // recordCount is above 0.
                this.settings.drawDialog(graphics, this.width - 20, 0xC0C8FF, 6,
                    this.confirmChoice, "Удалить график " +
                    ((TextEntry) this.records.elementAt(this.selectedIndex)).text);
            }
            else
            {
                // Without a touch screen a key hint is drawn at the bottom right instead of
                // buttons.
                if (!this.settings.hasPointerEvents)
                {
                    this.settings.font.drawAligned(graphics,
                        this.width,
                        this.height - 2,
                        "3 - меню",
                        6,
                        2);
                }
                if (this.recordCount == 0)
                {
                    this.settings.font.drawAligned(graphics, this.width / 2, 55, "(пусто)", 4, 3);
                }
                else
                {
                    this.settings.font.setAlignment(5, 1);
                    graphics.setColor(0xDD5555);
                    // The highlight bar sits one line below the clock header at row selectedIndex;
                    // with a 12-pixel line and selectedIndex 2 it starts at y = 1 + 24 + 12 = 37.
                    graphics.fillRect(1,
                        1+this.lineHeight*this.selectedIndex+this.lineHeight,
                        this.width - 4,
                        this.lineHeight);
                    graphics.setColor(0);
                    this.rowIndex = 0;
                    while (this.rowIndex < this.recordCount)
                    {
                        // Each row shows the entry's shift for the displayed date, using the same
                        // index sum as the strip with column 0, followed by " из N" when
                        // entryCounts has a count.
                        this.typeIndex = ((TextEntry) this.records.elementAt(this.rowIndex)).code;
                        this.settings.font.drawText(graphics, 2, this.cursorY,
                            "" + (rowIndex+1) + ". " + ((TextEntry) this.records.elementAt(this.rowIndex)).text +
                            ": " + this.symbolFor(this.startWeekday +
                                ((TextEntry) this.records.elementAt(this.rowIndex)).offset +
                                this.dayOffsets[this.typeIndex][((TextEntry) this.records.elementAt(this.rowIndex)).brigade]) +
                            ((this.entryCounts[this.typeIndex] > 0) ?
                                " из " + this.entryCounts[this.typeIndex] :
                                ""));
                        this.cursorY += this.lineHeight;
                        this.rowIndex++;
                    }
                }
            }
        }
        else
        {
            // entryMode takes the selected entry's offset; the browsed schedule uses dayShift,
            // which key 9 advances.
            this.offset = this.entryMode ? ((TextEntry) this.records.elementAt(this.selectedIndex)).offset : this.dayShift;
            if (this.detailOpen)
            {
                // Title for the one-schedule strip: the schedule number counted from 1, the label
                // chosen through typeLabelIndex and, when the offset is above 0, that offset in
                // brackets, such as "(+3)".
                this.settings.font.drawAligned(graphics,
                    this.width / 2,
                    this.cursorY,
                    "" + (typeIndex + 1) + ". " +
                    this.repeatLabels[this.typeLabelIndex[this.typeIndex]] +
                    " часовой" + ((this.offset > 0) ? "(+" + this.offset + ")" : ""),
                    4,
                    1);
            }
            graphics.setColor(0x0);
            this.cursorY += this.lineHeight;
            // February is reset to 28 each frame and raised to 29 for leap years: divisible by 4
            // and not by 100 unless also by 400.
            this.daysInMonth[1] = 28;
            if (this.year % 4 == 0 && (this.year % 100 != 0 || this.year % 400 == 0))
            {
                this.daysInMonth[1] = 29;
            }
            // The strip runs past the month's end when the first day plus the column count exceeds
            // the month length; for day 25 of a 30-day month with 12 columns, 25 + 12 > 30.
            if (this.day + this.columns > this.daysInMonth[this.month])
            {
                // x of the divider between months: in that example (30 - 25 + 1) * cellWidth, six
                // cells in, or x = 84 with 14-pixel cells.
                this.rowIndex = (this.daysInMonth[this.month] - this.day + 1) * this.cellWidth;
                // A strip that crosses out of month 11 also crosses a year, so the year line is
                // split at the divider with the next year on the right.
                if (this.month == 11)
                {
                    graphics.drawLine(this.rowIndex,
                        this.cursorY - 1,
                        this.rowIndex,
                        this.cursorY + this.lineHeight - 1);
                    this.settings.font.drawAligned(graphics,
                        this.rowIndex - 2,
                        this.cursorY,
                        "" + this.year,
                        6,
                        1);
                    this.settings.font.drawAligned(graphics,
                        this.rowIndex + 2,
                        this.cursorY,
                        "" + (this.year + 1),
                        5,
                        1);
                }
                else
                {
                    this.settings.font.drawAligned(graphics, this.width / 2, this.cursorY, "" + this.year, 4, 1);
                }
                this.cursorY += this.lineHeight;
                // The divider runs down through the month-name line, the day row, one row per
                // schedule shift and, when weekdayRow is 1, the weekday row.
                graphics.drawLine(this.rowIndex,
                    this.cursorY - 1,
                    this.rowIndex,
                    this.cursorY + (2 + this.dayOffsets[this.typeIndex].length + this.settings.weekdayRow) * this.lineHeight + 5);
                // Month names sit on either side of the divider; (month + 1) % 12 wraps month 11
                // to month 0.
                this.settings.font.drawAligned(graphics,
                    this.rowIndex - 2,
                    this.cursorY,
                    "" + this.monthNames[this.month],
                    6,
                    1);
                this.settings.font.drawAligned(graphics,
                    this.rowIndex + 2,
                    this.cursorY,
                    "" + this.monthNames[(this.month + 1) % 12],
                    5,
                    1);
                this.cursorY += this.lineHeight + 2;
                for (this.rowIndex = 0; this.rowIndex < this.columns; this.rowIndex++)
                {
                    // Day numbers past the month's end restart from 1: in the example, column 6
                    // gives 31 - 30 = 1.
                    this.dayValue = this.day + this.rowIndex;
                    if (this.dayValue > this.daysInMonth[this.month])
                    {
                        this.dayValue -= this.daysInMonth[this.month];
                    }
                    this.weekdayValue = (this.startWeekday + this.rowIndex) % 7;
                    // цвет выходных в верхней строке месяца
                    if (this.weekdayValue == 1 || this.weekdayValue == 2)
                    {
                        graphics.setColor(0xFF1111);
                    }
                    this.settings.font.drawAligned(graphics,
                        this.halfCell + this.rowIndex * this.cellWidth,
                        this.cursorY,
                        "" + this.dayValue,
                        4,
                        1);
                    graphics.setColor(0);
                }
            }
            else
            {
                // The whole strip lies in one month, so the year and month name are centered on
                // two lines and the day numbers need no wrap.
                this.settings.font.setAlignment(4, 1);
                this.settings.font.drawText(graphics, this.width / 2, this.cursorY, "" + this.year);
                this.settings.font.drawText(graphics, this.width / 2, this.cursorY += this.lineHeight, "" + this.monthNames[this.month]);
                this.cursorY += this.lineHeight + 2;
                for (this.rowIndex = 0; this.rowIndex < this.columns; this.rowIndex++)
                {
                    this.weekdayValue = (this.startWeekday + this.rowIndex) % 7;
                    // цвет выходных в верхней строке месяца
                    if (this.weekdayValue == 1 || this.weekdayValue == 2)
                    {
                        graphics.setColor(0xFF1111);
                    }
                    this.settings.font.drawText(graphics,
                        this.halfCell + this.rowIndex * this.cellWidth,
                        this.cursorY,
                        "" + (this.day + this.rowIndex));
                    graphics.setColor(0);
                }
            }
            // Rule under the day-number row.
            graphics.drawLine(0, this.cursorY - 1, this.width, this.cursorY - 1);
            this.settings.font.setAlignment(4, 1);
            if (this.settings.weekdayRow == 1) {
                this.cursorY += this.lineHeight;
                for (this.rowIndex = 0; this.rowIndex < this.columns; this.rowIndex++) {
                    // Adding 4 gives (dayNumber + 3) % 7, so epoch day 0, a Thursday, maps to
                    // weekdayNames index 3, and indexes 5 and 6, the last two names, are drawn in
                    // red.
                    this.weekdayValue = (this.startWeekday + this.rowIndex + 4) % 7;
                    // цвет выходных
                    if (this.weekdayValue == 5 || this.weekdayValue == 6) {
                        graphics.setColor(0xFF1111);
                    }
                    this.settings.font.drawText(graphics,
                            this.halfCell + this.rowIndex * this.cellWidth,
                            this.cursorY,
                            "" + this.weekdayNames[this.weekdayValue]);
                    graphics.setColor(0);
                }
            }
            if (this.detailOpen)
            {
                // One row per shift of the schedule, as many as dayOffsets has for it; each row
                // shifts the cycle by that shift's offset.
                for (this.recordIndex = 0; this.recordIndex < this.dayOffsets[this.typeIndex].length; this.recordIndex++)
                {
                    this.cursorY += this.lineHeight + 1;
                    // In entryMode the row of the entry's own brigade is drawn in color 0x11EE,
                    // the border color.
                    if (this.entryMode && ((TextEntry) this.records.elementAt(this.selectedIndex)).brigade == this.recordIndex)
                    {
                        graphics.setColor(0x11EE);
                    }
                    for (this.rowIndex = 0; this.rowIndex < this.columns; this.rowIndex++)
                    {
                        this.settings.font.drawText(graphics,
                            this.halfCell + this.rowIndex * this.cellWidth,
                            this.cursorY,
                            "" + this.symbolFor(this.startWeekday +
                                this.offset +
                                this.rowIndex +
                                this.dayOffsets[this.typeIndex][this.recordIndex]));
                    }
                    graphics.setColor(0);
                    graphics.drawLine(0, this.cursorY - 1, this.width, this.cursorY - 1);
                }
            }
            else
            {
                // Per-entry strip: each saved entry gets a row with its own schedule, offset and
                // brigade, so typeIndex and offset are set again for every row.
                for (this.recordIndex = 0; this.recordIndex < this.recordCount; this.recordIndex++)
                {
                    this.cursorY += this.lineHeight + 1;
                    this.typeIndex = ((TextEntry) this.records.elementAt(this.recordIndex)).code;
                    this.offset = ((TextEntry) this.records.elementAt(this.recordIndex)).offset;
                    for (this.rowIndex = 0; this.rowIndex < this.columns; this.rowIndex++)
                    {
                        this.settings.font.drawText(graphics,
                            this.halfCell + this.rowIndex * this.cellWidth,
                            this.cursorY,
                            "" + this.symbolFor(this.startWeekday +
                                this.offset + this.rowIndex +
                                this.dayOffsets[this.typeIndex][((TextEntry) this.records.elementAt(this.recordIndex)).brigade]));
                    }
                    graphics.drawLine(0, this.cursorY - 1, this.width, this.cursorY - 1);
                }
            }
            /**
             * цвет текста в нижней строке кнопок
             */
            graphics.setColor(0xFF);
            // Key hint for key 3, whose text depends on detailOpen.
            if (!this.settings.hasPointerEvents)
            {
                this.settings.font.drawAligned(graphics,
                    this.width,
                    this.height - 2,
                    "3 - " + (this.detailOpen ? "назад" : "меню"),
                    6,
                    2);
            }
        }
        // At most one overlay is drawn; the font and zone menus are checked before the main menu.
        if (this.sizeMenuOpen)
        {
            drawMenu(graphics, this.fontSizes, this.settings.fontSize);
        }
        else if (this.zoneMenuOpen)
        {
            drawMenu(graphics, this.gmtLabels, this.timeZoneMode);
        }
        else if (this.menuOpen)
        {
            drawMenu(graphics, this.menuItems, this.menuIndex);
        }
        // The frame just drawn shows the tapped menu item highlighted; only then is the pick
        // confirmed as FIRE and another frame requested.
        if (this.repaintPending)
        {
            this.repaintPending = false;
            this.handleAction(Canvas.FIRE);
            this.repaint();
        }
        // Touch bar: the left button mirrors key 3 and its label depends on whether a strip is
        // open.
        if(this.settings.hasPointerEvents)
        {
            this.bottomY = this.height - this.lineHeight - 5;
            this.settings.drawButton(graphics,
                0,
                this.bottomY, this.leftButtonWidth,
                this.lineHeight + 3,
                false,
                (this.detailOpen || this.selectMode) ? "Н" : "М");
            // The second button mirrors key 1 and gets symbolMode == 1 as its state flag.
            this.settings.drawButton(graphics,
                this.leftButtonWidth,
                this.bottomY, this.buttonWidth,
                this.lineHeight + 3, this.settings.symbolMode == 1,
                "1\\Д");
            // Strip views add the weekday-row toggle, and the one-schedule strip also gets buttons
            // for the next schedule and the next day shift; the list view gets one button that
            // pointerPressed maps to the # key.
            if (this.detailOpen || this.selectMode)
            {
                this.settings.drawButton(graphics,
                    this.leftButtonWidth + this.buttonWidth,
                    this.bottomY, this.buttonWidth,
                    this.lineHeight + 3, this.settings.weekdayRow == 1,
                    "Пн");
                if (this.detailOpen)
                {
                    this.settings.drawButton(graphics,
                        this.leftButtonWidth + 2*this.buttonWidth,
                        this.bottomY, this.buttonWidth,
                        this.lineHeight + 3,
                        false, "Сл");
                    this.settings.drawButton(graphics,
                        this.leftButtonWidth + 3*this.buttonWidth,
                        this.bottomY, this.buttonWidth,
                        this.lineHeight + 3,
                        false, "+д");
                }
            }
            else
            {
                this.settings.drawButton(graphics,
                    this.leftButtonWidth + this.buttonWidth,
                    this.bottomY,
                    this.buttonWidth,
                    this.lineHeight + 3,
                    false,
                    "$");
            }
        }
    }
    
    /**
     * Returns the symbol for cycle position dayIndex of schedule typeIndex: cycle value 0 gives
     * character 42, and values 1 to 4 give the matching digits cell. For example schedule 3 has
     * the cycle {2, 1, 0, 0}, so dayIndex 9 gives 9 % 4 = 1, cycle value 1 and digits[0].
     */
    private char symbolFor(int dayIndex)
    {
        // The parameter is reused to hold the cycle value.
        dayIndex = this.shiftCycles[this.typeIndex][dayIndex % this.shiftCycles[this.typeIndex].length];
        // The digits buffer is shared and symbolMode 0 overwrites some of its cells below, so it
        // is reset on every call. Otherwise the letters would stay after symbolMode changes back
        // to 1.
        this.digits[0] = (char) 0x31;
        this.digits[1] = (char) 0x32;
        this.digits[2] = (char) 0x33;
        this.digits[3] = (char) 0x34;
        // In symbolMode 0 the first one, two or three symbols are swapped for other characters
        // according to the schedule's typeLabelIndex group; group 1 keeps the four starting
        // symbols.
        if (this.settings.symbolMode == 0)
        {
            if (this.typeLabelIndex[this.typeIndex] == 3 || this.typeLabelIndex[this.typeIndex] == 4)
            {
                this.digits[0] = (char) 0x50;
            }
            else if (this.typeLabelIndex[this.typeIndex] == 2)
            {
                this.digits[0] = (char) 0x41D;
                this.digits[1] = (char) 0x414;
            }
            else if (this.typeLabelIndex[this.typeIndex] == 0)
            {
                this.digits[0] = (char) 0x41D;
                this.digits[1] = (char) 0x414;
                this.digits[2] = (char) 0x412;
            }
        }
        switch (dayIndex)
        {
            case 1:
                return this.digits[0];
            case 2:
                return this.digits[1];
            case 3:
                return this.digits[2];
            case 4:
                return this.digits[3];
            default:
                // Cycle value 0, and any value above 4, gives character 42.
                return (char) 42;
        }
    }
    
    /**
     * Platform key callback; all handling, including the repaint, happens in handleKey.
     */
    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }
    
    /**
     * Handles a game action for whichever screen is active, checked in a fixed order: the main
     * menu, the font menu, the zone menu, the delete dialog, the strip views, then the list. Every
     * branch ends in return or break, so no case falls into the next one.
     */
    private void handleAction(int action)
    {
        switch (action)
        {
            case Canvas.UP:
                if (this.menuOpen)
                {
                    // Wraps from the first item to the last.
                    if (--this.menuIndex < 0)
                    {
                        this.menuIndex = this.menuItems.length - 1;
                        return;
                    }
                    break;
                }
                else
                {
                    if (this.sizeMenuOpen)
                    {
                        // The font size changes live while the menu is open, because paint loads
                        // the font from fontSize on every frame; it is saved only on FIRE.
                        if (--this.settings.fontSize < 0)
                        {
                            this.settings.fontSize = 2;
                            return;
                        }
                        break;
                    }
                    else
                    {
                        if (this.zoneMenuOpen)
                        {
                            // The zone menu has two items, so UP and DOWN both just flip between 0
                            // and 1.
                            this.timeZoneMode = 1 - this.timeZoneMode;
                            return;
                        }
                        if (this.detailOpen)
                        {
                            /**
                             * по нажатию на стрелку вверх, переходим на месяц назад
                             */
                            this.weekdayValue = this.month == 0 ? 31 : this.daysInMonth[this.month - 1];
                            Date time;
                            (time = this.displayCalendar.getTime()).setTime(time.getTime() - 86400000L*this.weekdayValue);
                            this.displayCalendar.setTime(time);
                            return;
                        }
                        // List selection wraps from the first entry to the last.
                        if (--this.selectedIndex < 0)
                        {
                            this.selectedIndex = this.recordCount - 1;
                        }
                        break;
                    }
                }
            case Canvas.LEFT:
                /**
                 * по нажатию на стрелку влево, переходим на неделю назад
                 */
                if (this.deleteMode)
                {
                    // Switches the dialog choice between 1 and 2.
                    this.confirmChoice = 3 - this.confirmChoice;
                    return;
                }
                if (!this.detailOpen && !this.selectMode)
                {
                    // With the offset item selected, LEFT lowers gmtOffset by one hour; the label,
                    // both calendars and the clock fields are then rebuilt, and the offset is
                    // saved under key 7.
                    if (this.zoneMenuOpen && this.timeZoneMode == 0)
                    {
                        this.settings.gmtOffset--;
                        this.gmtLabels[0] = ((this.settings.gmtOffset > 0) ? "+" : "") + this.settings.gmtOffset+":00";
                        if(this.settings.fixedZone == 1)
                            this.displayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
                        else
                            this.displayCalendar = Calendar.getInstance();
                        if (this.settings.fixedZone == 1)
                            this.timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
                        else
                            this.timeCalendar = Calendar.getInstance();
                        this.hour = this.timeCalendar.get(Calendar.HOUR_OF_DAY);
                        this.minute = this.timeCalendar.get(Calendar.MINUTE);
                        this.second = this.timeCalendar.get(Calendar.SECOND);
                        this.settings.settings.writeString((byte) 7, "" + this.settings.gmtOffset);
                        return;
                    }
                    // In the list view LEFT has no other effect.
                    break;
                }
                else
                {
                    // Strip views step one week back.
                    Date time;
                    (time = this.displayCalendar.getTime()).setTime(time.getTime() - 86400000L*7);
                    this.displayCalendar.setTime(time);
                    return;
                }
            case Canvas.RIGHT:
                /**
                 * по нажатию на стрелку вправо, переходим на неделю вперёд
                 */
                if (this.deleteMode)
                {
                    this.confirmChoice = 3 - this.confirmChoice;
                    return;
                }
                if (!this.detailOpen && !this.selectMode)
                {
                    // Same as LEFT, one hour up.
                    if (this.zoneMenuOpen && this.timeZoneMode == 0)
                    {
                        this.settings.gmtOffset++;
                        this.gmtLabels[0] = ((this.settings.gmtOffset > 0) ? "+" : "") + this.settings.gmtOffset+":00";
                        if(this.settings.fixedZone == 1)
                            this.displayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
                        else
                            this.displayCalendar = Calendar.getInstance();
                        if (this.settings.fixedZone == 1)
                            this.timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
                        else
                            this.timeCalendar = Calendar.getInstance();
                        this.hour = this.timeCalendar.get(Calendar.HOUR_OF_DAY);
                        this.minute = this.timeCalendar.get(Calendar.MINUTE);
                        this.second = this.timeCalendar.get(Calendar.SECOND);
                        this.settings.settings.writeString((byte) 7, "" + this.settings.gmtOffset);
                        return;
                    }
                    break;
                }
                else
                {
                    // Strip views step one week forward.
                    Date time;
                    (time = this.displayCalendar.getTime()).setTime(time.getTime() + 86400000L*7);
                    this.displayCalendar.setTime(time);
                    return;
                }
            case Canvas.DOWN:
                if (this.menuOpen)
                {
                    // Wraps from the last item to the first.
                    if (++this.menuIndex >= this.menuItems.length)
                    {
                        this.menuIndex = 0;
                        return;
                    }
                    break;
                }
                else
                {
                    if (this.sizeMenuOpen)
                    {
                        // Wraps font size 2 back to 0.
                        if (++this.settings.fontSize > 2)
                        {
                            this.settings.fontSize = 0;
                            return;
                        }
                        break;
                    }
                    else
                    {
                        if (this.zoneMenuOpen)
                        {
                            this.timeZoneMode = 1 - this.timeZoneMode;
                            return;
                        }
                        if (this.detailOpen)
                        {
                            /**
                             * по нажатию на стрелку вниз, переходим на месяц вперёд
                             */
                            Date time;
                            (time = this.displayCalendar.getTime()).setTime(time.getTime() + 86400000L*this.daysInMonth[this.month]);
                            this.displayCalendar.setTime(time);
                            return;
                        }
                        // List selection wraps from the last entry to the first.
                        if (++this.selectedIndex >= this.recordCount)
                        {
                            this.selectedIndex = 0;
                            return;
                        }
                        break;
                    }
                }
            case Canvas.FIRE:
                if (this.menuOpen)
                {
                    // Cases follow the order of menuItems.
                    switch (this.menuIndex)
                    {
                        case 0:
                            // Item 0 hands null and item 1 the selected entry to the edit screen;
                            // item 1 does nothing without entries.
                            this.settings.editScreen.editRecord(null);
                            break;
                        case 1:
                            if (this.recordCount > 0)
                            {
                                this.settings.editScreen.editRecord((TextEntry) this.records.elementAt(this.selectedIndex));
                            }
                            break;
                        case 2:
                            // The dialog opens on choice 2, so FIRE without moving first keeps the
                            // entry.
                            this.confirmChoice = 2;
                            if (this.recordCount > 0)
                            {
                                this.deleteMode = true;
                            }
                            break;
                        // Browses settings.browsedSchedule, not a saved entry, so dayShift is used
                        // instead of an entry's offset.
                        case 3:
                            // Opens the strip for the browsed schedule rather than a saved entry.
                            this.entryMode = false;
                            this.typeIndex = this.settings.browsedSchedule;
                            this.detailOpen = true;
                            break;
                        case 4:
                            this.sizeMenuOpen = true;
                            break;
                        case 5:
                            this.zoneMenuOpen = true;
                            break;
                        case 6:
                            this.settings.splashScreen.show();
                            break;
                        case 7:
                            // running is cleared before the app is destroyed.
                            this.running = false;
                            this.settings.destroyApp(true);
                            break;
                        default:
                    }
                    // Every item closes the main menu, including those that open another overlay.
                    this.menuOpen = false;
                    return;
                }
                else
                {
                    if (this.sizeMenuOpen)
                    {
                        // The size was already applied by UP and DOWN; FIRE saves it under key 2
                        // and closes the menu.
                        this.settings.settings.writeString((byte) 2, "" + this.settings.fontSize);
                        this.sizeMenuOpen = false;
                        return;
                    }
                    if (this.zoneMenuOpen)
                    {
                        // This is the inverse of the constructor's mapping. Item 0 sets fixedZone to
                        // 1, so both calendars use the fixed "GMT" + offset zone. Item 1 sets 0,
                        // the device's default zone.
                        this.settings.fixedZone = 1 - this.timeZoneMode;
                        // Saved under key 8, then both calendars and the clock fields are rebuilt
                        // for the chosen zone.
                        this.settings.settings.writeString((byte) 8, "" + this.settings.fixedZone);
                        this.zoneMenuOpen = false;
                        if(this.settings.fixedZone == 1)
                            this.displayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
                        else
                            this.displayCalendar = Calendar.getInstance();
                        if (this.settings.fixedZone == 1)
                            this.timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"+this.gmtLabels[0]));
                        else
                            this.timeCalendar = Calendar.getInstance();
                        this.hour = this.timeCalendar.get(Calendar.HOUR_OF_DAY);
                        this.minute = this.timeCalendar.get(Calendar.MINUTE);
                        this.second = this.timeCalendar.get(Calendar.SECOND);
                        return;
                    }
                    if (this.deleteMode)
                    {
                        // Only choice 1 deletes; any other choice just closes the dialog.
                        if (this.confirmChoice == 1)
                        {
                            // The entry is dropped from the list, then the whole store is deleted
                            // and written again from the list, so the remaining entries get record
                            // IDs from 1 in list order, which update relies on.
                            this.records.removeElementAt(this.selectedIndex);
                            try
                            {
                                RecordStore.deleteRecordStore("dGr");
                            }
                            catch (Exception ignored) { }
                            try
                            {
                                this.store = RecordStore.openRecordStore("dGr", true);
                            }
                            catch (RecordStoreException ignored) { }
                            try
                            {
                                // A new store holds no records, so this is normally 0; the loop
                                // below adds one per entry it writes back.
                                this.recordCount = this.store.getNumRecords();
                            }
                            catch (Exception e)
                            {
                                this.recordCount = 0;
                            }
                            for (this.recordIndex = 0; this.recordIndex < this.records.size(); this.recordIndex++)
                            {
                                this.entry = (TextEntry) this.records.elementAt(this.recordIndex);
                                this.recordCount++;
                                byte[] data = recordBytesOf(this.entry);
                                try
                                {
                                    this.store.addRecord(data, 0, data.length);
                                }
                                catch (Exception ignored) { }
                            }
                            try
                            {
                                this.store.closeRecordStore();
                            }
                            catch (Exception ignored) { }
                            this.store = null;
                            // после удаления последней строки выделение остаётся в пределах списка
                            if (this.selectedIndex >= this.recordCount && this.selectedIndex > 0)
                            {
                                this.selectedIndex = this.recordCount - 1;
                            }
                        }
                        this.deleteMode = false;
                        return;
                    }
                    // FIRE in the list does nothing without entries; otherwise it opens the
                    // selected entry's strip.
                    if (this.recordCount == 0)
                    {
                        return;
                    }
                    // entryMode makes the strip use the entry's offset and stops keys 7 and 9 from
                    // changing it.
                    this.entryMode = true;
                    this.typeIndex = ((TextEntry) this.records.elementAt(this.selectedIndex)).code;
                    this.detailOpen = true;
                    return;
                }
        }
    }
    
    /**
     * Record layout: 1 length byte, the UTF-8 name, then code, offset and brigade bytes, then three
     * zero bytes. The constructor reads only the first four bytes after the name. Example: a
     * 5-byte name makes a 12-byte record.
     */
    private static byte[] recordBytesOf(TextEntry entry)
    {
        byte[] nameBytes;
        try
        {
            nameBytes = entry.text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform's default encoding, while the constructor still reads
            // names as UTF-8.
            nameBytes = entry.text.getBytes();
        }
        byte[] data = new byte[nameBytes.length + 7];
        // Example: a 2-byte name with code 4, offset 1 and brigade 2 gives the bytes 2, the two
        // name bytes, 4, 1, 2, then three zeros.
        data[0] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
        data[nameBytes.length + 1] = (byte) entry.code;
        data[nameBytes.length + 2] = (byte) entry.offset;
        data[nameBytes.length + 3] = (byte) entry.brigade;
        data[nameBytes.length + 4] = 0;
        data[nameBytes.length + 5] = 0;
        data[nameBytes.length + 6] = 0;
        return data;
    }

    /**
     * Appends a new entry to the list and stores it as one more record of "dGr".
     */
    void add(String text, int code, int offset, int brigade)
    {
        this.entry = new TextEntry();
        this.entry.text = text;
        this.entry.code = code;
        this.entry.offset = offset;
        this.entry.brigade = brigade;
        this.records.addElement(this.entry);
        // Counted and listed before storing, so the list shows the entry even if the store write
        // fails.
        this.recordCount++;
        // Record ID 0 tells storeRecord to add a new record instead of overwriting one.
        this.storeRecord(0, this.entry);
    }

    /**
     * Stores a changed entry over its own record. Record IDs run from 1 in list order.
     */
    void update(TextEntry record)
    {
        // indexOf compares with equals; an entry not in records gives -1 + 1 = 0, which
        // storeRecord treats as a new record.
        this.storeRecord(this.records.indexOf(record) + 1, record);
    }

    /**
     * Writes the entry over record recordId, or adds it as a new record when recordId is 0. Store
     * errors are dropped.
     */
    private void storeRecord(int recordId, TextEntry record)
    {
        byte[] data = recordBytesOf(record);
        try
        {
            // The store is opened and closed around each write, so no handle is held between
            // calls.
            this.store = RecordStore.openRecordStore("dGr", true);
            if (recordId == 0)
            {
                this.store.addRecord(data, 0, data.length);
            }
            else
            {
                this.store.setRecord(recordId, data, 0, data.length);
            }
            this.store.closeRecordStore();
        }
        catch (RecordStoreException ignored) { }
        this.store = null;
    }
    
    /**
     * Handles number keys directly and maps every other key to a game action for handleAction; it
     * asks for a repaint after every key.
     */
    private void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_POUND:
                // The per-entry strip needs entries, and # does nothing while the one-schedule
                // strip is open.
                if (!this.detailOpen && this.recordCount > 0)
                {
                    this.selectMode = !this.selectMode;
                }
                break;
            case Canvas.KEY_NUM0:
                // Key 0 toggles the weekday row and saves the new value under key 4.
                if (this.settings.weekdayRow == 0)
                {
                    this.settings.settings.writeString((byte) 4, "" + (this.settings.weekdayRow = 1));
                    break;
                }
                this.settings.settings.writeString((byte) 4, "" + (this.settings.weekdayRow = 0));
                break;
            case Canvas.KEY_NUM1:
                // Key 1 toggles symbolMode between 0 and 1 and saves it under key 3.
                if (this.settings.symbolMode == 0)
                {
                    this.settings.settings.writeString((byte) 3, "" + (this.settings.symbolMode = 1));
                    break;
                }
                this.settings.settings.writeString((byte) 3, "" + (this.settings.symbolMode = 0));
                break;
            case Canvas.KEY_NUM3:
                // Key 3 backs out one level: the one-schedule strip first, then the per-entry
                // strip; otherwise it opens or closes the main menu.
                if (this.detailOpen)
                {
                    this.detailOpen = false;
                    break;
                }
                if (this.selectMode)
                {
                    this.selectMode = false;
                    break;
                }
                this.menuOpen = !this.menuOpen;
                break;
            case Canvas.KEY_NUM7:
                // Key 7 steps to the next schedule only while browsing; entryMode stays set after
                // an entry's strip is left, until the menu's schedule item clears it.
                if (!this.entryMode)
                {
                    this.settings.browsedSchedule++;
                    // Cycles through all schedules. The index stays valid for shiftCycles,
                    // dayOffsets, entryCounts and typeLabelIndex, which all have the same number
                    // of rows.
                    this.settings.browsedSchedule %= this.shiftCycles.length;
                    this.settings.settings.writeString((byte) 1, "" + this.settings.browsedSchedule);
                    this.typeIndex = this.settings.browsedSchedule;
                }
                break;
            case Canvas.KEY_NUM9:
                if (!this.entryMode)
                {
                    // Key 9 advances the browsed cycle offset by one day and wraps at the cycle
                    // length; for a 4-day cycle, 3 becomes 0.
                    this.dayShift = (this.dayShift + 1) % this.shiftCycles[this.typeIndex].length;
                }
                break;
            default:
                // Other keys, such as arrows and fire, go through the platform's game-action
                // mapping.
                this.handleAction(this.getGameAction(keyCode));
        }
        this.repaint();
    }
    
    /**
     * Maps a tap to the same actions as keys: the bottom bar to key codes, an open menu to an item
     * pick confirmed on the next paint, and other taps to a list row.
     */
    protected final void pointerPressed(int x, int y)
    {
        // Bar buttons from the left: key 3, key 1, then # in the list or 0 in a strip, then 7 and
        // 9 only in the one-schedule strip. With leftButtonWidth 12 and buttonWidth 32 the limits
        // are x = 12, 44, 76, 108 and 140.
        if (y > this.bottomY)
        {
            if (x < this.leftButtonWidth)
            {
                this.handleKey(Canvas.KEY_NUM3);
                return;
            }
            if (x < this.leftButtonWidth + this.buttonWidth)
            {
                this.handleKey(Canvas.KEY_NUM1);
                return;
            }
            // buttonWidth << 1 is two button widths.
            if (x < this.leftButtonWidth + (this.buttonWidth << 1))
            {
                if (!this.detailOpen && !this.selectMode)
                {
                    this.handleKey(Canvas.KEY_POUND);
                    return;
                }
                this.handleKey(Canvas.KEY_NUM0);
                return;
            }
            if (this.detailOpen && x < this.leftButtonWidth + this.buttonWidth * 3)
            {
                this.handleKey(Canvas.KEY_NUM7);
                return;
            }
            if (this.detailOpen && x < this.leftButtonWidth + (this.buttonWidth << 2))
            {
                this.handleKey(Canvas.KEY_NUM9);
            }
            return;
        }
        if (this.menuOpen || this.sizeMenuOpen || this.zoneMenuOpen)
        {
            // A tap outside the box of the last drawn menu is ignored and leaves the menu open.
            int item = -1;
            if (x >= this.menuLeft && x <= this.menuRight && y >= this.menuTop && y < this.menuBottom)
            {
                // Item from the row under the tap; with menuTop 60 and a 12-pixel line, y = 85
                // gives (85 - 60) / 12 = item 2.
                item = (y - this.menuTop) / this.lineHeight;
            }
            if (item == -1)
            {
                return;
            }
            if (this.menuOpen)
            {
                this.menuIndex = item;
            }
            else if (this.sizeMenuOpen)
            {
                this.settings.fontSize = item;
            }
            else if (this.zoneMenuOpen)
            {
                this.timeZoneMode = item;
            }
            // The pick is confirmed as FIRE inside the next paint, after that frame has drawn it
            // highlighted.
            this.repaintPending = true;
            this.repaint();
            return;
        }
        else
        {
            int row = 0;
            // Row 0 is the clock header, so row n selects entry n - 1; with a 12-pixel line, y =
            // 30 gives row 2 and entry 1. Rows beyond recordCount are ignored.
            if (y > this.lineHeight && (row = y / this.lineHeight) <= this.recordCount)
            {
                this.selectedIndex = row - 1;
                this.repaint();
            }
        }
    }
    
    /**
     * Draws a centered rounded box with one line per item, highlights the selected item, and
     * stores the box bounds that pointerPressed tests taps against.
     */
    private void drawMenu(Graphics graphics, String[] items, int selected)
    {
        int count = items.length;
        int menuHeight = count * this.lineHeight;
        int menuWidth = 0;
        for (int i = 0; i < count; i++)
        {
            int textWidth = this.settings.font.measureText(items[i]);
            if (textWidth > menuWidth)
            {
                menuWidth = textWidth;
            }
        }
        // 10 pixels of padding past the widest item; the box outline adds 10 more.
        menuWidth += 10;
        // The box is centered vertically and raised 5 pixels for its frame; item rows start 6
        // pixels below its top.
        int top = (this.height - menuHeight) / 2 - 5;
        this.menuTop = top + 6;
        graphics.setColor(0xC0C8FF);
        graphics.fillRoundRect((this.width - menuWidth) / 2 - 5, top, menuWidth + 10, menuHeight + 10, 5, 5);
        graphics.setColor(0xDD5555);
        graphics.drawRoundRect((this.width - menuWidth) / 2 - 5, top, menuWidth + 10, menuHeight + 10, 5, 5);
        this.menuLeft = (this.width - menuWidth) / 2 - 2;
        // Highlight bar for the selected item, one line tall and slightly wider than the text
        // area.
        graphics.fillRect(this.menuLeft, this.menuTop + (selected * this.lineHeight), menuWidth + 4, this.lineHeight);
        graphics.setColor(0xFF);
        this.menuRight = this.menuLeft + menuWidth + 4;
        this.menuBottom = this.menuTop + menuHeight;
        int centerX = this.width / 2;
        this.settings.font.setAlignment(4, 1);
        // Starts one line minus 5 above top, so the first pre-increment places item 0 at top + 5.
        top = top - (this.lineHeight - 5);
        count = 0;
        while (count < items.length)
        {
            this.settings.font.drawText(graphics, centerX, top += this.lineHeight, items[count++]);
        }
    }
    
    /**
     * Pads values 0 to 9 with a leading zero: 9 gives "09" and 10 gives "10".
     */
    private static String twoDigits(int value)
    {
        if (value > 9)
        {
            return "" + value;
        }
        return "0" + value;
    }
}

/*
 * Acts as the MIDlet that owns the screens. Its constructor reads saved settings from
 * SettingsStore and fills in defaults for missing ones. It then builds the clock, splash, font,
 * name-form and edit screens, and startApp shows the splash. drawDialog and drawButton use the
 * shared FontRenderer to paint a word-wrapped box with two buttons. toCyrillic turns single-byte
 * Cyrillic codes into Unicode for the font's character map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Graph extends MIDlet
{
    /**
     * These settings are read from SettingsStore keys 1, 2, 3, 4, 7 and 8 in the constructor.
     */
    int browsedSchedule;
    int symbolMode;
    int weekdayRow;
    boolean hasPointerEvents = false;
    int midpVersion;
    int gmtOffset;
    int fixedZone;
    int fontSize;
    /**
     * drawDialog reads the screen size to centre the box.
     */
    int screenWidth;
    int screenHeight;
    SplashCanvas splashScreen;
    NameForm nameForm;
    GraphEditCanvas editScreen;
    FontRenderer font;
    SettingsStore settings = new SettingsStore();
    CalendarCanvas clockScreen;

    /**
     * Unicode А..я in order, indexed by a code minus 0xC0.
     */
    private static String cyrillicTable = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F";

    /**
     * Maps 0xC0–0xFF to А..я in order (0xC0 gives 'А', 0xDF gives 'Я', 0xFF gives 'я'), 0xA8 and
     * 0xB8 to Ё and ё, and 0xB9 to №. Anything else is returned unchanged.
     */
    static char toCyrillic(char ch) {
        if (ch >= '\u00C0' && ch <= '\u00FF') {
            return cyrillicTable.charAt(ch - 0xC0);
        }
        if (ch == '\u00B8') {
            return '\u0451';
        }
        if (ch == '\u00A8') {
            return '\u0401';
        }
        if (ch == '\u00B9') {
            return '\u2116';
        }
        return ch;
    }

    public Graph() {
        // A missing store or key reads back as -1, so each check below replaces it with a default:
        // 1 for fontSize, 0 for the others.
        this.browsedSchedule = this.settings.readInt((byte)1);
        this.fontSize = this.settings.readInt((byte)2);
        this.symbolMode = this.settings.readInt((byte)3);
        this.weekdayRow = this.settings.readInt((byte)4);
        this.gmtOffset = this.settings.readInt((byte)7);
        this.fixedZone = this.settings.readInt((byte)8);
        if (this.browsedSchedule < 0) {
            this.browsedSchedule = 0;
        }
        if (this.fontSize < 0) {
            this.fontSize = 1;
        }
        if (this.symbolMode < 0) {
            this.symbolMode = 0;
        }
        if (this.weekdayRow < 0) {
            this.weekdayRow = 0;
        }
        if (this.fixedZone < 0) {
            this.fixedZone = 0;
        }
        this.clockScreen = new CalendarCanvas(this);
        this.splashScreen = new SplashCanvas(this);
        this.font = new FontRenderer(this);
        this.nameForm = new NameForm(this);
        this.editScreen = new GraphEditCanvas(this);
    }

    protected final void startApp() {
        // MIDP calls startApp again on resume after a pause, so the splash screen reappears then
        // too.
        this.splashScreen.show();
    }

    protected final void pauseApp() {
    }

    /**
     * Drops the screen references, then notifyDestroyed tells the platform the MIDlet has ended.
     */
    protected final void destroyApp(boolean unconditional) {
        this.clockScreen = null;
        this.splashScreen = null;
        notifyDestroyed();
    }

    /**
     * Paints a centred rounded box of the given width and colour, with the text wrapped to width -
     * 10 and two buttons below it. A selected value of 1 highlights the first button, 2 the
     * second, and any other value neither. The text is wrapped twice by the same rules, first to
     * measure its height and then to draw it.
     */
    protected final void drawDialog(Graphics graphics, int width, int color, int reserved, int selected, String text) {
        String remaining = text;
        int availWidth = width - 10;
        int tempHeight = 0;
        int lastSpace = 0;
        int i = 0;
        int textHeight;
        // measure the height of the word-wrapped text
        while (true) {
            if (i < 0) {
                textHeight = tempHeight;
                break;
            }
            // A prefix up to this space that fits is kept as the break. One that doesn't fit ends
            // a line at the last kept break, and scanning restarts on the rest. For example, with
            // availWidth 90, if the text up to the second space measures 95, the line ends at the
            // first space.
            if ((i = remaining.indexOf(" ", i + 1)) >= 0) {
                if (this.font.measureText(remaining.substring(0, i)) < availWidth) {
                    lastSpace = i;
                    continue;
                }
                remaining = remaining.substring(lastSpace + 1);
                i = 0;
                lastSpace = 0;
                tempHeight += this.font.getLineHeight();
                continue;
            }
            // When no spaces remain, a remainder that is too wide counts as one extra line. The
            // last line is always counted, so one short word gives the height of a single line.
            if (this.font.measureText(remaining) > availWidth) {
                tempHeight += this.font.getLineHeight();
            }
            textHeight = tempHeight + this.font.getLineHeight();
            break;
        }
        int dialogWidth = width;
        int dialogHeight = textHeight;
        int xPos = (this.screenWidth - dialogWidth) / 2;
        // Centres the whole box, including the button row. Example: screenHeight 200, textHeight
        // 22, lineHeight 11 gives yPos (200-22-11-20)/2 = 73 and a box height of 22+11+20 = 53.
        int yPos = (this.screenHeight - dialogHeight - this.font.getLineHeight() - 20) / 2;
        graphics.setColor(color);
        graphics.fillRoundRect(xPos, yPos, dialogWidth, dialogHeight + this.font.getLineHeight() + 20, 5, 5);
        // The border is drawn in 0xCC5555 and the text in 0x0000FF.
        graphics.setColor(13391189);
        graphics.drawRoundRect(xPos, yPos, dialogWidth, dialogHeight + this.font.getLineHeight() + 20, 5, 5);
        graphics.setColor(255);
        // Centred horizontally and anchored at the top; these anchors stay set in the shared
        // FontRenderer after this method returns.
        this.font.setAlignment(4, 1);
        // draw the word-wrapped text centred on the screen
        String lines = text;
        int lineWidth = width - 10;
        int lineY = yPos + 5;
        int centerX = this.screenWidth / 2;
        int breakAt = 0;
        int pos = 0;
        while (true) {
            if (pos < 0) {
                break;
            }
            if ((pos = lines.indexOf(" ", pos + 1)) >= 0) {
                if (this.font.measureText(lines.substring(0, pos)) < lineWidth) {
                    breakAt = pos;
                    continue;
                }
                // Draws the line up to the last break, centred on centerX, then moves down by one
                // line height.
                this.font.drawText(graphics, centerX, lineY, lines.substring(0, breakAt));
                lines = lines.substring(breakAt + 1);
                pos = 0;
                breakAt = 0;
                lineY += this.font.getLineHeight();
                continue;
            }
            // Matches the measuring pass: a remainder that is too wide is split once at the last
            // break before the rest is drawn.
            if (this.font.measureText(lines) > lineWidth) {
                this.font.drawText(graphics, centerX, lineY, lines.substring(0, breakAt));
                lines = lines.substring(breakAt + 1);
                lineY += this.font.getLineHeight();
            }
            this.font.drawText(graphics, centerX, lineY, lines);
            break;
        }
        // The buttons sit 10 pixels below the text, inside the 20 extra pixels the box height
        // reserves.
        int buttonY = yPos + textHeight + 10;
        int buttonGap = this.font.measureText("\u0414\u0430");
        buttonGap += this.font.measureText("\u041D\u0435\u0442");
        // Splits the width left after the 10-pixel margin, 20 pixels of button padding and both
        // labels into three equal gaps. For example, width 120 with labels 12 and 18 wide gives
        // (120-10-20-30)/3 = 20.
        buttonGap = (width - 10 - 2 * 10 - buttonGap) / 3;
        int btnX = xPos + buttonGap;
        btnX += 2;
        // Each button is its label width plus 6 wide and the line height plus 4 tall.
        int btnWidth = this.font.measureText("\u0414\u0430") + 6;
        int btnHeight = this.font.getLineHeight() + 4;
        drawButton(graphics, btnX, buttonY, btnWidth, btnHeight, 1 == selected, "\u0414\u0430");
        btnX += this.font.measureText("\u0414\u0430") + 2 + buttonGap;
        btnX += 2;
        btnWidth = this.font.measureText("\u041D\u0435\u0442") + 6;
        btnHeight = this.font.getLineHeight() + 4;
        drawButton(graphics, btnX, buttonY, btnWidth, btnHeight, 2 == selected, "\u041D\u0435\u0442");
    }

    /**
     * Draws a bevelled button. The top and left edges are two pixels thick in light 0xADAA9C, and
     * the bottom and right edges in dark 0x736D63. When highlighted, a 0xDD5555 fill is inset by
     * two pixels, and the label is always centred 3 pixels below the top.
     */
    protected final void drawButton(Graphics graphics, int x, int y, int width, int height, boolean highlight, String label) {
        if (highlight) {
            graphics.setColor(221 << 16 | 85 << 8 | 85);
            graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        }
        graphics.setColor(173 << 16 | 170 << 8 | 156);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 1);
        graphics.setColor(115 << 16 | 109 << 8 | 99);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.setColor(0);
        // drawAligned leaves the shared font anchored centre-top for whoever draws next.
        this.font.drawAligned(graphics, x + width / 2, y + 3, label, 4, 1);
    }
}

/*
 * Shows a full-screen white splash with the application title, a version line and contact lines.
 * The first key or pointer press hands the display to the midlet's clock screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas
extends Canvas
{
    private Display display;
    private Graph midlet;
    private int width;
    private int height;
    private int centerX;
    private Font titleFont;
    private Font infoFont;
    private Font hintFont;
    private int lineStep;

    public SplashCanvas(Graph midlet) {
        this.midlet = midlet;
        // Font.getFont takes face, style and size, so all three fonts are monospace: the hint font
        // is plain small, the title plain large and the info font bold medium.
        this.hintFont = Font.getFont(32, 0, 8);
        this.titleFont = Font.getFont(32, 0, 16);
        this.infoFont = Font.getFont(32, 1, 0);
        try {
            // If full-screen mode throws, the exception is ignored and the canvas keeps its
            // default mode.
            this.setFullScreenMode(true);
        } catch (Exception e) {}
        this.display = Display.getDisplay(midlet);
    }

    final void show() {
        this.display.setCurrent(this);
    }

    protected final void paint(Graphics graphics) {
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.centerX = this.width / 2;
        // Layout follows the current size on each paint. The title starts at the top, and each
        // later line sits a further eighth of the height down, plus 2.
        this.lineStep = this.height / 8;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0);
        graphics.setFont(this.titleFont);
        // Anchor 17 is HCENTER | TOP, so each string is centred on centerX with its top at the
        // given y.
        graphics.drawString("\u0413\u0440\u0430\u0444\u0438\u043A \u0440\u0430\u0431\u043E\u0442\u044B", this.centerX, 0, 17);
        graphics.setFont(this.infoFont);
        graphics.drawString("v 0.4.1", this.centerX, this.lineStep + 2, 17);
        graphics.drawString("\u00A9 Dev Studio", this.centerX, 2 * this.lineStep + 2, 17);
        graphics.drawString("ICQ: 12345678", this.centerX, 3 * this.lineStep + 2, 17);
        graphics.drawString("e-mail:", this.centerX, 4 * this.lineStep + 2, 17);
        graphics.drawString("dev@homepage.example", this.centerX, 5 * this.lineStep + 2, 17);
        graphics.drawString("homepage.example", this.centerX, 6 * this.lineStep + 2, 17);
        graphics.setFont(this.hintFont);
        // Anchor 33 is HCENTER | BOTTOM, which puts the hint's bottom 3 pixels above the screen's
        // lower edge.
        graphics.drawString("Press any key", this.centerX, this.height - 3, 33);
    }

    public final void keyPressed(int keyCode) {
        // Any key, soft keys included, leaves the splash.
        this.display.setCurrent(this.midlet.clockScreen);
    }

    protected final void pointerPressed(int x, int y) {
        this.display.setCurrent(this.midlet.clockScreen);
    }
}

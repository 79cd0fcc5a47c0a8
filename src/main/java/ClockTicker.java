/**
 * Advances a CalendarCanvas's second, minute and hour fields about once a second and repaints it
 * after each step, looping for as long as that canvas's running flag is true.
 */
final class ClockTicker extends Thread
{
    private final CalendarCanvas clock;

    ClockTicker(CalendarCanvas clock) {
        this.clock = clock;
    }

    public final void run() {
        // Ticks until the "Выход" menu item clears running.
        while (this.clock.running) {
            try {
                // An interrupt is swallowed, so that tick can come early and the loop simply
                // continues.
                Thread.sleep(1000L);
            } catch (InterruptedException interruptedException) {
                // empty catch block
            }
            // Carries like a 24-hour clock: 23:59:59 becomes 00:00:00, and each field wraps only
            // when the one below it passes its limit.
            if (++this.clock.second > 59) {
                this.clock.second = 0;
                if (++this.clock.minute > 59) {
                    this.clock.minute = 0;
                    if (++this.clock.hour > 23) {
                        this.clock.hour = 0;
                    }
                }
            }
            this.clock.repaint();
        }
    }
}

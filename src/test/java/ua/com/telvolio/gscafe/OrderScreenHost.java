package ua.com.telvolio.gscafe;

import org.junit.Before;

import java.time.Duration;

/**
 * For tests that leave and reopen the order screen. Its menu fragments sit in the activity's fragment manager inside
 * the order screen's own view, so a menu left behind is removed later with an exit animation whose container is no
 * longer attached; that animation waits for a draw that never comes. Here frames run only as the clock moves, so
 * such an animation cannot hold the looper, and each idle lets 20 ms of frames pass.
 */
public abstract class OrderScreenHost extends AppHost {
    @Before
    public void pauseFrames() {
        framesByClock = Duration.ofMillis(20);
    }
}

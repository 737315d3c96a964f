package ua.com.telvolio.gscafe;

import org.junit.Before;

import java.time.Duration;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;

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

    /** Home → seat T1 → New order → Cheesecake → Save; the order is back on Home, counted on T1. */
    protected void saveOrderAtT1() {
        waitUntil("T1", () -> screen().getView() != null && withText(screen().getView(), "T1") != null);
        click(withText(screen().getView(), "T1"));
        popupItem(activity.getString(R.string.menu_title_new_order));
        waitForScreen(FragmentOrder.class);
        tapMenu("Desserts");
        tapMenu("Cheesecake");
        click(screen().getView().findViewById(R.id.btnOrderSave));
        waitForScreen(FragmentHome.class);
        waitUntil("count on T1", () -> withText(screen().getView(), "T1 (1)") != null);
    }
}

/*
 * Checks the Home screen's zone pager, where each zone is a page. Seats are laid out with size and
 * position given as a percent of the zone's area. A zone without seats instead shows its orders
 * and makes the add button visible. The tests walk the pager with swipeTo so pages are created in
 * order, find views by text or type, and save orders through the host's order screen helpers. The
 * seatless zone is the third page; an order added there shows in its list and opens again in the
 * order screen.
 */
package ua.com.telvolio.gscafe;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ua.com.telvolio.gscafe.comp.SeatPlace;
import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J8: the Home screen shows a tab per zone, seats placed by percent, order counts; a zone without seats lists orders. */
public class ZonesTest extends OrderScreenHost {
    private ViewPager pager() {
        return screen().getView().findViewById(R.id.pager);
    }

    /** Goes page by page, as a swipe does, so each next page exists before it is reached (no scroll animation here). */
    private void swipeTo(int page) {
        // Starts one past the current page, so a target at or before the current page does
        // nothing; from 0 to 2 it sets 1, idles, then sets 2 and idles.
        for (int i = pager().getCurrentItem() + 1; i <= page; i++) {
            pager().setCurrentItem(i, false);
            idle();
        }
    }

    @Test
    public void zonesShowSeatsByPercentWithOrderCounts() {
        startWithOpenShift();
        waitForScreen(FragmentHome.class);
        // Three zones in the server data give three pages.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("Terrace", pager().getAdapter().getPageTitle(1));
        View places = pager().findViewById(R.id.prlZonePlaces);
        // T2 of the Hall: width 25, height 25, left 37, top 5 (percent of the zone)
        View t2 = withText(places, "T2");
        // Left is 37 percent of the zone width: on a 400 px wide zone that is round(148.0), so
        // 148.
        assertEquals(Math.round(places.getWidth() * 0.37f), t2.getLeft());
        assertEquals(Math.round(places.getHeight() * 0.05f), t2.getTop());
        assertEquals(Math.round(places.getWidth() * 0.25f), t2.getWidth());
        assertEquals(Math.round(places.getHeight() * 0.25f), t2.getHeight());

        saveOrderAtT1();
        // After an order is saved at T1, T2 is still drawn as a seat.
        assertTrue(withText(pager(), "T2") instanceof SeatPlace);
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void zoneWithoutSeatsListsItsOrdersWithAdd() {
        startWithOpenShift();
        waitForScreen(FragmentHome.class);
        View add = activity.findViewById(R.id.btnAddOrder);
        // The add button is hidden while a zone with seats is shown.
        assertEquals(View.GONE, add.getVisibility());
        swipeTo(2);
        View takeaway = ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(2).getView();
        // The third zone holds no seat views.
        assertNull(find(takeaway, SeatPlace.class, v -> true));
        TextView noOrders = withText(takeaway, activity.getString(R.string.text_no_orders));
        assertTrue(noOrders.isShown());
        // The empty-list text uses the h2 font size, in pixels.
        assertEquals(activity.getResources().getDimension(R.dimen.font_size_h2), noOrders.getTextSize(), 0);
        // Swiping to the seatless zone shows the add button.
        assertEquals(View.VISIBLE, add.getVisibility());

        click(add);
        waitForScreen(FragmentOrder.class);
        tapMenu("Desserts");
        tapMenu("Cheesecake");
        click(screen().getView().findViewById(R.id.btnOrderSave));
        waitForScreen(FragmentHome.class);
        // Home is shown again after saving, so the pager is walked back to the third zone.
        swipeTo(2);
        ListView list = find(((FragmentStatePagerAdapter) pager().getAdapter()).getItem(2).getView(), ListView.class, v -> true);
        // The order just saved is the only one in the zone's list.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        waitForScreen(FragmentOrder.class);
        // Clicking the list item opens that order, whose info line starts with the order label.
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.tvInfo1)).getText().toString()
                .startsWith(activity.getString(R.string.text_order_n)));
    }
}

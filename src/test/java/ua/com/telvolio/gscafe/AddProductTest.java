/*
 * Order screen tests in quick-sale mode, built on OrderScreenHost and its host server data,
 * activity and view helpers. They cover adding each product type from the menu, the text filter,
 * customer cards and product barcodes from named HID scanners, automatic discounts and their end,
 * and a product picture fetched from a local web server. Each test checks the total text, the
 * order list or the requests the host recorded.
 */
package ua.com.telvolio.gscafe;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInputDevice;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.obj.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12-J13: products from the menu (each product type), the list filter, automatic discounts, barcode scans. */
public class AddProductTest extends OrderScreenHost {
    /**
     * Input device names: openOrder assigns the client and product scanner settings to them, and
     * scan sends keys from a device of that name.
     */
    private static final String CARD_READER = "Card reader", PRODUCT_SCANNER = "Barcode scanner";

    /** Quick-sale mode: Home is the order screen, a new order. */
    private void openOrder(boolean list) {
        // commit writes at once, before the activity starts and reads the settings. The list flag
        // switches between the category menu and the filterable product list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_general_use_quick_sale_mode", true)
                .putBoolean("setting_general_show_product_list", list)
                .putString("setting_barcode_scanner_status", "3")
                .putString("setting_barcode_scanner_for_client", CARD_READER)
                .putString("setting_barcode_scanner_for_product", PRODUCT_SCANNER).commit();
        startWithOpenShift();
        waitForScreen(FragmentOrder.class);
    }

    private String total() {
        // The text of the total label: the text_total string followed by the formatted sum.
        return ((TextView) screen().getView().findViewById(R.id.tvOrderTotal)).getText().toString();
    }

    private void tapInDialog(String startsWith) {
        // Matched by prefix, so the rest of the button text does not matter.
        click(find(dialogView(), Button.class, b -> b.getText().toString().startsWith(startsWith)));
    }

    /** The scanner types the code and ENTER, as a HID keyboard of this name does; true if a key went on to the views. */
    private boolean scan(String device, String code) {
        boolean passedOn = false;
        for (char c : (code + "\n").toCharArray()) {
            // Digits only: KEYCODE_0 to KEYCODE_9 are consecutive, so '7' gives KEYCODE_7, while
            // other characters would map to wrong keys.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                // Device id 5, no meta state; the shadow then attaches an InputDevice with the
                // given name, which is what the scanner settings are matched against.
                KeyEvent event = new KeyEvent(now, now, action, key, 0, 0, 5, 0);
                shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed(device));
                // ORed over every down and up event, so one key passed on is enough to return
                // true.
                passedOn |= activity.dispatchKeyEvent(event);
            }
        }
        // Runs work the keys posted before the caller checks the screen.
        idle();
        return passedOn;
    }

    @Test
    public void menuAddsEachProductType() {
        openOrder(false);
        tapMenu("Coffee");
        View crumbs = screen().getView().findViewById(R.id.llBreadcrumbs);
        assertNotNull(withText(crumbs, activity.getString(R.string.breadcrumb_home) + " >"));
        assertNotNull(withText(crumbs, "Coffee >"));
        tapMenu("Espresso");                 // plain: added at once
        // Espresso alone is 40.
        assertEquals(activity.getString(R.string.text_total) + "40.00", total());
        tapMenu("Latte");                    // two variants: pick one
        tapInDialog("0.5 l");
        // The 0.5 l Latte adds 70, making 110.
        assertEquals(activity.getString(R.string.text_total) + "110.00", total());

        // The home crumb returns to the top categories.
        click(withText(crumbs, activity.getString(R.string.breadcrumb_home) + " >"));
        tapMenu("Food");
        tapMenu("Pizza Margherita");         // options: one size, then extras and Next
        tapInDialog("40 cm");
        tapInDialog("Extra cheese");
        click(dialogView().findViewById(R.id.btnNext));
        // 180 + 50% for 40 cm + 25 for the cheese
        assertEquals(activity.getString(R.string.text_total) + "405.00", total());

        activity.onBackPressed();            // back steps up the category path
        idle();
        tapMenu("Desserts");
        tapMenu("Ice cream (by weight)");    // weight: quantity through Calc; nothing below 0.001
        click(dialogView().findViewById(R.id.btnOk));
        // OK with no quantity added nothing, so the total stays 405.
        assertEquals(activity.getString(R.string.text_total) + "405.00", total());
        tapMenu("Ice cream (by weight)");
        type(dialogView(), "0.5");
        click(dialogView().findViewById(R.id.btnOk));
        // 0.5 adds 150, so this product costs 300 per unit of quantity.
        assertEquals(activity.getString(R.string.text_total) + "555.00", total());
        assertNotNull(withText(screen().getView().findViewById(R.id.lvOrderProducts), "Ice cream (by weight)"));
    }

    @Test
    public void listModeFiltersByText() {
        openOrder(true);
        ((EditText) screen().getView().findViewById(R.id.etProductFilter)).setText("cake");
        // Waits until no category tile is left; the next check allows only Cheesecake as a product
        // tile.
        waitUntil("filtered", () -> find(screen().getView(), BtnOrderMenu.class, b -> b.getCategory() != null) == null);
        assertNull(find(screen().getView(), BtnOrderMenu.class, b -> b.getProduct() != null && !b.getProduct().getName().equals("Cheesecake")));
        tapMenu("Cheesecake");
        assertEquals(activity.getString(R.string.text_total) + "85.00", total());
    }

    @Test
    public void scannedCardSetsCustomerAndDiscountScannedCodeAddsProduct() {
        openOrder(false);
        // False: the card reader's keys are all taken by the app, and none reach the views.
        assertFalse(scan(CARD_READER, "1000000001"));
        assertTrue(((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString().contains("Iryna Melnyk"));
        scan(PRODUCT_SCANNER, "4820000000017");
        // Cheesecake 85, 10% off Desserts for this customer
        assertNotNull(withText(screen().getView().findViewById(R.id.lvOrderProducts), "Cheesecake"));
        // 85 less 10% is 76.50.
        assertEquals(activity.getString(R.string.text_total) + "76.50", total());
    }

    @Test
    public void discountPastItsFinishDateGivesNothing() throws Exception {
        // Changed before openOrder starts the app; with the rule already past its end, the scan
        // gets the full 85.
        server.data().getJSONObject("discounts").getJSONArray("discounts").getJSONObject(0).put("date_finish", "2020-12-31");
        openOrder(false);
        scan(CARD_READER, "1000000001");
        scan(PRODUCT_SCANNER, "4820000000017");
        assertEquals(activity.getString(R.string.text_total) + "85.00", total());
    }

    @Test
    public void discountEndsAtItsFinishTime() {
        openOrder(false);
        // the rule ends two seconds from now; the card's customer change sets its timer
        long finish = System.currentTimeMillis() / 1000 * 1000 + 2000;
        ActivityMain.getDB().execSQL("UPDATE table_discount SET time_finish = ?",
                new String[]{Common.formatDate(new java.util.Date(finish), "HH:mm:ss")});
        scan(CARD_READER, "1000000001");
        // Half a second past the end, so the end time has passed before the product is scanned.
        waitUntil("finish time passed", () -> System.currentTimeMillis() > finish + 500);
        scan(PRODUCT_SCANNER, "4820000000017");
        assertEquals(activity.getString(R.string.text_total) + "85.00", total());
    }

    @Test
    public void unknownCardIsFoundOnServerOtherCodesAddNothing() throws Exception {
        openOrder(false);
        // Added after openOrder, so this customer is on the server only, not in the local tables.
        server.data().getJSONArray("customers").put(new JSONObject().put("customer_id", 2).put("name", "Petro Shevchenko")
                .put("firstname", "Petro").put("lastname", "Shevchenko").put("card_number", "1000000002").put("price_id", 1));
        assertFalse(scan(PRODUCT_SCANNER, "1000000002"));   // a card on the product scanner is no product
        assertTrue(scan("Keyboard", "4820000000017"));      // not a scanner: the keys go on to the views
        // Neither scan added a product.
        assertEquals(activity.getString(R.string.text_total) + "0.00", total());
        scan(CARD_READER, "1000000002");
        waitUntil("customer from the server", () -> ((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString()
                .contains("Petro Shevchenko"));
        // The card found on the server is also stored locally.
        assertNotNull(Customer.getCustomerByCard(ActivityMain.getDB(), "1000000002"));   // kept for the next scan
        // The last request the host saw is the card lookup.
        assertEquals("findcustomer", server.requests().getJSONObject(server.requests().length() - 1).getString("action"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void productImageFromALongAddressShows() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; every path answers with the same 40 by 30 red
        // PNG.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        images.start();
        try {
            // Cheesecake's picture at an address of some 130 characters, as shops' image hosts give them
            server.data().getJSONArray("products").getJSONObject(4).put("image", "http://127.0.0.1:" + images.getAddress().getPort()
                    + "/media/catalog/product/cache/1/small_image/1200x900/9df78eab33525d08d6e5fb8d27136e95/c/h/cheesecake-classic.png");
            openOrder(false);
            tapMenu("Desserts");
            // Polls until the Cheesecake tile exists and its image shows the served red picture at
            // the centre pixel.
            waitUntil("picture shown", () -> {
                BtnOrderMenu tile = find(screen().getView(), BtnOrderMenu.class,
                        b -> b.getProduct() != null && b.getProduct().getName().equals("Cheesecake"));
                if (tile == null) return false;
                Bitmap shown = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.product_image)).getDrawable()).getBitmap();
                return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.RED;
            });
        } finally {
            // Stopped even when the wait fails, with no delay.
            images.stop(0);
        }
    }
}

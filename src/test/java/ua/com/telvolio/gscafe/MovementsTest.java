/*
 * Drives the stock movement screens against the local test server: the movement list, a movement
 * document, its product menu, and save, send, receive and delete. openList logs in with an open
 * shift and opens the list from the menu. openDocument waits until a document's getmovement load
 * is done. Lines are added either by pick, which finds menu buttons by caption through find, or by
 * scan, which dispatches a scanner key event. Assertions read both the screen and the server's
 * stored movements and stocks, which confirmedMovement and stock help to set up and read.
 */
package ua.com.telvolio.gscafe;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;

import java.time.Duration;

import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.fragment.FragmentMovement;
import ua.com.telvolio.gscafe.fragment.FragmentMovementList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MovementsTest extends AppHost {
    @Test
    public void newMovementFromTheMenuIsSavedAndSent() throws Exception {
        ListView list = openList();
        waitUntil("movement list", () -> list.getAdapter().getCount() == 1);
        // The sample data holds one unconfirmed movement.
        assertEquals("Movement No. 1", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
        click(screen().getView().findViewById(R.id.btnAddMovement));
        View doc = openDocument();
        assertEquals("New movement", text(doc, R.id.tvTitle));
        // A new document comes with its receiving warehouse already chosen.
        assertEquals("Kitchen store", ((JSONObject) ((Spinner) doc.findViewById(R.id.spReceiveWarehouse)).getSelectedItem()).getString("name"));

        pick("Desserts");
        pick("Cheesecake");
        // Picking the same product twice raises one line's quantity to 2 rather than adding a
        // second line.
        pick("Cheesecake");
        // A by-weight product asks for its quantity in a dialog.
        pick("Ice cream (by weight)");
        type(dialogView(), "1.25");
        click(dialogView().findViewById(R.id.btnOk));
        // The home breadcrumb goes back to the top categories.
        pick(activity.getString(R.string.breadcrumb_home));
        pick("Coffee");
        pick("Latte");
        GridView features = dialogView().findViewById(R.id.gvFeatures);
        // Latte opens a feature picker, and its second feature is saved as product_feature_id 2.
        click(features.getAdapter().getView(1, null, features));
        click(doc.findViewById(R.id.tvComment));
        ((EditText) dialogView().findViewById(R.id.etValue)).setText("To the kitchen");
        click(dialogView().findViewById(R.id.btnOk));
        // Reads lines/quantity/sum: 3 lines, 2 + 1.25 + 1 = 4.250, and 2*85 + 1.25*300 + 70 = 615.
        assertEquals("3/4.250/" + Common.numFormat(2 * 85 + 1.25 * 300 + 70, 2), text(doc, R.id.tvMovementTotal));

        click(doc.findViewById(R.id.btnDocumentSave));
        // Saving gives the document the next number after the sample's, 2; the title changes only
        // once the server has answered.
        waitUntil("saved", () -> "Movement No. 2".equals(text(doc, R.id.tvTitle)));
        JSONObject saved = server.data().getJSONArray("movements").getJSONObject(1);
        assertEquals("To the kitchen", saved.getString("comment"));
        // The preselected Kitchen store is saved as alt_warehouse_id 2.
        assertEquals(2, saved.getLong("alt_warehouse_id"));
        JSONArray lines = saved.getJSONArray("products");
        assertEquals(3, lines.length());
        assertEquals(2, lines.getJSONObject(0).getDouble("quantity"), 0);
        assertEquals(1.25, lines.getJSONObject(1).getDouble("quantity"), 0);
        assertEquals(2, lines.getJSONObject(2).getLong("product_feature_id"));
        // Send appears once the document is saved.
        assertEquals(View.VISIBLE, doc.findViewById(R.id.btnDocumentSend).getVisibility());

        click(doc.findViewById(R.id.btnDocumentSend));
        // Sending records the sender's name and sets confirm_send on the server's copy.
        waitUntil("sent", () -> "Anna Koval".equals(text(doc, R.id.tvSendUser)));
        assertEquals(1, saved.getInt("confirm_send"));
        click(doc.findViewById(R.id.btnDocumentCancel));
        waitForScreen(FragmentMovementList.class);
        ListView after = screen().getView().findViewById(R.id.lvMovementList);
        waitUntil("two movements", () -> after.getAdapter().getCount() == 2);
    }

    @Test
    public void notConfirmedToggleThenReceiveAnIncomingMovementWhichBecomesReadOnly() throws Exception {
        // Adds a confirmed movement so the not-confirmed toggle has something to hide.
        confirmedMovement(3);
        ListView list = openList();
        waitUntil("movement list", () -> list.getAdapter().getCount() == 2);
        click(screen().getView().findViewById(R.id.btnShowNotConfirmed));
        waitUntil("not confirmed only", () -> list.getAdapter().getCount() == 1);
        // The filter is applied by the server, through show_not_confirmed.
        assertEquals(1, sent("getmovementlist").getInt("show_not_confirmed"));

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        View doc = openDocument();
        // An incoming unconfirmed movement offers Receive and no Send.
        assertEquals(View.VISIBLE, doc.findViewById(R.id.btnDocumentReceive).getVisibility());
        assertEquals(View.GONE, doc.findViewById(R.id.btnDocumentSend).getVisibility());
        ListView lines = doc.findViewById(R.id.lvDocumentProducts);
        // Tapping a line opens the quantity keypad; clearing it and typing 3 replaces the
        // quantity.
        lines.performItemClick(null, 0, 0);
        idle();
        click(dialogView().findViewById(R.id.btnKeyboardClear));
        type(dialogView(), "3");
        click(dialogView().findViewById(R.id.btnOk));
        assertEquals("3", text(lines.getAdapter().getView(0, null, lines), R.id.tvPQuantity));

        click(doc.findViewById(R.id.btnDocumentReceive));
        waitUntil("received", () -> "Anna Koval".equals(text(doc, R.id.tvReceiveUser)));
        JSONObject m = server.data().getJSONArray("movements").getJSONObject(0);
        assertEquals(1, m.getInt("status"));
        // Receiving applies the edited quantity: warehouse 3 holds 3 of product 5, and warehouse 1
        // reads 15.
        assertEquals(3, stock(3), 0);
        assertEquals(15, stock(1), 0);
        // A received document is read-only, and all four action buttons are gone.
        for (int id : new int[]{R.id.btnDocumentSave, R.id.btnDocumentSend, R.id.btnDocumentReceive, R.id.btnDocumentDelete}) {
            assertEquals(View.GONE, doc.findViewById(id).getVisibility());
        }
        assertFalse(doc.findViewById(R.id.spSendWarehouse).isEnabled());
        // Line taps no longer react, and a picked product adds no line.
        assertFalse(lines.performItemClick(null, 0, 0));
        pick("Desserts");
        pick("Cheesecake");
        assertEquals(1, lines.getAdapter().getCount());
        click(doc.findViewById(R.id.btnDocumentCancel));
        waitForScreen(FragmentMovementList.class);
    }

    /** The user scrolls the long list while the shorter one comes in: the rows scrolled in must still be there. */
    @Test
    public void shorterListIsSwappedInWithItsRedraw() throws Exception {
        // 37 confirmed movements plus the sample's one make 38 rows.
        for (int id = 3; id < 40; id++) confirmedMovement(id);
        ListView list = openList();
        waitUntil("movement list", () -> list.getAdapter().getCount() == 38);
        // Clicked without idling, so the filtered load runs while the loop below scrolls.
        screen().getView().findViewById(R.id.btnShowNotConfirmed).performClick();
        long end = System.currentTimeMillis() + 15000;
        // Scrolls a screen down, then up, and runs at most one main-thread task per turn, so the
        // shorter list lands between scrolls; the loop gives up after 15 s.
        for (int i = 0; list.getCount() != 1 && System.currentTimeMillis() < end; i++) {
            list.scrollListBy(i % 2 == 0 ? list.getHeight() : -list.getHeight());
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // The adapter and the ListView must agree on 1 row; a view that missed the redraw would
        // still count the long list.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, list.getCount());
    }

    @Test
    public void movementLeftWithoutCancelIsNotShownForTheNextOne() throws Exception {
        framesByClock = Duration.ofMillis(20); // the movement screen left by the menu leaves its menu animating
        ListView list = openList();
        waitUntil("movement list", () -> list.getAdapter().getCount() == 1);
        // Opens the sample movement, then leaves it through the menu rather than Cancel.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals("Movement No. 1", text(openDocument(), R.id.tvTitle));
        menu(R.string.menu_title_movements);
        waitForScreen(FragmentMovementList.class);
        click(screen().getView().findViewById(R.id.btnAddMovement));
        View doc = openDocument();
        assertEquals("New movement", text(doc, R.id.tvTitle));
        // The new document starts empty and carries none of the left document's lines.
        assertEquals(0, ((ListView) doc.findViewById(R.id.lvDocumentProducts)).getAdapter().getCount());
        click(doc.findViewById(R.id.btnDocumentCancel));
        waitForScreen(FragmentMovementList.class);
    }

    @Test
    public void scannedLinesDeleteWarningsAndDocumentDelete() throws Exception {
        // These settings make key events from the input device named Barcode Scanner count as
        // product scans.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_barcode_scanner_status", "2")
                .putString("setting_barcode_scanner_for_product", "Barcode Scanner").commit();
        openList();
        click(screen().getView().findViewById(R.id.btnAddMovement));
        View doc = openDocument();
        // Save stays disabled while the document has no lines.
        assertFalse(doc.findViewById(R.id.btnDocumentSave).isEnabled());
        ListView lines = doc.findViewById(R.id.lvDocumentProducts);
        scan("4820000000017");
        scan("4820000000017");
        // The same code scanned twice gives 1 line with quantity 2, and 2 * 85.00 = 170.00.
        assertEquals("1/2/170.00", text(doc, R.id.tvMovementTotal));
        assertTrue(doc.findViewById(R.id.btnDocumentSave).isEnabled());
        // A long click asks whether to delete the line; Yes removes it and disables save again.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        idle();
        click(dialogView().findViewById(R.id.btnYes));
        assertEquals(0, lines.getAdapter().getCount());
        assertFalse(doc.findViewById(R.id.btnDocumentSave).isEnabled());

        scan("4820000000017");
        Spinner to = doc.findViewById(R.id.spReceiveWarehouse);
        // Choosing the first receiving warehouse puts the same warehouse on both sides, which save
        // refuses.
        to.setSelection(0);
        idle();
        click(doc.findViewById(R.id.btnDocumentSave));
        waitUntil("warning", () -> dialogView().findViewById(R.id.tvMessage) != null
                && "Pick two different warehouses".equals(text(dialogView(), R.id.tvMessage)));
        click(dialogView().findViewById(R.id.btnOk));
        // the refused save leaves the lines editable
        assertTrue(lines.performItemClick(null, 0, 0));
        idle();
        click(dialogView().findViewById(R.id.btnOk));
        // A different warehouse, so this save goes through.
        to.setSelection(1);
        idle();
        click(doc.findViewById(R.id.btnDocumentSave));
        waitUntil("saved", () -> "Movement No. 2".equals(text(doc, R.id.tvTitle)));
        click(doc.findViewById(R.id.btnDocumentDelete));
        waitUntil("deleted", () -> doc.findViewById(R.id.btnDocumentSave).getVisibility() == View.GONE);
        // Deleting marks the server's copy with status -1 and hides the save button.
        assertEquals(-1, server.data().getJSONArray("movements").getJSONObject(1).getInt("status"));
        click(doc.findViewById(R.id.btnDocumentCancel));
        waitForScreen(FragmentMovementList.class);
    }

    @Test
    public void failedLoadOffersARetryAndTheMenuNeedsTheMovementFeature() throws Exception {
        ListView list = openList();
        waitUntil("movement list", () -> list.getAdapter().getCount() == 1);
        // With no movements left, opening the row fails to load and the screen offers a retry.
        server.data().put("movements", new JSONArray());
        // The new feature list leaves out movements, and the menu reads it when it is built again.
        server.data().getJSONObject("terminal").put("features", new JSONArray().put("customer_return"));
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        waitForScreen(FragmentMovement.class);
        waitUntil("retry offered", () -> dialogView().findViewById(R.id.btnYes) != null && dialog().isShowing());
        click(dialogView().findViewById(R.id.btnYes));
        // Retry sends getmovement a second time, and that load fails too.
        waitUntil("second load", () -> countSent("getmovement") == 2 && dialog().isShowing());
        click(dialogView().findViewById(R.id.btnNo));
        waitForScreen(FragmentMovementList.class);
        try {
            menu(R.string.menu_title_movements);
            fail("Movements shown without the feature");
        } catch (AssertionError e) {
            // menu() reports a missing entry with this message, which shows the item is gone.
            assertEquals("no menu entry " + activity.getString(R.string.menu_title_movements), e.getMessage());
        }
    }

    /** A confirmed movement besides the sample's unconfirmed one. */
    private void confirmedMovement(long id) throws Exception {
        // status 1 and confirm_send 1 mark it as sent and received, so the not-confirmed filter
        // hides it.
        server.data().getJSONArray("movements").put(new JSONObject().put("document_id", id).put("document", "Movement No. " + id)
                .put("status", 1).put("confirm_send", 1).put("warehouse_id", 1).put("alt_warehouse_id", 3)
                .put("products", new JSONArray()));
    }

    private double stock(long warehouseId) throws Exception {
        JSONArray stocks = server.data().getJSONArray("stocks");
        for (int i = 0; i < stocks.length(); i++) {
            JSONObject s = stocks.getJSONObject(i);
            // Stock of product 5 in the given warehouse, or 0 when there is no entry.
            if (s.getLong("warehouse_id") == warehouseId && s.getLong("product_id") == 5) return s.getDouble("quantity");
        }
        return 0;
    }

    /** The product scanner, an input device named as the setting says, sends the whole code in one key event. */
    private void scan(String code) {
        // This KeyEvent constructor carries the whole code as characters in a single event.
        KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), code, 0, 0);
        // The device name ties the event to the scanner setting.
        shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("Barcode Scanner"));
        activity.dispatchKeyEvent(event);
        idle();
    }

    private ListView openList() {
        startWithOpenShift();
        menu(R.string.menu_title_movements);
        waitForScreen(FragmentMovementList.class);
        return screen().getView().findViewById(R.id.lvMovementList);
    }

    /** Waits for the movement screen to finish its getmovement load. */
    private View openDocument() {
        waitForScreen(FragmentMovement.class);
        View doc = screen().getView();
        // Loading is over once the loading view is gone and a title shows, for new documents too.
        waitUntil("document loaded", () -> doc.findViewById(R.id.llLoading).getVisibility() == View.GONE
                && !text(doc, R.id.tvTitle).isEmpty());
        return doc;
    }

    /** Taps the breadcrumb, category or product button with that caption in the menu. */
    private void pick(String name) {
        View[] found = new View[1];
        // The assignment inside the condition keeps the match. Breadcrumbs are searched before the
        // menu area, and the wait covers the menu redrawing after each tap.
        waitUntil("menu " + name, () -> (found[0] = find(activity.findViewById(R.id.llBreadcrumbs), name)) != null
                || (found[0] = find(activity.findViewById(R.id.flMenu), name)) != null);
        click(found[0]);
    }

    private static View find(View v, String name) {
        // The BtnOrderMenu test runs first, so such a button matches only by its product's name,
        // or by its category's name when it has no product.
        if (v instanceof BtnOrderMenu) {
            BtnOrderMenu b = (BtnOrderMenu) v;
            String caption = b.getProduct() != null ? b.getProduct().getName() : b.getCategory() != null ? b.getCategory().getName() : "";
            return name.equals(caption) ? v : null;
        }
        // Breadcrumb labels end with " >", e.g. "Coffee >".
        if (v instanceof TextView) return (name + " >").equals(((TextView) v).getText().toString()) ? v : null;
        // Searches depth-first, and the first match in child order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

package ua.com.telvolio.gscafe;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.com.telvolio.gscafe.obj.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests the customer picker opened from a new debit payment. Typed text is matched against local
 * customers, and the server is asked with findcustomer when none matches. A picked server hit is
 * stored locally. The add dialog checks its fields before anything is sent as addcustomer.
 * Customers put in the server data before the list opens are listed locally, while those added
 * afterwards are found only through the server. The helpers open the list, type a search and wait
 * for its result, fill the add form, and tap a row before the main thread redraws.
 */
public class CustomersTest extends AppHost {
    @Test
    public void findLocallyThenOnTheServerAndKeepThePickedServerHit() throws Exception {
        View list = openCustomerList();
        // Customer 7 is put in the server data after the list has opened, so the app can find it
        // only by asking the server.
        server.data().getJSONArray("customers").put(new JSONObject().put("customer_id", 7).put("name", "Petro Shevchenko")
                .put("firstname", "Petro").put("lastname", "Shevchenko").put("telephone", "+380671234567").put("price_id", 1));
        search(list, "Iryna", "Iryna Melnyk");
        // A local hit answers the search without any findcustomer request.
        assertEquals(0, countSent("findcustomer"));
        search(list, "Shevch", "Petro Shevchenko");
        assertEquals("Shevch", sent("findcustomer").getString("search"));
        // Being listed as a server hit does not store the customer: it cannot be loaded from the
        // local database yet.
        assertFalse(new Customer(activity, ActivityMain.getDB(), 7L).isLoaded());

        ListView lv = list.findViewById(R.id.lvCustomers);
        // Picking the server row stores customer 7 locally and makes it the payment's customer, as
        // both checks after idle() show.
        lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
        idle();
        assertEquals("Petro Shevchenko", new Customer(activity, ActivityMain.getDB(), 7L).getName());
        assertEquals("Petro Shevchenko", ((TextView) screen().getView().findViewById(R.id.tvPaymentCustomer)).getText().toString());
    }

    @Test
    public void createCustomerOnTheServer() throws Exception {
        View list = openCustomerList();
        // This search has no hit, which also enables the add button the next click needs.
        search(list, "Olena", null);
        click(list.findViewById(R.id.btnAddCustomer));
        View add = dialogView();
        fill(add, "Olena", "Bilyk", "0931112233", "olena@example.com", "1000000002");
        click(add.findViewById(R.id.btnOk));
        waitUntil("customer picked", () -> "Olena Bilyk".equals(
                ((TextView) screen().getView().findViewById(R.id.tvPaymentCustomer)).getText().toString()));

        JSONObject sent = sent("addcustomer").getJSONObject("customer");
        assertEquals("0931112233", sent.getString("telephone"));
        assertEquals(1, sent.getInt("price_id"));
        JSONArray customers = server.data().getJSONArray("customers");
        // The new customer's id is the one the server gave its last row. The card number read
        // under that id shows the app saved the server's reply locally.
        long id = customers.getJSONObject(customers.length() - 1).getLong("customer_id");
        assertEquals("1000000002", new Customer(activity, ActivityMain.getDB(), id).getCardNumber());
    }

    @Test
    public void addRulesAndServerRefusal() throws Exception {
        View list = openCustomerList();
        // With the one local customer listed and no search text, adding is disabled; a search with
        // no hit enables it.
        waitUntil("local list", () -> ((ListView) list.findViewById(R.id.lvCustomers)).getAdapter().getCount() == 1);
        assertFalse(list.findViewById(R.id.btnAddCustomer).isEnabled());
        search(list, "Nobody", null);
        assertTrue(list.findViewById(R.id.btnAddCustomer).isEnabled());
        click(list.findViewById(R.id.btnAddCustomer));
        View add = dialogView();

        // A one-letter first name, a padded one-letter last name and a two-digit phone fail
        // together. The toast lists the errors one per line, in field order: first name, last
        // name, telephone.
        fill(add, "O", " B ", "12", "", "");
        click(add.findViewById(R.id.btnOk));
        assertEquals(activity.getString(R.string.error_firstname) + "\n" + activity.getString(R.string.error_lastname)
                + "\n" + activity.getString(R.string.error_telephone), ShadowToast.getTextOfLatestToast());
        // The names and a three-digit phone now pass, and only the email is refused; nothing has
        // been sent so far.
        fill(add, "Olena", "Bilyk", "093", "olena@example", "");
        click(add.findViewById(R.id.btnOk));
        assertEquals(activity.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
        assertEquals(0, countSent("addcustomer"));

        fill(add, "Olena", "Bilyk", "093", "", "1000000001");
        click(add.findViewById(R.id.btnOk));
        // The server refuses a card number its customer already holds; the app shows that message,
        // and the server still has one customer.
        waitUntil("server refusal", () -> "Card number 1000000001 is already in use".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.data().getJSONArray("customers").length());
    }

    /** A tap made before the screen has caught up with a search picks the row it shows; a server row with no customer picks none. */
    @Test
    public void aTappedRowPicksTheCustomerItShows() throws Exception {
        // Customer 8 copies the first server customer with a new name and card. It is added before
        // the list opens, so the list shows two local customers.
        server.data().getJSONArray("customers").put(new JSONObject(server.data().getJSONArray("customers").getJSONObject(0).toString())
                .put("customer_id", 8).put("name", "Petro Shevchenko").put("card_number", "1000000008"));
        View list = openCustomerList();
        // Customer 9 is added after opening, so only the server has it, and it has no price.
        server.data().getJSONArray("customers").put(new JSONObject().put("customer_id", 9).put("name", "Olha Koval").put("price_id", JSONObject.NULL));
        // The text matches customer 8 locally, but row 0 is tapped while the rows still show the
        // unfiltered list, so the first customer is picked.
        tapWhileSearching(list, "Petro", 0); // found here: the rows still show Iryna, then Petro
        assertEquals("Iryna Melnyk", paymentCustomer());
        click(screen().getView().findViewById(R.id.tvPaymentCustomer));
        // This text matches nobody locally, so the server is asked. Row 1 still shows customer 8,
        // and that row is picked.
        tapWhileSearching(dialogView(), "Nobody", 1); // asked of the server, its reply not in yet
        assertEquals("Petro Shevchenko", paymentCustomer());

        click(screen().getView().findViewById(R.id.tvPaymentCustomer));
        list = dialogView();
        ((EditText) list.findViewById(R.id.etSearch)).setText("Koval");
        ListView lv = list.findViewById(R.id.lvCustomers);
        // Two findcustomer requests in all: the earlier one for the no-hit text and this one.
        waitUntil("server hit", () -> countSent("findcustomer") == 2 && lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
        idle();
        // Tapping customer 9's server row leaves the earlier pick in place.
        assertEquals("Petro Shevchenko", paymentCustomer());
    }

    /** Waits for both customers, types the text and taps the row at once, before the main thread has run again. */
    private void tapWhileSearching(View list, String text, int row) throws InterruptedException {
        ListView lv = list.findViewById(R.id.lvCustomers);
        waitUntil("both customers", () -> lv.getAdapter().getCount() == 2);
        ((EditText) list.findViewById(R.id.etSearch)).setText(text);
        // The pause lets a background search finish, while the rows keep their old content until
        // idle() runs the main thread.
        Thread.sleep(1000);
        lv.performItemClick(null, row, lv.getAdapter().getItemId(row));
        idle();
    }

    private String paymentCustomer() {
        return ((TextView) screen().getView().findViewById(R.id.tvPaymentCustomer)).getText().toString();
    }

    private View openCustomerList() {
        // The customer field of a new debit payment opens the picker; the latest dialog's view is
        // returned.
        click(newPayment(R.id.btnAddDebet).findViewById(R.id.tvPaymentCustomer));
        return dialogView();
    }

    /** Types the search text and waits for the one hit named, or for an empty list (name null). */
    private void search(View list, String text, String name) {
        ((EditText) list.findViewById(R.id.etSearch)).setText(text);
        ListView lv = list.findViewById(R.id.lvCustomers);
        waitUntil("search " + text, () -> {
            // A hit counts only when the list holds exactly one row.
            Customer hit = lv.getAdapter().getCount() == 1 ? (Customer) lv.getAdapter().getItem(0) : null;
            return name == null ? lv.getAdapter().getCount() == 0 && list.findViewById(R.id.btnAddCustomer).isEnabled()
                    : hit != null && name.equals(hit.getName());
        });
    }

    /**
     * All five fields are set on each call, so an empty string clears what an earlier fill left.
     */
    private void fill(View add, String first, String last, String phone, String email, String card) {
        ((EditText) add.findViewById(R.id.etFirstName)).setText(first);
        ((EditText) add.findViewById(R.id.etLastName)).setText(last);
        ((EditText) add.findViewById(R.id.etTelephone)).setText(phone);
        ((EditText) add.findViewById(R.id.etEmail)).setText(email);
        ((EditText) add.findViewById(R.id.etCardNumber)).setText(card);
    }

}

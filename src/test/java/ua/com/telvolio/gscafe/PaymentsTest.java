package ua.com.telvolio.gscafe;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import ua.com.telvolio.gscafe.fragment.FragmentPayment;
import ua.com.telvolio.gscafe.fragment.FragmentPayments;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentReason;

import static org.junit.Assert.assertEquals;

public class PaymentsTest extends AppHost {
    @Test
    public void debitWithReasonCommentAmountAndCustomerIsSavedAndUploaded() throws Exception {
        startWithOpenShift();
        menu(R.id.menu_action_payments);
        waitForScreen(FragmentPayments.class);
        click(activity.findViewById(R.id.btnAddDebet));
        waitForScreen(FragmentPayment.class);
        View v = screen().getView();
        Spinner reason = v.findViewById(R.id.spPaymentReason);
        assertEquals("Cash in", ((PaymentReason) reason.getSelectedItem()).getName());
        ((EditText) v.findViewById(R.id.etDescription)).setText("Float for change");
        click(v.findViewById(R.id.etValue));
        type(dialogView(), "150.5");
        click(dialogView().findViewById(R.id.btnOk));
        assertEquals("150.5", ((EditText) v.findViewById(R.id.etValue)).getText().toString());
        click(v.findViewById(R.id.tvPaymentCustomer));
        ListView customers = dialogView().findViewById(R.id.lvCustomers);
        waitUntil("local customers", () -> customers.getAdapter().getCount() == 1);
        customers.performItemClick(null, 0, customers.getAdapter().getItemId(0));
        idle();
        assertEquals("Iryna Melnyk", ((TextView) v.findViewById(R.id.tvPaymentCustomer)).getText().toString());
        click(v.findViewById(R.id.btnSave));

        waitForScreen(FragmentPayments.class);
        ListView list = screen().getView().findViewById(R.id.lvPaymentList);
        assertEquals(1, list.getAdapter().getCount());
        Payment p = (Payment) list.getAdapter().getItem(0);
        assertEquals(150.5, p.getDebet(), 0.001);
        assertEquals("Cash in", p.getPaymentReason());
        assertEquals(1L, p.getCustomerId());
        assertEquals(1L, p.getSellerId());
        waitUntil("payment uploaded", () -> server.data().optJSONArray("payments").length() == 1);
        JSONObject sent = server.data().getJSONArray("payments").getJSONObject(0);
        assertEquals("Float for change", sent.getString("comment"));
        assertEquals(2, sent.getInt("payment_reason_id"));
        assertEquals(150.5, sent.getDouble("debet"), 0.001);
        assertEquals(ActivityMain.currentShiftId, sent.getLong("shift_id"));
    }
}

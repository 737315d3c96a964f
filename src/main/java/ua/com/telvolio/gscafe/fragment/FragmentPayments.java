/*
 * Lists all payments and opens the single-payment form for adding or viewing them. onCreateView
 * wires the add-debit and add-credit buttons, which belong to the activity, fills
 * PaymentListAdapter from Payment.getPayments, and registers a data-change listener that reloads
 * the list. A tap on a row stores that row's id on the list view and shows a popup whose View and
 * Print items read the id back. onResume slides the activity buttons in and onStop slides them
 * out.
 */
package ua.com.telvolio.gscafe.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.ObjGSCafe;
import ua.com.telvolio.gscafe.obj.Payment;

/**
 * This fragment view list od payments
 *
 */
public class FragmentPayments extends FragmentGSCafe
        implements View.OnClickListener, AdapterView.OnItemClickListener,PopupMenu.OnMenuItemClickListener{
    private final String LOG_TAG = "dLog-Pts";
    private RelativeLayout llNavMenu;
    private Button btnAddDebet;
    private PopupMenu popupMenu;

    private Button btnAddCredit;
    private PaymentListAdapter paymentListAdapter;
    private ListView lvPaymentList;

    public FragmentPayments() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payments, container, false);

        db = ActivityMain.getDB();
        // These views are looked up in the activity, not in this fragment's layout; if the debit
        // button is absent, neither button gets a listener.
        llNavMenu = getActivity().findViewById(R.id.llNavMenu);
        btnAddDebet = getActivity().findViewById(R.id.btnAddDebet);
        btnAddCredit = getActivity().findViewById(R.id.btnAddCredit);
        if (btnAddDebet != null) {
            btnAddDebet.setOnClickListener(this);
            btnAddCredit.setOnClickListener(this);
        }
        lvPaymentList = view.findViewById(R.id.lvPaymentList);
        //подключаем поведение для пустого списка
        lvPaymentList.setEmptyView(view.findViewById(android.R.id.empty));
        paymentListAdapter = new PaymentListAdapter();
        lvPaymentList.setAdapter(paymentListAdapter);
        // The list is filled once here and again whenever the listener below reports a change.
        paymentListAdapter.swap(Payment.getPayments(getActivity(), db));

        // The callback ignores the table name and reloads every payment; the null checks and catch
        // stop a failed reload from propagating.
        Payment.setOnDataChangeListener(new ObjGSCafe.OnDataChangeListener() {
            @Override
            public void onDataChange(String tableName) {
                try {
                    if (paymentListAdapter != null && db != null) {
                        paymentListAdapter.swap(Payment.getPayments(getActivity(), db));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        lvPaymentList.setOnItemClickListener(this);

        return view;
    }


    /**
     * Length in milliseconds of both slide animations.
     */
    private int duration = 100;
    /**
     * Any value other than View.VISIBLE hides both buttons.
     */
    public void setMenuButtonsVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            showMenuButton(btnAddDebet);
            showMenuButton(btnAddCredit);
        } else {
            hideMenuButton(btnAddDebet);
            hideMenuButton(btnAddCredit);
        }
    }

    private void showMenuButton(Button btn) {
        if (btn == null) return;
        // The button starts shifted up by the nav menu height and slides down into place. Clearing
        // the listener keeps the hide listener, which sets GONE, off this animation.
        btn.setTranslationY(-llNavMenu.getHeight());
        btn.setVisibility(View.VISIBLE);
        btn.animate()
                .setDuration(duration)
                .translationY(0)
                .setListener(null);
    }
    private void hideMenuButton(final Button btn) {
        if (btn == null) return;
        // The button slides down by the nav menu height and becomes GONE only when the animation
        // ends, so the slide stays visible.
        btn.animate()
                .setDuration(duration)
                .translationY(llNavMenu.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        btn.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuButtonsVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuButtonsVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Add Credit sets the type and falls through to the shared code, where the empty check
        // keeps "credit". Add Debet arrives with an empty string and gets "debet".
        String paymentType = "";
        switch (view.getId()) {
            case R.id.btnAddCredit:
                paymentType = "credit";
            case R.id.btnAddDebet:
                if (paymentType.isEmpty()) paymentType = "debet";
                Bundle bundle = new Bundle();
                bundle.putString("type", paymentType);
                finishFragment(ActivityMain.FRG_PAYMENT, bundle);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The tag carries the tapped payment's id, supplied by PaymentListAdapter.getItemId, to
        // onMenuItemClick, and it is replaced on every tap.
        lvPaymentList.setTag(id);
        popupMenu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
        popupMenu.getMenu().add(0, R.id.menu_view_payment, 0, R.string.menu_view_payment);
        popupMenu.getMenu().add(0, R.id.menu_print_payment, 1, R.string.menu_print_payment);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_view_payment: {
                Bundle bundle = new Bundle();
                // A paymentId argument makes FragmentPayment open that payment read-only.
                bundle.putLong("paymentId", (long)lvPaymentList.getTag());
                finishFragment(ActivityMain.FRG_PAYMENT, bundle);
                popupMenu.dismiss();
            }
            break;
            case R.id.menu_print_payment: {
                Payment payment;
                long paymentId = (long)lvPaymentList.getTag();
                // Printing reloads the payment by id, prints the logo first and then the payment's
                // bytes, and flushes.
                payment = new Payment(getActivity(), db, paymentId);
                Printer prn = new Printer(getActivity());
                prn.printLogo(getActivity());
                prn.printText(payment.getPrintBytes());
                prn.flush(true);
                popupMenu.dismiss();
            }
            break;
            // Other items return false so they are not reported as handled.
            default: return false;
        }
        return true;
    }

    /**
     * Holds the current array of payments. swap replaces the whole array and redraws, and a null
     * array shows as an empty list through the empty view set in onCreateView.
     */
    private class PaymentListAdapter extends BaseAdapter {
        private Payment[] items = null;
        public void swap(Payment[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Payment getItem(int i) {
            // Out-of-range positions give null instead of throwing.
            if (items == null || items.length <= i) return null;
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return items == null ? 0 : items[i].getPaymentId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Payment payment = getItem(i);
            if (view == null) {
                // Rows are reused when the ListView passes one in, so every field is set again on
                // each call.
                view = View.inflate(getActivity(), R.layout.item_payment, null);
            }
            TextView tvPDebet = view.findViewById(R.id.tvPDebet);
            TextView tvPCredit = view.findViewById(R.id.tvPCredit);
            TextView tvPTitle = view.findViewById(R.id.tvPTitle);
            TextView tvPComment = view.findViewById(R.id.tvPComment);
            // The title is the reason name, then the document number when there is one, then the
            // date in brackets; for example, reason "Sale" with number "12" gives "Sale 12 (" plus
            // the date and ")".
            String title = payment.getPaymentReason();
            if (payment.getDocNumber().length() > 0)
                title += " " + payment.getDocNumber();
            title += " (" + payment.getFormatedDate() + ")";
            tvPTitle.setText(title);
            // The customer name and "; " go before the comment only when a name exists.
            String comment = (payment.getCustomerName().isEmpty() ? "" : payment.getCustomerName() + "; ") + payment.getComment();
            tvPComment.setText(comment);
            // A debit row shows its amount with two decimals in the debit column, leaves credit
            // blank and colours every text colorSuccess; any other row uses the credit column and
            // colorWarning.
            if (payment.isDebet()) {
                tvPDebet.setText(Common.numFormat(payment.getDebet(), 2));
                tvPCredit.setText("");
                tvPDebet.setTextColor(getActivity().getResources().getColor(R.color.colorSuccess));
                tvPCredit.setTextColor(getActivity().getResources().getColor(R.color.colorSuccess));
                tvPTitle.setTextColor(getActivity().getResources().getColor(R.color.colorSuccess));
                tvPComment.setTextColor(getActivity().getResources().getColor(R.color.colorSuccess));
            }
            else {
                tvPDebet.setText("");
                tvPCredit.setText(Common.numFormat(payment.getCredit(), 2));
                tvPDebet.setTextColor(getActivity().getResources().getColor(R.color.colorWarning));
                tvPCredit.setTextColor(getActivity().getResources().getColor(R.color.colorWarning));
                tvPTitle.setTextColor(getActivity().getResources().getColor(R.color.colorWarning));
                tvPComment.setTextColor(getActivity().getResources().getColor(R.color.colorWarning));
            }
            return view;
        }
    }
}

/*
 * Lists orders from the local database and filters them with two toggle buttons that live in the
 * activity's navigation menu, not in this fragment's layout. onCreateView binds those buttons,
 * fills the list through OrderListAdapter and registers a data change listener on OrderInfo, so
 * the list reloads whenever order data changes. reloadOrders turns the toggle states into a status
 * bit mask through getStatuses and swaps the query result into the adapter. onResume and onStop
 * slide the toggles into and out of view, and tapping an order opens it in the order screen with
 * this list as the return target.
 */
package ua.com.telvolio.gscafe.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.ObjGSCafe;
import ua.com.telvolio.gscafe.obj.OrderInfo;

public class FragmentOrders extends FragmentGSCafe implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView lvOrderList;

    private OrderListAdapter orderListAdapter;

    private RelativeLayout llNavMenu;
    /**
     * Length in milliseconds of the slide animations of the filter buttons.
     */
    private int             duration = 100;
    private ToggleButton    btnGetOpenedOrders;
    private ToggleButton    btnGetClosedOrders;
    /**
     * Last computed status mask; getStatuses rebuilds it from the toggles on each call.
     */
    private int             filterStatus = 0;

    public FragmentOrders() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View    v = inflater.inflate(R.layout.fragment_orders, container, false);

        // db is taken from the activity here, before reloadOrders uses it.
        db = ActivityMain.getDB();

        llNavMenu = (RelativeLayout) getActivity().findViewById(R.id.llNavMenu);

        // The toggles are found in the activity's view tree, so they belong to the activity; this
        // fragment sets their click listeners each time its view is created.
        btnGetOpenedOrders = (ToggleButton) getActivity().findViewById(R.id.btnGetOpenedOrders);
        btnGetClosedOrders = (ToggleButton) getActivity().findViewById(R.id.btnGetClosedOrders);
        btnGetOpenedOrders.setOnClickListener(this);
        btnGetClosedOrders.setOnClickListener(this);

        lvOrderList = (ListView) v.findViewById(R.id.lvOrderList);
        // The android.R.id.empty view is shown while the adapter count is 0, for example when the
        // query returns no orders.
        lvOrderList.setEmptyView(v.findViewById(android.R.id.empty));


        orderListAdapter = new OrderListAdapter(getActivity());
        lvOrderList.setAdapter(orderListAdapter);


        reloadOrders();

        // Registered through a static OrderInfo method. Each change reloads the list, and
        // exceptions are printed instead of reaching the code that sent the notification.
        OrderInfo.setOnDataChangeListener(new ObjGSCafe.OnDataChangeListener() {

            @Override
            public void onDataChange(String tableName) {
                try {
                    reloadOrders();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

        lvOrderList.setOnItemClickListener(this);

        return v;
    }

    /**
     * Any value other than View.VISIBLE hides the buttons, so both GONE and INVISIBLE slide them
     * out.
     */
    public void setMenuButtonsVisibility(int visibility) {
        if (visibility == View.VISIBLE)  {
            showMenuButton(btnGetOpenedOrders);
            showMenuButton(btnGetClosedOrders);
        } else  {
           hideMenuButton(btnGetOpenedOrders);
           hideMenuButton(btnGetClosedOrders);
        }
    }

    private void showMenuButton(final Button button) {
        // A null button is skipped, for example when the activity layout has no such view.
        if (button==null) {
            return;
        }

        // The button starts one nav menu height above its place and slides down to it.
        // setListener(null) clears the listener a previous hide left on this view's animator;
        // otherwise that listener would set the button GONE when this show animation ends.
        button.setTranslationY(-llNavMenu.getHeight());
        button.setVisibility(View.VISIBLE);

        button.animate()
                .setDuration(duration)
                .translationY(0f)
                .setListener(null);
    }

    /**
     * Slides the button down by the nav menu height over duration milliseconds; it stays visible
     * until the animation ends.
     */
    private void hideMenuButton(final Button button) {
        if (button==null) {
            return;
        }

        // Slide the button out of the navigation menu
        button.animate()
                .setDuration(duration)
                .translationY(llNavMenu.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Make the button completely GONE after the transition completes
                        button.setVisibility(View.GONE);
                    }
                });
    }


    @Override
    public void onResume() {

        super.onResume();
        // The toggles appear each time this screen resumes and slide away when it stops, so they
        // are shown only with this list.
        setMenuButtonsVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuButtonsVisibility(View.GONE);
    }

    private void reloadOrders() {
        // Skipped until both the adapter and db are set, so an early change notification does
        // nothing.
        if (orderListAdapter!=null && db!=null) {
            orderListAdapter.swap(OrderInfo.getOrders(getActivity(), db, getStatuses()));
        }
    }


    // Builds the status bit mask from the toggle buttons
    private int getStatuses() {
        filterStatus = 0;

        // Order matters: the opened line assigns and the closed line ORs. Only opened checked
        // gives OPENED|ZAKAZ, both checked give all five bits, and neither gives 0.
        if (btnGetOpenedOrders.isChecked()) filterStatus = OrderInfo.STATUS_OPENED_BIN | OrderInfo.STATUS_ZAKAZ_BIN;
        if (btnGetClosedOrders.isChecked()) filterStatus = filterStatus | OrderInfo.STATUS_DELETED_BIN | OrderInfo.STATUS_CLOSED_BIN | OrderInfo.STATUS_ZAKAZ_CLOSED_BIN;

        return filterStatus;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // id is the row id from getItemId, which is the order's _id.
        bundle.putLong("_id", id);
        // The return target is set before switching so the order screen can come back to this
        // list.
        FragmentOrder.setReturnTo(
                ActivityMain.FRG_ORDERS,
                FragmentOrders.class.getName()
        );
        finishFragment(ActivityMain.FRG_ORDER, bundle);
    }

    /**
     * Adapter over an OrderInfo array that stays null until the first swap, so getCount returns 0
     * until then.
     */
    public static class OrderListAdapter extends BaseAdapter {
        private Context context;
        private OrderInfo[] items = null;

        public OrderListAdapter(Context context) {
            this.context = context;
        }

        public void swap(OrderInfo[] items) {
            // The array reference is stored as given and the list is told to redraw.
            this.items = items;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return (items == null) ? 0 : items.length ;
        }

        @Override
        public OrderInfo getItem(int position) {
            // Returns null for any position at or past the end of the array.
            return (items==null || items.length<=position) ? null : items[position];
        }

        @Override
        public long getItemId(int position) {
            return (items==null) ? 0 : items[position].get_Id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderInfo orderInfo = getItem(position);

            // A recycled row still shows the previous order's state, so background, icons,
            // strike-through and colours are all set again on every call.
            View v = convertView;
            ImageView fiscalImage = null;

            if (v == null) {
                v = View.inflate(context, R.layout.item_order, null);
            }

            if (orderInfo.isReturn()) {
                v.setBackgroundResource(R.color.colorPanelBGReturnOpacity);
            } else {
                v.setBackgroundResource(R.color.colorWhite);
            }

            ((LinearLayout) v.findViewById(R.id.llIcons)).removeAllViews();
            fiscalImage = null;
            // A row gets at most one fiscal icon: the error icon for FISCAL_STATUS_FAILURE, the
            // success icon for FISCAL_STATUS_SUCCESS, and none for any other value.
            if (orderInfo.getFiscalStatus()==OrderInfo.FISCAL_STATUS_FAILURE) {
                fiscalImage = new ImageView(context);
                fiscalImage.setImageResource(R.drawable.ic_fp_error);
            }
            if (orderInfo.getFiscalStatus()==OrderInfo.FISCAL_STATUS_SUCCESS) {
                fiscalImage = new ImageView(context);
                fiscalImage.setImageResource(R.drawable.ic_fp_success);
            }

            if (fiscalImage!=null) {
                fiscalImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((LinearLayout) v.findViewById(R.id.llIcons)).addView(fiscalImage,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
            }

            TextView tvOrderTotal;
            TextView tvOrderTitle;
            TextView tvOrderComment;

            tvOrderTotal = (TextView) v.findViewById(R.id.tvOTotal);
            tvOrderTitle = (TextView) v.findViewById(R.id.tvOTitle);
            tvOrderComment = (TextView) v.findViewById(R.id.tvOComment);

            tvOrderTitle.setText(orderInfo.getOrderNumber() + " (" + orderInfo.getFormatedDate() + ")");
            tvOrderComment.setText(orderInfo.getDescription());
            tvOrderTotal.setText(orderInfo.getFormatedTotal());

            // Strike-through is cleared first and added back only in the struck cases below.
            tvOrderComment.setPaintFlags(tvOrderComment.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            tvOrderTotal.setPaintFlags(tvOrderTotal.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            tvOrderTitle.setPaintFlags(tvOrderTitle.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);

            // Colours are chosen in this order: STATUS_OPENED uses the warning colour; any other
            // order with payment method id 1 uses the default colour, struck through, whatever its
            // status. After that, closed uses success, deleted uses danger and is struck,
            // STATUS_ZAKAZ uses info, STATUS_ZAKAZ_CLOSED uses info and is struck, and anything
            // else uses the accent colour. So a deleted order with payment method 1 shows in the
            // default colour, not danger.
            if (orderInfo.getStatus()==OrderInfo.STATUS_OPENED) {
                tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorWarning));
                tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorWarning));
                tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorWarning));
            } else {
                if (orderInfo.getPaymentMethodId()==1) {
                    tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorDefault));
                    tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorDefault));
                    tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorDefault));
                    tvOrderComment.setPaintFlags(tvOrderComment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvOrderTotal.setPaintFlags(tvOrderTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvOrderTitle.setPaintFlags(tvOrderTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    if (orderInfo.getStatus()==OrderInfo.STATUS_CLOSED) {
                        tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorSuccess));
                        tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorSuccess));
                        tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorSuccess));
                    } else {
                        if (orderInfo.getStatus()==OrderInfo.STATUS_DELETED) {
                            tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorDanger));
                            tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorDanger));
                            tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorDanger));
                            tvOrderComment.setPaintFlags(tvOrderComment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tvOrderTotal.setPaintFlags(tvOrderTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tvOrderTitle.setPaintFlags(tvOrderTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            if (orderInfo.getStatus()==OrderInfo.STATUS_ZAKAZ) {
                                tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorInfo));
                                tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorInfo));
                                tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorInfo));
                            } else {
                                if (orderInfo.getStatus()==OrderInfo.STATUS_ZAKAZ_CLOSED) {
                                    tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorInfo));
                                    tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorInfo));
                                    tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorInfo));
                                    tvOrderComment.setPaintFlags(tvOrderComment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    tvOrderTotal.setPaintFlags(tvOrderTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    tvOrderTitle.setPaintFlags(tvOrderTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                } else {
                                    tvOrderTotal.setTextColor(context.getResources().getColor(R.color.colorAccent));
                                    tvOrderTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
                                    tvOrderComment.setTextColor(context.getResources().getColor(R.color.colorAccent));
                                }
                            }
                        }
                    }
                }
            }
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        // Either toggle reloads the list, and getStatuses reads both toggles' current checked
        // state.
        switch (v.getId()) {
            case R.id.btnGetOpenedOrders:
            case R.id.btnGetClosedOrders:
                reloadOrders();
                break;
        }
    }
}

/*
 * Shows one café zone either as a floor plan of seat buttons or, when the zone has no places, as a
 * plain list of its orders, and passes order picks to an OnOrderSelectListener. onCreateView reads
 * zoneId from the arguments, loads the zone and its places, and createPlaces builds whichever
 * layout applies. In floor-plan mode, refreshOrders (run from onResume) fetches the zone's orders
 * with STATUS_OPENED or STATUS_ZAKAZ, recounts tickets per seat, and caches them for the seat
 * popup. In list mode, reloadOrders fills the adapter instead. Every chosen action is packed into
 * a Bundle for the listener, so picks go nowhere until setOnOrderSelectListener has been called.
 */
package ua.com.telvolio.gscafe.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.HashMap;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.comp.SeatPlace;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Place;
import ua.com.telvolio.gscafe.obj.Seller;
import ua.com.telvolio.gscafe.obj.Zone;

public class TabZone extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    private DB db = null;
    private Zone zone = null;
    private long zoneId = 0;
    /**
     * Orders from the last refreshOrders callback; it starts empty so a seat tap can read its
     * length before any fetch has finished.
     */
    private OrderInfo[] orders = new OrderInfo[0];
    private FragmentOrders.OrderListAdapter orderListAdapter;
    private Place[] places;
    private OnOrderSelectListener onOrderSelectListener = null;
    /**
     * Maps each order item in the seat popup now open to that order's id; it is cleared and
     * refilled on every seat tap.
     */
    private HashMap<MenuItem, Long> hmOrders = new HashMap<MenuItem, Long>();
    /**
     * Seat tapped last, read later by onMenuItemClick when a new order is created for that seat.
     */
    private Place mCurrentPlace = null;
    /**
     * SeatPlace views keyed by place id, filled by createPlaces; refreshOrders locks on this map
     * while it recounts tickets.
     */
    private HashMap<Long, SeatPlace> seatPlaces = new HashMap<Long, SeatPlace>();
    /**
     * Assigned only in list mode; with a floor plan it stays null, so showMenuButton and
     * hideMenuButton return at once.
     */
    private Button btnAddOrder = null;
    /**
     * Slide animation length in milliseconds, used for both showing and hiding.
     */
    private int duration = 100;
    private RelativeLayout llNavMenu;
    /**
     * Stays true while a fetch is pending, so repeated refreshOrders calls do not start
     * overlapping fetches; the callback clears it.
     */
    private boolean isRefreshingNow = false;
    private PercentRelativeLayout prlZonePlaces;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_zone, container, false);

        prlZonePlaces = (PercentRelativeLayout) view.findViewById(R.id.prlZonePlaces);

        FragmentActivity activity = getActivity();

        if(db == null){
            db = ActivityMain.getDB();
        }

        llNavMenu = activity.findViewById(R.id.llNavMenu);

        // A missing argument or a failed read leaves zoneId at 0.
        Bundle args = getArguments();
        if (args != null) {
            try {
                zoneId = args.getLong("zoneId");
            } catch (Exception e) {
            }
        }

        zone  = new Zone(activity, db, zoneId);
        // A null result here makes createPlaces build the order list instead of the floor plan.
        places = Place.getPlaces(activity, db, zoneId);

        createPlaces();

        return view;
    }

    public void refreshOrders(Context context) {

        if (db == null) return;

        // Calls made while a fetch is still pending are dropped, not queued.
        if (!isRefreshingNow) {
            isRefreshingNow = true;
            OrderInfo.OnGetOrders listener = new OrderInfo.OnGetOrders() {
                @Override
                public void onGetOrders(final OrderInfo[] orders) {

                    TabZone.this.orders = orders;
                    isRefreshingNow = false;

                    if(places != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Counters are reset first so each refresh counts from zero
                                // instead of adding to the last one; one refresh counts at a time.
                                synchronized (seatPlaces) {
                                    for (final Place place : places) {
                                        seatPlaces.get(place.getPlaceId()).clearOpenedTickets();
                                    }
                                    for (final OrderInfo info : orders) {
                                        seatPlaces.get(info.getPlaceId()).incOpenedTicket();
                                    }
                                }

                                // refreshName touches views, so it is posted back to the UI
                                // thread through the zone's view, which needs no attached
                                // activity.
                                prlZonePlaces.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (final Place place : places) {
                                            seatPlaces.get(place.getPlaceId()).refreshName();
                                        }
                                    }
                                });

                            }
                        }).start();
                    }
                }
            };
            // The fetch reports back through the listener above, which clears isRefreshingNow and,
            // when there is a floor plan, recounts each seat's tickets.
            OrderInfo.getZoneOrders(context, db, zoneId,new int[]{OrderInfo.STATUS_OPENED, OrderInfo.STATUS_ZAKAZ}, listener);
        }

    }

    /**
     * With places, this adds one SeatPlace per place, sized and positioned by percent of the zone
     * view and registered in seatPlaces. Without places, it builds a ListView of orders with a
     * centred "no orders" text as its empty view and loads the list once.
     */
    private void createPlaces() {
        if(places != null) {
            for (final Place place : places) {
                SeatPlace sp = new SeatPlace(getActivity(), place);
                // Every seat shares this id, so onClick handles all seat taps in one case and
                // tells them apart through getPlace.
                sp.setId(R.id.btnPlace);
                prlZonePlaces.addView(sp, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) sp.getLayoutParams();
                // A size of 0 lets the percent info below set the width and height as fractions of
                // the parent. For example, width 0.25 and left 0.5 give a seat a quarter of the
                // zone's width, starting at its middle.
                lp.width = 0;
                lp.height = 0;
                // Seats are anchored to the top edge, so the top and left margin percents alone
                // fix their position.
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
                info.widthPercent = place.getWidth();
                info.heightPercent = place.getHeight();
                info.topMarginPercent = place.getTop();
                info.leftMarginPercent = place.getLeft();
                sp.requestLayout();
                sp.setOnClickListener(this);
                seatPlaces.put(place.getPlaceId(), sp);
            }
        } else {
            // The add-order button lives in the activity's layout, not in this fragment's view.
            btnAddOrder = (Button) getActivity().findViewById(R.id.btnAddOrder);
            ListView listView = new ListView(getActivity());
            prlZonePlaces.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) listView.getLayoutParams();
            int padding = getResources().getDimensionPixelOffset(R.dimen.padding_sm);
            lp.setMargins(padding,padding,padding,padding);

            TextView textView = new TextView(getActivity());
            textView.setId(android.R.id.empty);
            textView.setText(getResources().getText(R.string.text_no_orders));
            textView.setTextColor(getResources().getColor(R.color.colorTextH));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.font_size_h2));
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setGravity(Gravity.CENTER);
            // Starts hidden; setEmptyView shows it only while the adapter has no rows.
            textView.setVisibility(View.GONE);

            prlZonePlaces.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            listView.setEmptyView(textView);
            orderListAdapter = new FragmentOrders.OrderListAdapter(getActivity());
            listView.setAdapter(orderListAdapter);
            listView.setOnItemClickListener(this);
            reloadOrders();
        }
    }


    /**
     * VISIBLE slides the add-order button in; any other value, INVISIBLE included, slides it out.
     */
    public void setMenuButtonsVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            showMenuButton(btnAddOrder);
        } else {
            hideMenuButton(btnAddOrder);
        }
    }

    private void showMenuButton(final Button button) {

        if (button == null) return;

        button.setOnClickListener(this);
        // Starts one nav-menu height above its resting place and slides down to 0.
        button.setTranslationY(-llNavMenu.getHeight());
        button.setVisibility(View.VISIBLE);
        button.animate()
                .setDuration(duration)
                .translationY(0)
                .setListener(null);
    }

    private void hideMenuButton(final Button button) {
        if (button == null) return;

        // Slides down by the nav menu height and only then sets GONE, so the button vanishes after
        // the motion ends.
        button.animate()
                .setDuration(duration)
                .translationY(llNavMenu.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        button.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the add-order button as the fragment leaves its activity.
        setMenuButtonsVisibility(View.GONE);
    }

    /**
     * Only list mode has an adapter, so with a floor plan this returns at once; the callback swaps
     * in the whole fetched array.
     */
    private void reloadOrders() {
        if (orderListAdapter == null || db == null) return;
        OrderInfo.getZoneOrders(getActivity(), db, zoneId, new int[]{OrderInfo.STATUS_OPENED, OrderInfo.STATUS_ZAKAZ}, new OrderInfo.OnGetOrders() {
            @Override
            public void onGetOrders(OrderInfo[] list) {
                orderListAdapter.swap(list);
            }
        });
    }

    public interface OnOrderSelectListener {
        /**
         * The id is 0 for new orders and popup choices; the bundle carries the details.
         */
        void onOrderSelect(final long _id, Bundle arguments);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // New-order bundle for the whole zone. placeId 0 marks an order that is not tied to a
            // seat.
            case R.id.btnAddOrder :
                final Bundle bundle = new Bundle();
                bundle.putBoolean("createNew", true);
                bundle.putLong("zoneId", zoneId);
                Setting setting = new Setting(getActivity());
                // The seller id comes from saved settings (0 if unset); that seller supplies the
                // terminal id and seller id stored in the bundle.
                Seller seller = new Seller(getActivity(), db, setting.getLong("seller_id", 0));
                bundle.putLong("terminalId", seller.getTerminalId());
                bundle.putLong("placeId", 0);
                bundle.putLong("sellerId", seller.getSellerId());
                if (onOrderSelectListener != null) {
                    onOrderSelectListener.onOrderSelect(0, bundle);
                }
                break;

            case R.id.btnPlace :
                Place place = ((SeatPlace) v).getPlace();
                // Kept for onMenuItemClick, which runs after the popup is closed.
                this.mCurrentPlace = place;

                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.inflate(R.menu.menu_zone_seat);
                popup.setOnMenuItemClickListener(this);
                Menu menu = popup.getMenu();

                if (orders.length > 0) {
                    hmOrders.clear();
                    // Order items take menu order values 1000, 1001 and so on, in the sequence of
                    // the cached orders left after filtering by this seat.
                    int i = 1000;
                    for (OrderInfo info : orders){
                        if (place.getPlaceId() != info.getPlaceId()) continue;
                        // The title joins the order number and its formatted total, for example a
                        // number followed by "(total)".
                        final MenuItem menuItem = menu.add(R.id.menu_gr_2, R.id.menu_open_order, i, getContext().getString(R.string.title_order_n) + info.getOrderNumber() +" (" + info.getFormatedTotal() + ")");
                        hmOrders.put(menuItem, info.get_Id());
                        i++;
                    }
                }

                popup.show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts seat tickets each time the fragment comes back to the foreground.
        refreshOrders(getActivity());
    }

    public void setOnOrderSelectListener(OnOrderSelectListener onOrderSelectListener) {
        this.onOrderSelectListener = onOrderSelectListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onOrderSelectListener == null) return;
        Bundle bundle = new Bundle();
        // The adapter's row id is passed both as the argument and under "_id".
        bundle.putLong("_id", id);
        onOrderSelectListener.onOrderSelect(id, bundle);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // With no listener, the click is reported as unhandled.
        if (onOrderSelectListener == null) return false;

        Bundle bundle = new Bundle();

        switch (item.getItemId()) {
            case R.id.menu_new_order :
                bundle.putBoolean("createNew", true);
                // With no tapped seat, the bundle holds only createNew.
                if (mCurrentPlace != null) {
                    // The zone is taken from the seat itself, not from zoneId.
                    bundle.putLong("zoneId", mCurrentPlace.getZoneId());
                    Setting setting = new Setting(getActivity());
                    Seller seller = new Seller(getActivity(), db, setting.getLong("seller_id", 0));
                    bundle.putLong("terminalId", seller.getTerminalId());
                    bundle.putLong("placeId", mCurrentPlace.getPlaceId());
                    bundle.putLong("sellerId", seller.getSellerId());
                }
                break;
            case R.id.menu_open_order :
                // Only items added for the popup now shown are in the map; an item that is not
                // found gives a bundle without "_id".
                if (hmOrders.containsKey(item)) {
                    bundle.putLong("_id", hmOrders.get(item));
                }
                break;
        }
        // Always called with id 0; the target order, if there is one, is in the bundle under
        // "_id". Any other item id reaches here with an empty bundle.
        onOrderSelectListener.onOrderSelect(0, bundle);
        return true;
    }

}

/*
 * Lets the user pick a zone and place from an expandable list and reports the choice as a
 * PlaceItem through OnPlaceSelectListener. initArrays reads zones and their places from the
 * database once, at construction. It builds the group and child maps that
 * SimpleExpandableListAdapter displays. At the same time it fills values, which maps each
 * "group,child" position string to the ids behind it. A child click rebuilds that key from the
 * clicked positions, passes the matching PlaceItem to the listener and dismisses the dialog. Empty
 * zone or place lists are replaced by placeholder entries with id 0, so there is always something
 * to pick.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Place;
import ua.com.telvolio.gscafe.obj.Zone;

public class DialogSelectOtherPlace implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Dialog dialog;

    private ExpandableListView elvPlaces;
    /**
     * groupFrom/groupTo bind the "zoneName" map key to text1 of each group row; childFrom/childTo
     * do the same for "placeName" in child rows.
     */
    private String[] groupFrom;
    private int[] groupTo;
    private String[] childFrom;
    private int[] childTo;

    private ArrayList<Map<String, String>> groupData;

    /**
     * One list of child maps per group, in the same order as groupData; the position keys stored
     * in values depend on this order.
     */
    private ArrayList<ArrayList<Map<String, String>>> childData;
    /**
     * Scratch fields reused by initArrays while building each entry.
     */
    private ArrayList<Map<String, String>> childDataItem;
    private Map<String, String> m;
    private Context context;
    private View dialogHr;
    private TextView tvTitle;

    private DB db;

    private OnPlaceSelectListener onPlaceSelectListener;

    /**
     * Maps position strings such as "1,0" (group 1, child 0) to the PlaceItem shown there; filled
     * once by initArrays and read by the child click listener.
     */
    private HashMap<String, PlaceItem> values;

    public static abstract class OnPlaceSelectListener {
        public abstract void onSelect(PlaceItem placeItem);
    }

    /**
     * Uses the given title; the other constructor uses the title_select_new_place string instead.
     */
    public DialogSelectOtherPlace(Context _context, String title, OnPlaceSelectListener listener) {
        context = _context;
        onPlaceSelectListener = listener;

        values = new HashMap<>();

        groupFrom = new String[] {"zoneName"};
        groupTo = new int[] {android.R.id.text1 };

        // массив имен атрибутов, из которых берутся данные
        childFrom = new String[] {"placeName"};
        // массив ID View-компонентов, в которые будут вставлять данные
        childTo = new int[] {android.R.id.text1};

        prepareDialog();
        setTitle(title);
    }

    public DialogSelectOtherPlace(Context _context, OnPlaceSelectListener listener) {
        context = _context;
        onPlaceSelectListener = listener;

        values = new HashMap<>();

        groupFrom = new String[] {"zoneName"};
        groupTo = new int[] {android.R.id.text1 };

        // массив имен атрибутов, из которых берутся данные
        childFrom = new String[] {"placeName"};
        // массив ID View-компонентов, в которые будут вставлять данные
        childTo = new int[] {android.R.id.text1};

        prepareDialog();
        setTitle(context.getString(R.string.title_select_new_place));
    }

    public void setOnPlaceSelectListener(OnPlaceSelectListener listener) {
        onPlaceSelectListener = listener;
    }

    /**
     * Sets the text and makes both the title and the top divider visible; each constructor calls
     * it, so the title area is shown in both cases.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
        dialogHr.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        // initArrays reads zones through this db, so it has to be set before initArrays runs.
        db = ActivityMain.getDB();

        View v = View.inflate(context, R.layout.dialog_select_other_place, null);

        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(v, params);

        elvPlaces = (ExpandableListView) v.findViewById(R.id.elvPlaces);

        // groupData and childData must be filled before the adapter below is built from them.
        initArrays();

        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                context,
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                groupFrom,
                groupTo,
                childData,
                android.R.layout.simple_list_item_1,
                childFrom,
                childTo) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                // Group (zone) rows are painted with colorDefaultDark; child rows keep the default
                // look.
                view.setBackgroundColor(context.getResources().getColor(R.color.colorDefaultDark));
                return view;
            }
        };

        elvPlaces.setAdapter(adapter);

        elvPlaces.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {

                // Builds the same key format initArrays stored, e.g. the second place of the first
                // zone gives "0,1".
                String searchKey = groupPosition + "," + childPosition;
                boolean valueExists = values.containsKey(searchKey);

                if(valueExists) {
                    if(onPlaceSelectListener != null) {
                        onPlaceSelectListener.onSelect(values.get(searchKey));
                    }
                    dialog.dismiss();
                    return true;
                }

                // An unknown position returns false so the list applies its default handling and
                // the dialog stays open.
                return false;
            }
        });

        Button button = (Button) v.findViewById(R.id.btnCancel);
        button.setOnClickListener(this);

        dialogHr = v.findViewById(R.id.dialogHrTop);
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
    }

    private void initArrays() {
        groupData = new ArrayList<>();
        childData = new ArrayList<>();

        Zone[] zones = Zone.getZones(context, db);

        // Both counters start at -1 and are incremented before use, so the first zone gets group
        // index 0 and its first place child index 0.
        int currentGroupIndex = -1;
        int currentPlaceIndex = -1;

        // if we haven't zones... just add default value
        // without zone and with default place (place id = 0)
        if(zones == null || zones.length == 0) {
            childDataItem = new ArrayList<>();
            currentGroupIndex = 0;

            m = new HashMap<>();
            m.put("zoneName", context.getString(R.string.text_no_zone));
            groupData.add(m);

            m = new HashMap<>();
            m.put("placeName", context.getString(R.string.text_no_place));
            childDataItem.add(m);

            childData.add(childDataItem);

            PlaceItem placeItem = new PlaceItem(0L, 0L);
            values.put("0,0", placeItem);
        }

        // Example: zone A with places p1 and p2 followed by zone B with none gives "0,0"→(A,p1),
        // "0,1"→(A,p2) and "1,0"→(B,0).
        if(zones != null)
        for(Zone zone : zones) {

            Place[] places = zone.getPlaces();

            m = new HashMap<>();
            m.put("zoneName", zone.getName());
            groupData.add(m);

            currentGroupIndex++;
            currentPlaceIndex = -1;

            childDataItem = new ArrayList<>();

            // Теперь проверяем мест, если нет мест присвоим место нулевым
            if(places == null || places.length == 0) {

                m = new HashMap<>();
                m.put("placeName", context.getString(R.string.text_no_place));
                childDataItem.add(m);
                currentPlaceIndex = 0;

                PlaceItem placeItem = new PlaceItem(zone.getZoneId(), 0L);
                String searchKey = currentGroupIndex + "," + currentPlaceIndex;
                values.put(searchKey, placeItem);
            }

            if(places != null)
            for(Place place : places) {
                m = new HashMap<>();
                m.put("placeName", place.getName());
                childDataItem.add(m);
                currentPlaceIndex++;


                PlaceItem placeItem = new PlaceItem(zone.getZoneId(), place.getPlaceId());
                String searchKey = currentGroupIndex + "," + currentPlaceIndex;
                values.put(searchKey, placeItem);
            }

            // Each zone's child list is appended right after its group entry, keeping childData
            // indices aligned with groupData.
            childData.add(childDataItem);
        }
    }

    public void show() {
        dialog.show();
    }

    // обработка нажатий на кнопку Отмена. В любом случае закрываем диалог.
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnCancel) dialog.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Closes the dialog without calling onPlaceSelectListener.
        dialog.dismiss();
    }

    // Объект места
    public static class PlaceItem {

        long zoneId;
        long placeId;

        public PlaceItem(long zoneId, long placeId) {
            this.zoneId = zoneId;
            this.placeId = placeId;
        }

        public long getZoneId() {
            return zoneId;
        }

        public long getPlaceId() {
            return placeId;
        }
    }
}

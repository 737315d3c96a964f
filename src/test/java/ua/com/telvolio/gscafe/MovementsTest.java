package ua.com.telvolio.gscafe;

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

import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.fragment.FragmentMovement;
import ua.com.telvolio.gscafe.fragment.FragmentMovementList;

import static org.junit.Assert.assertEquals;

public class MovementsTest extends AppHost {
    @Test
    public void newMovementFromTheMenuIsSavedAndSent() throws Exception {
        ListView list = openList();
        waitUntil("movement list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Movement No. 1", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
        click(screen().getView().findViewById(R.id.btnAddMovement));
        View doc = openDocument();
        assertEquals("New movement", text(doc, R.id.tvTitle));
        assertEquals("Kitchen store", ((JSONObject) ((Spinner) doc.findViewById(R.id.spReceiveWarehouse)).getSelectedItem()).getString("name"));

        tapMenu("Desserts");
        tapMenu("Cheesecake");
        tapMenu("Cheesecake");
        tapMenu("Ice cream (by weight)");
        type(dialogView(), "1.25");
        click(dialogView().findViewById(R.id.btnOk));
        tapMenu(activity.getString(R.string.breadcrumb_home));
        tapMenu("Coffee");
        tapMenu("Latte");
        GridView features = dialogView().findViewById(R.id.gvFeatures);
        click(features.getAdapter().getView(1, null, features));
        click(doc.findViewById(R.id.tvComment));
        ((EditText) dialogView().findViewById(R.id.etValue)).setText("To the kitchen");
        click(dialogView().findViewById(R.id.btnOk));
        assertEquals("3/4.250/" + Common.numFormat(2 * 85 + 1.25 * 300 + 70, 2), text(doc, R.id.tvMovementTotal));

        click(doc.findViewById(R.id.btnDocumentSave));
        waitUntil("saved", () -> "Movement No. 2".equals(text(doc, R.id.tvTitle)));
        JSONObject saved = server.data().getJSONArray("movements").getJSONObject(1);
        assertEquals("To the kitchen", saved.getString("comment"));
        assertEquals(2, saved.getLong("alt_warehouse_id"));
        JSONArray lines = saved.getJSONArray("products");
        assertEquals(3, lines.length());
        assertEquals(2, lines.getJSONObject(0).getDouble("quantity"), 0);
        assertEquals(1.25, lines.getJSONObject(1).getDouble("quantity"), 0);
        assertEquals(2, lines.getJSONObject(2).getLong("product_feature_id"));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.btnDocumentSend).getVisibility());

        click(doc.findViewById(R.id.btnDocumentSend));
        waitUntil("sent", () -> "Anna Koval".equals(text(doc, R.id.tvSendUser)));
        assertEquals(1, saved.getInt("confirm_send"));
        click(doc.findViewById(R.id.btnDocumentCancel));
        waitForScreen(FragmentMovementList.class);
        ListView after = screen().getView().findViewById(R.id.lvMovementList);
        waitUntil("two movements", () -> after.getAdapter().getCount() == 2);
    }

    private ListView openList() {
        startWithOpenShift();
        menu(R.id.menu_action_movements);
        waitForScreen(FragmentMovementList.class);
        return screen().getView().findViewById(R.id.lvMovementList);
    }

    /** Waits for the movement screen to finish its getmovement load. */
    private View openDocument() {
        waitForScreen(FragmentMovement.class);
        View doc = screen().getView();
        waitUntil("document loaded", () -> doc.findViewById(R.id.llLoading).getVisibility() == View.GONE
                && !text(doc, R.id.tvTitle).isEmpty());
        return doc;
    }

    /** Taps the breadcrumb, category or product button with that caption in the menu. */
    private void tapMenu(String name) {
        View[] found = new View[1];
        waitUntil("menu " + name, () -> (found[0] = find(activity.findViewById(R.id.llBreadcrumbs), name)) != null
                || (found[0] = find(activity.findViewById(R.id.flMenu), name)) != null);
        click(found[0]);
    }

    private static View find(View v, String name) {
        if (v instanceof BtnOrderMenu) {
            BtnOrderMenu b = (BtnOrderMenu) v;
            String caption = b.getProduct() != null ? b.getProduct().getName() : b.getCategory() != null ? b.getCategory().getName() : "";
            return name.equals(caption) ? v : null;
        }
        if (v instanceof TextView) return (name + " >").equals(((TextView) v).getText().toString()) ? v : null;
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

/*
 * Lets the user pick one product variant from a grid of buttons, each showing the variant name and
 * resulting price, and reports the choice through OnVariantSelect. When a product has zero or one
 * variant, prepareDialog reports at once without building a grid, and show does nothing. The
 * callback can therefore fire from inside either constructor. Cancel goes through dialog.cancel,
 * so a listener passed to setOnCancelListener hears it; picking a variant only dismisses.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.ProductVariant;

public class SelectProductVariant implements View.OnClickListener {

    // Listener

    private OnVariantSelect onVariantSelect;

    // General

    private Context context;
    /**
     * An extra amount added to the product price before each variant's change is worked out. It is
     * read each time a button is drawn, so it must be set before show.
     */
    private double deltaPrice = 0;

    // Dialog

    private Dialog dialog;

    // List

    private GridView gvVariants;

    // Product

    private Product product;
    private ProductVariant[] productVariants;
    private ProductVariantAdapter productVariantAdapter;

    // DataBase

    private DB db;

    /**
     * Both constructors do the same work, and both call setTitle after prepareDialog. That needs
     * dialog to have been created first, even on the early-return paths.
     */
    public SelectProductVariant(Context context, Product product, String title, OnVariantSelect onVariantSelect) {
        this.context = context;
        this.product = product;
        this.onVariantSelect = onVariantSelect;
        prepareDialog();
        setTitle(title);
    }

    public SelectProductVariant(Context context, Product product, OnVariantSelect onVariantSelect) {
        this.context = context;
        this.product = product;
        this.onVariantSelect = onVariantSelect;
        prepareDialog();
        setTitle("");
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setDeltaPrice(double deltaPrice) {
        this.deltaPrice = deltaPrice;
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        db = ActivityMain.getDB();
        productVariants = ProductVariant.getProductVariants(context, db, product.getProductId());
        if(productVariants == null || productVariants.length == 0) {
            if(onVariantSelect != null) {
                // With no variants, the listener gets a blank choice: id 0, empty name, and zero
                // value, delta and prefix.
                onVariantSelect.onVariantSelect(0, "", 0, 0, 0);
            }
            productVariants = null;
            return;
        }
        // A single variant is chosen automatically, and productVariants is cleared so show does
        // not open a one-item dialog.
        if(productVariants.length == 1) {
            ProductVariant productVariant = productVariants[0];
            if(onVariantSelect != null) {
                onVariantSelect.onVariantSelect(productVariant.getVariantId(), productVariant.getVariantName(), productVariant.getVariantValue(), productVariant.getVariantPrice(), productVariant.getVariantPricePrefix());
            }
            productVariants = null;
            return;
        }
        View chooseVariant = View.inflate(context, R.layout.dialog_select_variant, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        dialog.addContentView(chooseVariant, layoutParams);
        gvVariants = (GridView) chooseVariant.findViewById(R.id.gvVariants);
        productVariantAdapter = new ProductVariantAdapter();
        gvVariants.setAdapter(productVariantAdapter);
        // The items are bound here, while the layout is built, so the grid is ready before show.
        productVariantAdapter.swap(productVariants);

        // With three or more variants, the column count is left as the layout defines it.
        if(productVariants.length < 3) {
            gvVariants.setNumColumns(productVariants.length);
        }

        Button btnCancel = (Button) chooseVariant.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
    }

    public void show() {
        if (productVariants == null) {
            return;
        }
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel: {
                // cancel rather than dismiss, so an OnCancelListener set through
                // setOnCancelListener is told.
                dialog.cancel();
            }
            break;
            // Variant buttons from the adapter use this id and carry their ProductVariant as the
            // tag.
            case R.id.btnSuccess : {
                ProductVariant productVariant = (ProductVariant) view.getTag();
                if(onVariantSelect != null) {
                    onVariantSelect.onVariantSelect(productVariant.getVariantId(), productVariant.getVariantName(), productVariant.getVariantValue(), productVariant.getVariantPrice(), productVariant.getVariantPricePrefix());
                }
                dialog.dismiss();
            }
            break;
        }
    }

    public interface OnVariantSelect {
        void onVariantSelect(long variantId, String variantName, double value, double delta, int pricePrefix);
    }

    private class ProductVariantAdapter extends BaseAdapter {
        private ProductVariant[] items = null;

        public void swap(ProductVariant[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items == null ? 0 : items.length;
        }

        public ProductVariant getItem(int position) {
            if (items == null) return null;
            if (position >= items.length || position < 0) return null;
            return items[position];
        }

        public long getItemId(int position) {
            return getItem(position) == null ? 0 : getItem(position).getVariantId();
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            ProductVariant pv = getItem(position);
            if (pv == null) return null;
            Button button;
            // A recycled view is reused, and minHeight is set only on fresh inflation, because a
            // reused button already has it.
            if (view == null) {
                button = (Button) View.inflate(context, R.layout.btn_success, null);
                button.setMinHeight(Common.dp2px(context, 100));
            } else {
                button = (Button) view;
            }
            button.setTag(pv);
            button.setOnClickListener(SelectProductVariant.this);
            String label = pv.getVariantName();
            // For example, with a product price of 50, deltaPrice 0 and a returned delta of 5, the
            // label shows 55. Any delta between -0.01 and 0.01 exclusive shows the plain product
            // price.
            double delta = OrderInfo.calcDeltaPrice(product.getPrice()+deltaPrice, pv.getVariantPrice(), pv.getVariantPricePrefix());
            if (delta >= 0.01) {
                label+="\n"+Common.numFormat(product.getPrice() + delta, 2);
            } else if (delta <= -0.01) {
                label+="\n"+Common.numFormat(product.getPrice() + delta, 2);
            } else {
                label+="\n"+Common.numFormat(product.getPrice(), 2);
            }
            button.setText(label);
            return button;
        }
    }

}

/*
 * Lets the user pick one feature of a product from a grid of buttons and reports its id, name and
 * price through OnFeatureSelect. prepareDialog, run by both constructors, loads the features for
 * the product's id and price id. With no features it reports id 0, an empty name and the product's
 * own price; with exactly one it reports that feature. Both early reports happen inside the
 * constructor, which is why the listener is assigned before prepareDialog runs.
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
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.ProductFeature;

public class SelectProductFeature implements View.OnClickListener {


    private OnFeatureSelect onFeatureSelect;
    private GridView gvFeatures;
    private ProductFeatureAdapter productFeatureAdapter;
    private Context context;
    private Dialog dialog;
    private Product product;
    private ProductFeature[] productFeatures;
    private DB db;
    private double deltaPrice = 0;


    public SelectProductFeature(Context context, Product product, String title, OnFeatureSelect onFeatureSelect) {
        this.context = context;
        this.product = product;
        this.onFeatureSelect = onFeatureSelect;
        prepareDialog();
        setTitle(title);
    }

    public SelectProductFeature(Context context, Product product, OnFeatureSelect onFeatureSelect) {
        this.context = context;
        this.product = product;
        this.onFeatureSelect = onFeatureSelect;
        prepareDialog();
        setTitle("");
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        db = ActivityMain.getDB();
        productFeatures = ProductFeature.getProductFeatures(context, db, product.getProductId(), product.getProductPriceId());
        if (productFeatures == null || productFeatures.length == 0) {
            if (onFeatureSelect != null) {
                onFeatureSelect.onFeatureSelect(0, "", product.getPrice());
            }
            // Null marks that a result was already delivered, so show() does nothing. gvFeatures
            // and the adapter stay unset on this path.
            productFeatures = null;
            return;
        }
        if (productFeatures.length == 1) {
            ProductFeature productFeature = productFeatures[0];
            if (onFeatureSelect != null) {
                onFeatureSelect.onFeatureSelect(productFeature.getFeatureId(), productFeature.getFeatureName(), productFeature.getPrice());
            }
            productFeatures = null;
            return;
        }
        View v = View.inflate(context, R.layout.dialog_select_feature, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(v, lp);
        gvFeatures = (GridView) v.findViewById(R.id.gvFeatures);
        productFeatureAdapter = new ProductFeatureAdapter();
        gvFeatures.setAdapter(productFeatureAdapter);
        productFeatureAdapter.swap(productFeatures);
        // Only a count of 2 can reach here below 3, since counts 0 and 1 returned earlier. Two
        // features then fill two columns, while three or more keep the layout's column setting.
        if (productFeatures.length < 3) {
            gvFeatures.setNumColumns(productFeatures.length);
        }
        Button btn = (Button) v.findViewById(R.id.btnCancel);
        btn.setOnClickListener(this);
    }

    /**
     * Opens only when prepareDialog found two or more features.
     */
    public void show() {
        if (productFeatures == null) return;
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSuccess:
                // Each grid button carries its ProductFeature as tag, set in getView, so no
                // position lookup is needed. The dismiss() below does not run the cancel listener.
                ProductFeature pf = (ProductFeature) v.getTag();
                if (onFeatureSelect != null) {
                    onFeatureSelect.onFeatureSelect(pf.getFeatureId(), pf.getFeatureName(), pf.getPrice());
                }
                dialog.dismiss();
                break;
            case R.id.btnCancel:
                // cancel() runs whatever listener was passed to setOnCancelListener.
                dialog.cancel();
                break;
        }
    }

    private class ProductFeatureAdapter extends BaseAdapter {

        private ProductFeature[] items = null;

        public void swap(ProductFeature[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public ProductFeature getItem(int position) {
            if (items == null) return null;
            if (position >= items.length || position < 0) return null;
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return getItem(position) == null ? 0 : getItem(position).getFeatureId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductFeature pf = getItem(position);
            if (pf == null) return null;
            // Rows are buttons whose clicks go to onClick, which handles them in its btnSuccess
            // case. The 100dp minimum height is converted to pixels.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.btn_success, null);
                ((Button) convertView).setMinHeight(Common.dp2px(context, 100));
            }
            // Tag and listener are set on every bind, so a recycled button reports the feature now
            // at its position.
            convertView.setTag(pf);
            convertView.setOnClickListener(SelectProductFeature.this);
            String text = pf.getFeatureName();
            // The article line is added only when FragmentOrder.showArticles is on and the article
            // is not empty. The price always goes last on its own line, so a feature with a name
            // and an article shows three lines.
            if (FragmentOrder.showArticles && pf.getFeatureArticle().length() > 0) {
                text += "\nАрт: " + pf.getFeatureArticle();
            }
            text = text + "\n" + Common.numFormat(pf.getPrice(), 2);
            ((Button) convertView).setText(text);
            return convertView;
        }

    }

    /**
     * featureId is 0 and featureName is empty when the product has no features; price is then the
     * product's own price.
     */
    public interface OnFeatureSelect {
        public void onFeatureSelect(long featureId, String featureName, double price);
    }

}

/*
 * Shows a product's stock, grouped by warehouse, in a dialog. Each show() asks the API's "stocks"
 * method for the product's id through the inner adapter. The adapter flattens the response into
 * one JSON array and inserts a header row whenever the warehouse id changes from the previous
 * entry. ViewHolder then draws each row either as a warehouse heading or as a product, feature and
 * quantity line. An empty view stands in while the list has no rows.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Product;

public class ProductStocks implements View.OnClickListener {

    private static String LOG_TAG = "dLog-stocks";
    private Context context;
    private Dialog dialog;
    private ListView lvStocks;
    private Button btnCancel;
    private Product product;

    private StocksAdapter stocksAdapter;

    public ProductStocks(Context context, Product product) {
        this.context = context;
        this.product = product;

        // Created before prepareDialog because prepareDialog attaches it to the list.
        stocksAdapter = new StocksAdapter();

        prepareDialog();
    }

    private void prepareDialog() {
        dialog = new Dialog(context);

        View v = View.inflate(context, R.layout.dialog_product_stocks, null);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(v, params);

        lvStocks = (ListView) v.findViewById(R.id.lvStocks);
        lvStocks.setAdapter(stocksAdapter);
        // The empty view shows whenever getCount is 0, including before the first response
        // arrives.
        lvStocks.setEmptyView(v.findViewById(android.R.id.empty));

        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        // The shared btnCancel button is relabelled to a close text here; it still cancels the
        // dialog.
        btnCancel.setText(R.string.btn_close);
    }

    public void show() {
        dialog.show();
        // The dialog is shown first and the request starts afterwards, so every show() reloads the
        // stock.
        stocksAdapter.refresh();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            dialog.cancel();
        }
    }

    private class StocksAdapter extends BaseAdapter {

        /**
         * Guards against overlapping requests; cleared in the response callback.
         */
        private boolean isLoading = false;
        private JSONArray jsonStocks = null;
        /**
         * Cached row count, updated only after a successful load, so a failed load keeps the
         * previous rows.
         */
        private int count = 0;
        private Api api = new Api(context);

        public void refresh() {
            load();
        }

        private void load() {
            // A refresh while a request is still pending is ignored.
            if (isLoading) return;
            isLoading = true;

            Api.PostData postData = api.makePostData();
            postData.putValue("product_id", product.getProductId());

            api.sendData("stocks", postData, new Api.OnSendDataFinish() {
                @Override
                public void onSendDataFinish(Api.PostData postData, Api.Result result, boolean apiSuccess) {
                    if (apiSuccess) {
                        // A missing "stocks" value gives an empty array and so an empty list.
                        JSONArray stocks = result.getValue("stocks", new JSONArray());

                        JSONArray rows = new JSONArray();
                        // Starts at -1, so the first entry gets a header unless its warehouse_id
                        // is -1. Example: warehouse ids [1,1,2] give rows [header 1, s, s, header
                        // 2, s], so count is 5; ids [1,2,1] give three headers, because only the
                        // previous entry is compared.
                        int prevWarehouseId = -1;
                        JSONObject stock;
                        for (int i = 0; i < stocks.length(); i++) {
                            stock = stocks.optJSONObject(i);
                            // Entries that are not JSON objects are skipped and do not affect
                            // header grouping.
                            if (stock == null) continue;

                            // A missing warehouse_id reads as 0.
                            int warehouseId = stock.optInt("warehouse_id", 0);
                            if (warehouseId != prevWarehouseId) {
                                try {
                                    JSONObject warehouseObj = new JSONObject();
                                    warehouseObj.put("is_warehouse", true);
                                    warehouseObj.put("warehouse", stock.optString("warehouse", ""));
                                    rows.put(warehouseObj);

                                    prevWarehouseId = warehouseId;
                                } catch (Exception ignore) {}
                            }


                            // Each stock object is added unchanged right after its header, if one
                            // was inserted.
                            rows.put(stock);
                        }

                        jsonStocks = rows;
                        count = jsonStocks.length();
                    }
                    // The flag is cleared and the list redrawn even when the call failed.
                    isLoading = false;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public JSONObject getItem(int position) {
            // Positions beyond the loaded rows, or a list not yet loaded, give null.
            if (jsonStocks == null || jsonStocks.length() <= position) return null;

            try {
                return jsonStocks.getJSONObject(position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A new row inflates the layout and caches its views in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (v == null) {
                v = View.inflate(context, R.layout.item_product_stock, null);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.refresh(getItem(position));

            return v;
        }
    }

    private static class ViewHolder {
        private RelativeLayout rlStockInfo;
        private TextView tvWarehouse;
        private TextView tvStock;
        private TextView tvProduct;
        private TextView tvFeature;

        public ViewHolder(View view) {
            tvWarehouse = (TextView) view.findViewById(R.id.tvWarehouse);
            tvStock = (TextView) view.findViewById(R.id.tvStock);
            tvProduct = (TextView) view.findViewById(R.id.tvProduct);
            tvFeature = (TextView) view.findViewById(R.id.tvFeature);
            rlStockInfo = (RelativeLayout) view.findViewById(R.id.rlStockInfo);
        }

        public void refresh(JSONObject item) {
            // Header rows built in load carry is_warehouse=true; they hide the stock details and
            // show only the warehouse name, and stock rows do the reverse.
            if (item.optBoolean("is_warehouse", false)) {
                rlStockInfo.setVisibility(View.GONE);
                tvWarehouse.setVisibility(View.VISIBLE);
                tvWarehouse.setText(item.optString("warehouse"));
            } else {
                rlStockInfo.setVisibility(View.VISIBLE);
                tvWarehouse.setVisibility(View.GONE);

                tvProduct.setText(item.optString("product"));
                tvFeature.setText(item.optString("feature"));
                tvStock.setText(item.optString("quantity"));
            }
        }
    }

    public void setTitle(String s) {
        dialog.setTitle(s);
    }
}

/*
 * Builds a POST to "receipts/sell" whose JSON body holds an id, a "goods" array and a "payments"
 * array. Products and payments are appended through the builder, and each product is stamped with
 * the return flag given at construction. getAmountTotal reads the same goods back to compute a
 * total. The body is serialized only when internalBuild runs, so everything must be added before
 * building.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class CreateSellRequest extends BaseRequest {

    protected CreateSellRequest() {
        super("receipts/sell", RequestMethod.POST);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, CreateSellRequest> {

        private JSONObject mData = new JSONObject();
        private JSONArray mProducts = new JSONArray();

        /**
         * Copied into "is_return" on every product added, so all products from one builder get the
         * same flag.
         */
        private boolean mIsReturn;

        public Builder(String token, boolean isReturn) {
            super(token);
            mIsReturn = isReturn;
        }

        /**
         * Sums price * 0.001 * quantity over "goods", skipping entries without a "good" object.
         * The running total is rounded to whole kopecks after every item. For example, price 1500
         * and quantity 2000 give 3000, and price 4100 and quantity 1500 give 6150.
         */
        public int getAmountTotal() {
            JSONArray goods = mData.optJSONArray("goods");

            if (goods == null) return 0;

            int total = 0;
            for (int i = 0; i < goods.length(); i++) {
                JSONObject src = goods.optJSONObject(i);
                if (src == null) continue;

                JSONObject good = src.optJSONObject("good");
                if (good == null) continue;

                // A missing price or quantity counts as 0, so such an item adds nothing to the
                // total.
                total = (int) Math.round(total + good.optInt("price", 0) * 0.001 * src.optInt("quantity", 0));
            }

            return total;
        }

        public Builder setUUID(String uuid) {
            // Null or empty ids are ignored and "id" is left out of the body; getUUID then returns
            // an empty string.
            if (uuid != null && !uuid.equals("")) {
                try {
                    mData.put("id", uuid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return this;
        }

        public String getUUID() {
            return mData.optString("id");
        }

        public Builder addProduct(JSONObject product) {
            try {
                // Writes into the caller's object itself before it is appended.
                product.put("is_return", mIsReturn);
                mProducts.put(product);
                // Puts the same array again on each call; the first call is the one that creates
                // "goods".
                mData.put("goods", mProducts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder addPayment(JSONObject payment) {
            JSONArray payments = mData.optJSONArray("payments");

            // The payments array is created and attached to the body on first use; later calls
            // append to that stored array.
            if (payments == null) {
                payments = new JSONArray();
                try {
                    mData.put("payments", payments);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                payments.put(payment);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return this;
        }

        @Override
        protected CreateSellRequest internalBuild() {
            // Takes a snapshot of the body as it is at build time.
            setBody(mData.toString());
            return new CreateSellRequest();
        }
    }
}

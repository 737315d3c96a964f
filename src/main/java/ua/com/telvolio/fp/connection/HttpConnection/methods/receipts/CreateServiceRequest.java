/*
 * Builds a POST to "receipts/service" carrying an id and a single "payment" object. setValue and
 * setLabel both go through getPayment, which creates a default cash payment the first time. They
 * can therefore be called in any order, and each changes only the field it sets. If neither is
 * called, the body has no "payment" at all. The body is serialized when internalBuild runs.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class CreateServiceRequest extends BaseRequest {

    protected CreateServiceRequest() {
        super("receipts/service", RequestMethod.POST);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, CreateServiceRequest> {

        private JSONObject mData = new JSONObject();

        public Builder(String token) {
            super(token);
        }

        public Builder setId(String id) {
            try {
                mData.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * The amount goes into the payment's "value", replacing the default 0.
         */
        public Builder setValue(int value) {

            JSONObject payment = getPayment();

            try {
                payment.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        public Builder setLabel(String label) {
            JSONObject payment = getPayment();

            // A null or empty label keeps the default label set in getPayment.
            if (label != null && label.length() != 0) {
                try {
                    payment.put("label", label);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return this;
        }

        private JSONObject getPayment() {

            JSONObject payment = null;

            // If "payment" holds something other than a JSON object, getJSONObject throws, payment
            // stays null and the default below replaces it.
            if (mData.has("payment")) {
                try {
                    payment = mData.getJSONObject("payment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (payment == null) {
                // set CASH payment to 0
                payment = new JSONObject();
                try {
                    payment.put("type", "CASH");
                    payment.put("pawnshop_is_return", false);
                    payment.put("value", 0);
                    payment.put("label", "\u0413\u043e\u0442\u0456\u0432\u043a\u0430");
                    // Stored in the body so that later calls find and edit this same object.
                    mData.put("payment", payment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return payment;
        }

        @Override
        protected CreateServiceRequest internalBuild() {
            setBody(mData.toString());
            return new CreateServiceRequest();
        }
    }
}

/*
 * Builds a GET for the text of one receipt, with the receipt id placed in the path as
 * "receipts/<uuid>/text".
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class GetReceiptTextRequest extends BaseRequest {

    protected GetReceiptTextRequest(String uuid) {
        super("receipts/" + uuid + "/text", RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetReceiptTextRequest> {

        /**
         * Held until internalBuild, where it is joined into the path exactly as given.
         */
        private String mUUID;

        public Builder(String token, String uuid) {
            super(token);
            mUUID = uuid;
            // Added in the constructor, so every request from this builder asks for a width of 32.
            addQueryParam("width", "32");
        }

        @Override
        protected GetReceiptTextRequest internalBuild() {
            return new GetReceiptTextRequest(mUUID);
        }
    }
}

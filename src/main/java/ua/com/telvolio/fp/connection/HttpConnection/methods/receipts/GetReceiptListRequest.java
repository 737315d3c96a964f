/*
 * Builds a GET to "receipts" for the receipt list, with optional "limit" and "desc" query
 * parameters.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class GetReceiptListRequest extends BaseRequest {

    protected GetReceiptListRequest() {
        super("receipts", RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetReceiptListRequest> {

        public Builder(String token) {
            super(token);
        }

        public Builder setLimit(int limit) {
            // The number is sent as its decimal text, so 20 becomes "20".
            addQueryParam("limit", "" + limit);
            return this;
        }

        public Builder setDesc() {
            // Only ever sends "true"; if this is never called, "desc" is left out.
            addQueryParam("desc", "true");
            return this;
        }

        @Override
        protected GetReceiptListRequest internalBuild() {
            return new GetReceiptListRequest();
        }
    }
}

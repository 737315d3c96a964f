/*
 * GET request for cash-registers/info. Its builder passes the bearer token and license key to
 * AbstractBaseBuilder, which adds the matching headers when they are non-null. build then adds the
 * body, query parameters and client headers.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.cashRegisters;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class GetInfoRequest extends BaseRequest {
    protected GetInfoRequest() {
        super("cash-registers/info", RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetInfoRequest> {

        public Builder(String token, String licenseKey) {
            super(token, licenseKey);
        }

        @Override
        protected GetInfoRequest internalBuild() {
            return new GetInfoRequest();
        }

    }

}

package ua.com.telvolio.fp.connection.HttpConnection.methods.cashier;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

/**
 * GET request to "cashier/shift". It has no body and no query parameters of its own, so the
 * builder only needs the token.
 */
public class GetCashierShiftRequest extends BaseRequest {

    protected GetCashierShiftRequest() {
        super("cashier/shift", RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetCashierShiftRequest> {

        public Builder(String token) {
            super(token);
        }

        @Override
        protected GetCashierShiftRequest internalBuild() {
            return new GetCashierShiftRequest();
        }
    }
}

package ua.com.telvolio.fp.connection.HttpConnection.methods.shifts;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

/**
 * POST to "shifts/close". The builder needs both a token and a license key and adds no parameters
 * of its own.
 */
public class CloseShiftRequest extends BaseRequest {


    protected CloseShiftRequest () {
        super(PATH, RequestMethod.POST);
    }

    private static final String PATH = "shifts/close";

    public static class Builder extends AbstractBaseBuilder<Builder, CloseShiftRequest>{


        public Builder(String token, String licenseKey) {
            super(token, licenseKey);
        }

        @Override
        protected CloseShiftRequest internalBuild() {
            return new CloseShiftRequest();
        }
    }


}

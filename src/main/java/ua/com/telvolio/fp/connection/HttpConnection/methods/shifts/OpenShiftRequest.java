package ua.com.telvolio.fp.connection.HttpConnection.methods.shifts;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

/**
 * POST to "shifts". The builder needs both a token and a license key and adds no parameters of
 * its own.
 */
public class OpenShiftRequest extends BaseRequest {


    protected OpenShiftRequest () {
        super(PATH, RequestMethod.POST);
    }

    private static final String PATH = "shifts";

    public static class Builder extends AbstractBaseBuilder<Builder, OpenShiftRequest>{


        public Builder(String token, String licenseKey) {
            super(token, licenseKey);
        }

        @Override
        protected OpenShiftRequest internalBuild() {
            return new OpenShiftRequest();
        }
    }


}

/*
 * Describes a POST to the fixed "reports" path; it is made only through the nested Builder, whose
 * internalBuild returns a fresh request with no query parameters of its own.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.reports;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class CreateXReportRequest extends BaseRequest {


    protected CreateXReportRequest () {
        // PATH is a static constant, so it already holds its value here even though it is declared
        // below the constructor.
        super(PATH, RequestMethod.POST);
    }

    private static final String PATH = "reports";

    public static class Builder extends AbstractBaseBuilder<Builder, CreateXReportRequest>{


        /**
         * Takes only a token, unlike the shift open and close builders, which also pass a license
         * key.
         */
        public Builder(String token) {
            super(token);
        }

        @Override
        protected CreateXReportRequest internalBuild() {
            return new CreateXReportRequest();
        }
    }


}

/*
 * Builds a GET request for one report's text, with the report id placed into the path as
 * reports/<id>/text. The builder takes a token and the id and always asks for width 32.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.reports;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class GetReportTextRequest extends BaseRequest {


    protected GetReportTextRequest (String reportId) {
        // The id is joined as given, so a null id yields "reports/null/text".
        super("reports/"+reportId+"/text", RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetReportTextRequest>{

        private String mUUID;

        public Builder(String token, String uuid) {
            super(token);
            this.mUUID = uuid;
            addQueryParam("width", "32");
        }

        @Override
        protected GetReportTextRequest internalBuild() {
            return new GetReportTextRequest(mUUID);
        }
    }


}

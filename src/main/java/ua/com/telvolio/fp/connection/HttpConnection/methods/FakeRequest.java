/*
 * Request with the FAKE method, an empty path and a text body. Its builder sets the body inside
 * internalBuild. AbstractBaseBuilder.build calls internalBuild before copying the body, so the
 * text reaches the request.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class FakeRequest extends BaseRequest {
    protected FakeRequest() {
        super("", RequestMethod.FAKE);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, FakeRequest> {
        /**
         * Body text used when setText is never called.
         */
        String mText = "Fake request";

        public Builder() {
            // No token or license is passed, so no auth headers are added.
            super();
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        @Override
        protected FakeRequest internalBuild() {
            setBody(mText);
            return new FakeRequest();
        }
    }
}

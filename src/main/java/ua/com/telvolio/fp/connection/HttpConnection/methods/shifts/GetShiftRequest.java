/*
 * Builds a GET request for one shift by appending the id given to setShiftId to "shifts/". The
 * builder takes only a token.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.shifts;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class GetShiftRequest extends BaseRequest {


    protected GetShiftRequest (String path) {
        super("shifts/"+path, RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetShiftRequest>{
        private String mShiftId;


        public Builder(String token) {
            super(token);
        }

        public Builder setShiftId(String shiftId){
            mShiftId = shiftId;
            return this;
        }


        @Override
        protected GetShiftRequest internalBuild() {
            // setShiftId must be called first. Otherwise mShiftId is null and the path becomes
            // "shifts/null", while an empty id gives "shifts/".
            return new GetShiftRequest (mShiftId);
        }
    }


}

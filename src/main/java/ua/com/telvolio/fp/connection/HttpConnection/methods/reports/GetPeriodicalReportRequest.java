/*
 * Builds a GET request to "reports/periodical". The builder fixes the width at 32 and turns each
 * Calendar into a date-only query parameter with a fixed time suffix, so the range covers the
 * whole first and last day.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.reports;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.AbstractBaseBuilder;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;

public class GetPeriodicalReportRequest extends BaseRequest {

    private static final String SUBPATH = "reports/periodical";

    protected GetPeriodicalReportRequest() {
        super(SUBPATH, RequestMethod.GET);
    }

    public static class Builder extends AbstractBaseBuilder<Builder, GetPeriodicalReportRequest>{
        private Calendar mDateFrom;
        private Calendar mDateTo;

        /**
         * Each builder has its own formatter, and it formats in the device's default time zone,
         * not in the time zone of the Calendar passed in.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public Builder(String token, String licenseKey) {
            super(token, licenseKey);
            // Added before any date parameter, so every periodical report request asks for width
            // 32.
            addQueryParam("width", "32");
        }

        public Builder setDateFrom(Calendar dateFrom) {
            mDateFrom = dateFrom;
            // The day comes from the formatter and the start-of-day time is appended as fixed
            // text. A null dateFrom throws on getTime before any parameter is added.
            addQueryParam("from_date", dateFormat.format(dateFrom.getTime()) + "T00:00:00.000Z");
            return this;
        }

        public Builder setDateTo(Calendar dateTo) {
            mDateTo = dateTo;
            // With the end-of-day suffix, setting both dates to the same day requests just that
            // one day.
            addQueryParam("to_date", dateFormat.format(dateTo.getTime()) + "T23:59:59.999Z");
            return this;
        }

        @Override
        protected GetPeriodicalReportRequest internalBuild() {
            return new GetPeriodicalReportRequest();
        }
    }
}

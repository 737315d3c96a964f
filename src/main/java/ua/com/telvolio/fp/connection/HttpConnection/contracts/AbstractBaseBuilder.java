/*
 * Shared fluent builder that collects query parameters, headers and a body. build() has the
 * subclass create its request in internalBuild and then copies the collected values into it. The
 * SELF type parameter lets each chained setter return the concrete builder type. The constructor
 * adds the Authorization and X-License-Key headers only for non-null values, and always adds an
 * accept header.
 */
package ua.com.telvolio.fp.connection.HttpConnection.contracts;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractBaseBuilder<SELF extends BaseBuilder<SELF, TTarget>, TTarget extends BaseRequest> implements BaseBuilder<SELF, TTarget> {
    private final ArrayList<String> mQueryParams = new ArrayList<>();
    private String mBody = "";
    private HashMap<String, String> mHeaders = new HashMap<>();

    public AbstractBaseBuilder(String token, String license) {
        if (token != null) {
            putHeader("Authorization", "Bearer " + token);
        }
        if (license != null) {
            putHeader("X-License-Key", license);
        }
        putHeader("accept", "application/json");
    }

    public AbstractBaseBuilder() {
        this(null, null);
    }

    public AbstractBaseBuilder(String token) {
        this(token, null);
    }

    @Override
    public SELF addQueryParam(String key, String data) {
        // Duplicates are kept, and the key and value are joined as given, without URL encoding.
        mQueryParams.add(key + "=" + data);
        return self();
    }

    @Override
    public SELF putHeader(String key, String data) {
        mHeaders.put(key, data);
        return self();
    }

    @Override
    public SELF setBody(String body) {
        mBody = body;
        return self();
    }

    @Override
    public TTarget build() {
        // internalBuild runs before the body is copied, so a subclass can still call setBody
        // there, as FakeRequest does.
        TTarget request = internalBuild();

        request.setBody(mBody);
        request.setQueryParams(mQueryParams);
        request.putHeaders(mHeaders);

        // The client headers are put after the builder's headers, so they replace any same-named
        // header set earlier.
        request.putHeader("X-Client-Name", "inSklad");
        request.putHeader("X-Client-Version", "1.0.1");

        return request;
    }

    protected abstract TTarget internalBuild();

    private SELF self() {
        // This unchecked cast holds only if each subclass passes its own type as SELF.
        return (SELF) this;
    }
}

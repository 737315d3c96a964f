/*
 * Fluent contract for assembling a BaseRequest; each setter returns SELF so calls chain before
 * build().
 */
package ua.com.telvolio.fp.connection.HttpConnection.contracts;

public interface BaseBuilder<SELF extends BaseBuilder<SELF, TTarget>, TTarget extends BaseRequest> {
    SELF addQueryParam(String key, String data);

    SELF putHeader(String key, String data);

    SELF setBody(String body);

    TTarget build();
}

/*
 * HTTP methods a request can carry; FakeRequest is built with FAKE.
 */
package ua.com.telvolio.fp.connection.HttpConnection;

public enum RequestMethod {
    GET,
    POST,
    FAKE
}

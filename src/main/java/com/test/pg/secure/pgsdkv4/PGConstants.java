package com.test.pg.secure.pgsdkv4;

/**
 * Keys and the return address shared by PaymentActivity, its callers and these tests.
 */
public class PGConstants {

    // Names of the two extras a caller starts PaymentActivity with.
    public static final String POST_PARAMS = "POST_PARAMS";
    public static final String HASH_MAP = "HASH_MAP";

    // Name of the result's extra that holds the gateway's response form as JSON.
    public static final String PAYMENT_RESPONSE = "PAYMENT_RESPONSE";

    // The return_url a caller gives the gateway; its response page posts its form here.
    public static final String CLIENT_RETURN_URL = "http://localhost/pgsdkv4/return";
}

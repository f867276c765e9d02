/*
 * Plain JUnit checks of SignUtil and FormatUtil, run with no Android runner. The expected
 * Authorization is rebuilt here from the parameters and the timestamp header: it is the SHA-256 of
 * key=value pairs sorted by key and joined with &, with timestamp included. The tests also check
 * URL building, round trips of case times, and the mobile number check.
 */
package com.jalnovia.report.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalnovia.report.bean.DateTimeEntity;
import com.jalnovia.report.util.FormatUtil;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the requests rest on: the signature and URL every call sends, the case time format and
 * the mobile number check.
 */
public class RequestRulesTest {

    private static String sha256(String text) throws Exception {
        // Signum 1 keeps the digest positive; BigInteger drops leading zero digits, so %064x pads
        // the hex back to 64 characters.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void theSignatureCoversTheSortedRawParametersAndTheTimestamp() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mdn", "13800138000");
        params.put("code", "12 34");
        Map<String, String> headers = SignUtil.getHeaderMap(params);
        // Values are signed raw: the space in "12 34" stays a space in the signed text, and
        // timestamp sorts after mdn.
        String expected = sha256("code=12 34&mdn=13800138000&timestamp=" + headers.get("timestamp"));
        assertEquals(expected, headers.get("Authorization"));

        params.put("code", "12 35");
        // timestampAndAuthorization signs a map that already holds the timestamp; a changed code
        // with the same timestamp must give a different signature.
        assertNotEquals(expected, SignUtil.timestampAndAuthorization(new java.util.TreeMap<>(Map.of("code", "12 35",
                "mdn", "13800138000", "timestamp", headers.get("timestamp")))).get("Authorization"));
        // getUrl keeps insertion order and form-encodes the values, so the space becomes +; with
        // no parameters the base URL comes back without a ?.
        assertEquals("https://h/p?mdn=13800138000&code=12+35", SignUtil.getUrl("https://h/p", params));
        assertEquals("https://h/p", SignUtil.getUrl("https://h/p", new LinkedHashMap<>()));
    }

    @Test
    public void caseTimesRoundTripToTheMinute() {
        DateTimeEntity time = FormatUtil.getDateTimeFromString("2026-03-09 07:05");
        assertEquals(2026, time.getYear());
        // March gives 2, so months are zero-based here; formatting maps 2 back to 03, as the round
        // trip below shows.
        assertEquals(2, time.getMonth());
        assertEquals(9, time.getDay());
        assertEquals(7, time.getHour());
        assertEquals(5, time.getMinute());
        assertEquals("2026-03-09 07:05", FormatUtil.getStringDateFromDateTimeEntity(time));
        // An unparsable string gives an entity that formats to the same text getDateFormat
        // returns.
        assertEquals(FormatUtil.getDateFormat(), FormatUtil.getStringDateFromDateTimeEntity(FormatUtil.getDateTimeFromString("not a time")));
    }

    @Test
    public void mobileNumbersAreElevenDigitsStartingWithOneThenThreeToNine() {
        assertTrue(FormatUtil.isMobileNO("13800138000"));
        assertTrue(FormatUtil.isMobileNO("19912345678"));
        // A second digit of 2 fails; 10 or 12 digits fail on length; empty and null give false
        // rather than an error.
        assertFalse(FormatUtil.isMobileNO("12800138000"));
        assertFalse(FormatUtil.isMobileNO("1380013800"));
        assertFalse(FormatUtil.isMobileNO("138001380001"));
        assertFalse(FormatUtil.isMobileNO(""));
        assertFalse(FormatUtil.isMobileNO(null));
    }
}

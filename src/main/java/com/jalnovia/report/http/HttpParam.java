package com.jalnovia.report.http;

import java.util.HashMap;

/**
 * Request parameters, name to value.
 */
public class HttpParam extends HashMap<String, String> {
}

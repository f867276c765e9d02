package com.jalnovia.report.interfaces;

/**
 * Told when a token refresh has stored new tokens.
 */
public interface RefreshTokenListener {

	void onTokenRefreshed();
}

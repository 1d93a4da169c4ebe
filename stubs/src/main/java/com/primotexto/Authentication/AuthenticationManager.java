package com.primotexto.Authentication;

/**
 * Stand-in for the Primotexto SMS service's Java API (com.primotexto), which Maven Central does not
 * serve and whose service can't be had here: it holds the API key that MessagesManager sends with.
 */
public class AuthenticationManager {
	private static String apiKey;

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static String getApiKey() {
		return apiKey;
	}
}

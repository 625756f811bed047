// Stand-in for the ad SDK's server configuration (com.nativex.common.ServerConfig): every call's
// URL is its path on one fixed base host (a run routes the host to its stand-in server).
package com.nativex.common;

public class ServerConfig {
	private static final String BASE = "http://nativex.example/";

	public static String applyConfiguration(String path) {
		return BASE + path;
	}
}

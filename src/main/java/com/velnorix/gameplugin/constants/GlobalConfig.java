/*
 * A single mutable static int holding the current network type; it reads 0 until code assigns it.
 */
package com.velnorix.gameplugin.constants;

public class GlobalConfig {

    /**
     * 当前网络类型；为 4 时请求不要求 gzip
     */
    public static int CURRENT_NETWORK_STATE_TYPE;
}

/*
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationRequest:
 * the update interval handed on to the framework provider. The request level chooses what extra
 * address data comes with a fix, which the framework provider has none of.
 */
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    long interval;
    int requestLevel;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int level) {
        requestLevel = level;
        return this;
    }
}

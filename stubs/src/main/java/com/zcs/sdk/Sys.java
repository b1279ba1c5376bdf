package com.zcs.sdk;

/**
 * Stand-in for the ZCS terminal driver's system device: there is no hardware to start here.
 */
public class Sys {

    public int sdkInit() {
        return 0;
    }
}

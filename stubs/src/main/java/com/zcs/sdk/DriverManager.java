package com.zcs.sdk;

import com.zcs.sdk.card.CardReaderManager;

/**
 * Stand-in for the ZCS terminal driver's DriverManager, which comes only with the device. It hands
 * out the one card reader manager and system device of the process.
 */
public class DriverManager {

    private static final DriverManager INSTANCE = new DriverManager();

    private final CardReaderManager cardReaderManager = new CardReaderManager();
    private final Sys sys = new Sys();

    public static DriverManager getInstance() {
        return INSTANCE;
    }

    public CardReaderManager getCardReadManager() {
        return cardReaderManager;
    }

    public Sys getBaseSysDevice() {
        return sys;
    }
}

package com.zcs.sdk.card;

/**
 * Stand-in for the ZCS terminal driver's card information. Nothing here fills it, so the type is 0.
 */
public class CardInfoEntity {

    private byte rfCardType;

    public byte getRfCardType() {
        return rfCardType;
    }
}

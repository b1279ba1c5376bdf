package com.zcs.sdk.card;

/**
 * Stand-in for the ZCS terminal driver's card slots: the PSAM sits in SAM1.
 */
public enum CardSlotNoEnum {
    SDK_ICC_SAM1
}

/*
 * A plain holder that the SDK's reads fill through public fields. It has no methods or checks, so
 * a field no read has reached stays null, as mSignature does after EktpReadCardStepOne.
 */
package com.solbevia.ektp;

/**
 * One e-KTP read by EktpSdkZ90. Every value is hex as it comes from the card, with its length field
 * dropped, except mKtpDataArray, which holds the 21 demographic fields as text.
 */
public class IndonesianIdentityCard {

    public String mPhotographData;

    public String[] mKtpDataArray;

    public String mSignature;

    public String mRightFinger;

    public String mLeftFinger;
}

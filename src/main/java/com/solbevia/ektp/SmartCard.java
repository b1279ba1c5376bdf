/*
 * Bridges hex-string APDUs to the terminal's card readers through a single SmartCard instance
 * built at class load. sendCommand converts hex to bytes, exchanges them with the SAM in contact
 * slot SDK_ICC_SAM1 through ICCard, and converts the reply back to hex. sendCommandContactless
 * does the same through RfCard. Both exchange helpers fill a 300-byte buffer and cut the hex reply
 * to the length the reader reports. Each also builds an android Message carrying the result code,
 * reply and sent APDU, and that data feeds the log lines.
 */
package com.solbevia.ektp;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zcs.sdk.DriverManager;
import com.zcs.sdk.card.CardInfoEntity;
import com.zcs.sdk.card.CardReaderManager;
import com.zcs.sdk.card.CardSlotNoEnum;
import com.zcs.sdk.card.ICCard;
import com.zcs.sdk.card.RfCard;
import com.zcs.sdk.util.StringUtils;

public class SmartCard {

	private static final String LOG_TAG = "SmartCard";
	private static final boolean DEBUG = false;

    private DriverManager mDriverManager = DriverManager.getInstance();
    private CardReaderManager mCardReadManager;
    private ICCard mICCard;
    private RfCard mRfCard;

	/**
	 * Public and created empty; sendCommandContactless reads its RF card type, which only tags the
	 * Message bundle.
	 */
	public CardInfoEntity cardInfoEntity;

	private static SmartCard mSmartCard = new SmartCard();

	/**
	 * Private, so instance() is the only way in; the reader handles are fetched once here from the
	 * DriverManager singleton.
	 */
	private SmartCard ()
	{
        mCardReadManager = mDriverManager.getCardReadManager();
        mICCard = mCardReadManager.getICCard();
        mRfCard = mCardReadManager.getRFCard();

		cardInfoEntity = new CardInfoEntity();

	}

	public static SmartCard instance()
	{
		return mSmartCard;
	}

    /**
     * Only cancels the reader's card search.
     */
    public void disconnectFromContactCard()
    {
        mCardReadManager.cancelSearchCard();
    }

	public void disconnectFromContactlessCard()
	{
		Log.e(LOG_TAG, "Deselect picc card and close device");

        mCardReadManager.cancelSearchCard();

	}
	public String sendCommand(String command)
	{
		Log.e(LOG_TAG, "contact sendOT (" + command + ")");
		
		byte[] retAPDU = transmitAPDU(CardSlotNoEnum.SDK_ICC_SAM1, StringUtils.convertHexToBytes(command));

		return StringUtils.convertBytesToHex(retAPDU);
	}

	public String sendCommandContactless(String command)
	{
        byte rfCardType = cardInfoEntity.getRfCardType();
        byte[] retAPDU = transmitAPDUCon(rfCardType, StringUtils.convertHexToBytes(command));

        Log.d(LOG_TAG, "contactless recv (" + StringUtils.convertBytesToHex(retAPDU) + ")");
        return StringUtils.convertBytesToHex(retAPDU);
	}

    /**
     * Returns the reply bytes when the result is 0. On a nonzero result msg.obj stays unset, so
     * the empty hex string is converted instead. Any exception yields a zero-length array.
     */
    private byte[] transmitAPDU(CardSlotNoEnum slotNo, byte[] apduSend) {
        Message msg = Message.obtain();

        int[] recvLen = new int[1];
        int icRes;
        byte[] recvData = new byte[300];

        // Send APDU using ICCard interface
        icRes = mICCard.icExchangeAPDU(slotNo, apduSend, recvData, recvLen);
        try {
            if (icRes == 0) {
                msg.what = GlobalVars.MSG_CARD_APDU;
                msg.arg1 = icRes;

                // Process the received data
                String hexRecvData = StringUtils.convertBytesToHex(recvData);
                // The reported length must fit the buffer's hex form. For example, recvLen 20
                // needs 40 of the 600 characters a 300-byte buffer gives; a larger length throws,
                // and the catch below turns that into a zero-length array.
                if (hexRecvData == null || recvLen[0] * 2 > hexRecvData.length()) {
                    throw new IllegalArgumentException("Received data is not valid or too short.");
                }
                msg.obj = hexRecvData.substring(0, recvLen[0] * 2);

                Bundle bundle = new Bundle();
                bundle.putString(GlobalVars.KEY_APDU, StringUtils.convertBytesToHex(apduSend));
                msg.setData(bundle);

                // Logging
                Log.e(LOG_TAG, "Read ICCard code = " + msg.arg1);
                Log.e(LOG_TAG, "Read ICCard send = " + msg.getData().getString(GlobalVars.KEY_APDU));
            }

            // Ensure msg.obj is not null
            String hexResult = msg.obj != null ? msg.obj.toString() : "";
            return StringUtils.convertHexToBytes(hexResult);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Caught NullPointerException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Caught Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // Return empty array if exception is caught
        return new byte[0];
    }


    /**
     * The reply is cut to recvLen[0]*2 hex characters whatever rfRes is, so 12 reported bytes give
     * 24 characters; rfRes only reaches the log.
     */
    private byte[] transmitAPDUCon(byte realRfType, byte[] apdu) {
        Message msg = Message.obtain();
        byte[] recvData = new byte[300];
        int[] recvLen = new int[1];
        int rfRes;

        // Use RF card interface to exchange APDU
        rfRes = mRfCard.rfExchangeAPDU(apdu, recvData, recvLen);
        // Extract the response based on the received data length
        String recv = StringUtils.convertBytesToHex(recvData)
                .substring(0, recvLen[0] * 2);

        msg.what = GlobalVars.MSG_RF_CARD_APDU;
        msg.arg1 = rfRes;
        msg.obj = recv;
        Bundle rfBundle = new Bundle();
        rfBundle.putString(GlobalVars.KEY_APDU, StringUtils.convertBytesToHex(apdu));
        rfBundle.putByte(GlobalVars.KEY_RF_CARD_TYPE, realRfType);
        msg.setData(rfBundle);
        Log.e(LOG_TAG, "Code Read RF = " + msg.arg1);
        Log.e(LOG_TAG, "APDU send Read RF = " + msg.getData().getString(GlobalVars.KEY_APDU));
        Log.e(LOG_TAG, "APDU response Read RF = " + msg.obj);

        // Only a NullPointerException is caught here, giving null; other exceptions reach the
        // caller.
        try {
            return StringUtils.convertHexToBytes(msg.obj.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("TAG", "KTP tidak ada");
            return null;
        }
    }
}

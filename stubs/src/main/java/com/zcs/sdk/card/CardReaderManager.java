package com.zcs.sdk.card;

/**
 * Stand-in for the ZCS terminal driver's card reader manager: one PSAM reader and one contactless
 * reader for the process.
 */
public class CardReaderManager {

    private final ICCard icCard = new ICCard();
    private final RfCard rfCard = new RfCard();

    public ICCard getICCard() {
        return icCard;
    }

    public RfCard getRFCard() {
        return rfCard;
    }

    /**
     * No search runs in the background here, so nothing is cancelled: the SAM and the card stay.
     */
    public void cancelSearchCard() {
    }
}

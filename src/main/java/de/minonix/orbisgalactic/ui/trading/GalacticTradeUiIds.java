/*
 * Holds string constants for a trading UI: three page document paths under Pages/ and seven action
 * names, in a package-private holder class.
 */
package de.minonix.orbisgalactic.ui.trading;

final class GalacticTradeUiIds {
    static final String MARKET_PAGE_DOCUMENT = "Pages/GalacticTrade.ui";
    static final String DETAIL_PAGE_DOCUMENT = "Pages/GalacticTradeDetail.ui";
    static final String OFFER_CARD_DOCUMENT = "Pages/GalacticTradeOfferCard.ui";

    static final String ACTION_CLOSE = "Close";
    static final String ACTION_OPEN_DETAIL = "OpenDetail";
    static final String ACTION_BACK_TO_LIST = "BackToList";
    static final String ACTION_INCREASE_AMOUNT = "IncreaseAmount";
    static final String ACTION_DECREASE_AMOUNT = "DecreaseAmount";
    static final String ACTION_BUY = "Buy";
    static final String ACTION_SELL = "Sell";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private GalacticTradeUiIds() {
    }
}

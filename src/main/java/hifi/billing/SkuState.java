package hifi.billing;

/** What the Play Store last reported for one product id. */
public enum SkuState {
    OWNED, IN_HISTORY, PURCHASED, ALREADY_OWNED, ACKNOWLEDGED
}

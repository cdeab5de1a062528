/*
 * Holds one banner offer as two strings, its id and its conversion cap. The banner network call
 * fills one object per parsed offer through the setters, and nothing here checks or converts the
 * values.
 */
package com.sybenex.sdk.getset;

public class OfferBannerGetSet {

    String offer_ID;
    String offer_conversion_cap;

    public OfferBannerGetSet(){}

    public OfferBannerGetSet(String offer_ID, String offer_conversion_cap) {
        this.offer_ID = offer_ID;
        this.offer_conversion_cap = offer_conversion_cap;
    }

    public String getOffer_ID() {
        return offer_ID;
    }

    public void setOffer_ID(String offer_ID) {
        this.offer_ID = offer_ID;
    }

    public String getOffer_conversion_cap() {
        return offer_conversion_cap;
    }

    public void setOffer_conversion_cap(String offer_conversion_cap) {
        this.offer_conversion_cap = offer_conversion_cap;
    }
}

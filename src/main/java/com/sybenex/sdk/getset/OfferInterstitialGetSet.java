/*
 * Holds one interstitial offer's id, name, description and thumbnail as plain strings, with no
 * checks. The interstitial network call builds one per parsed offer with the no-argument
 * constructor and the setters.
 */
package com.sybenex.sdk.getset;

public class OfferInterstitialGetSet {

    String offer_ID;
    String offer_name;
    /**
     * Filled with only the text that comes before the first "</br>" in the server's description.
     */
    String offer_description;
    /**
     * The interstitial network call never sets this, so the objects it builds keep null here.
     */
    String offer_thumbnail;

    public OfferInterstitialGetSet(){}

    public OfferInterstitialGetSet(String offer_ID, String offer_name, String offer_description, String offer_thumbnail) {
        this.offer_ID = offer_ID;
        this.offer_name = offer_name;
        this.offer_description = offer_description;
        this.offer_thumbnail = offer_thumbnail;
    }

    public String getOffer_ID() {
        return offer_ID;
    }

    public void setOffer_ID(String offer_ID) {
        this.offer_ID = offer_ID;
    }

    public String getOffer_name() {
        return offer_name;
    }

    public void setOffer_name(String offer_name) {
        this.offer_name = offer_name;
    }

    public String getOffer_description() {
        return offer_description;
    }

    public void setOffer_description(String offer_description) {
        this.offer_description = offer_description;
    }

    public String getOffer_thumbnail() {
        return offer_thumbnail;
    }

    public void setOffer_thumbnail(String offer_thumbnail) {
        this.offer_thumbnail = offer_thumbnail;
    }
}

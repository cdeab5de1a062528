/*
 * Holds one offer-wall entry: id, name, category, size and thumbnail as strings, plus an int view
 * count. The six-argument constructor sets every field at once. The no-argument one leaves the
 * strings null and offer_view at 0, to be filled by the setters. Its fields and methods match
 * TempOfferWallGetSet one for one.
 */
package com.sybenex.sdk.getset;

public class OfferWallGetSet {
    
    String offer_ID;
    String offer_name;
    String offer_category;
    /**
     * A string, so a size such as "5 MB" is kept as display text rather than as a number.
     */
    String offer_size;
    String offer_thumbnail;
    
    /**
     * The only primitive field, so it reads 0 rather than null until it is set.
     */
    int offer_view;
    
    public OfferWallGetSet() {
        
    }
    
    public OfferWallGetSet(String offer_ID, String offer_name, String offer_category, String offer_size, String offer_thumbnail, int offer_view) {
        this.offer_ID = offer_ID;
        this.offer_name = offer_name;
        this.offer_category = offer_category;
        this.offer_size = offer_size;
        this.offer_thumbnail = offer_thumbnail;
        this.offer_view = offer_view;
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
    
    public String getOffer_category() {
        return offer_category;
    }
    
    public void setOffer_category(String offer_category) {
        this.offer_category = offer_category;
    }
    
    public String getOffer_size() {
        return offer_size;
    }
    
    public void setOffer_size(String offer_size) {
        this.offer_size = offer_size;
    }
    
    public String getOffer_thumbnail() {
        return offer_thumbnail;
    }
    
    public void setOffer_thumbnail(String offer_thumbnail) {
        this.offer_thumbnail = offer_thumbnail;
    }
    
    public int getOffer_view() {
        return offer_view;
    }
    
    public void setOffer_view(int offer_view) {
        this.offer_view = offer_view;
    }
    
}

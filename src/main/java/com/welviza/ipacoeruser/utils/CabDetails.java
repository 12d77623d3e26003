/*
 * Mutable holder for one cab type: values come in through setters and are returned unchanged, with
 * no parsing or validation.
 */
package com.welviza.ipacoeruser.utils;

import org.json.JSONArray;

/**
 * One cab type from the login's "cabDetails": id, name, rates, icon and its sub-types. HomeActivity
 * builds the list and CabDetailAdapter shows it; isSelected marks the chosen card.
 */
public class CabDetails {

    private String id;
    private String cartype;
    private String fromintailrate;
    private String nightIntailrate;
    private String nightFromintailrate;
    private String icon;
    /**
     * Holds the JSONArray it was given without copying it, so later changes to that array show
     * through getSubCab.
     */
    private JSONArray subCab;
    /**
     * False by default, so a newly built list has no highlighted card until the caller sets one.
     */
    private boolean isSelected;
    // not sent by the server; they stay null
    private String description;
    private String fixPrice;
    private String carRate;
    private String rideTimeRate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCartype() {
        return cartype;
    }

    public void setCartype(String cartype) {
        this.cartype = cartype;
    }

    public String getFromintailrate() {
        return fromintailrate;
    }

    public void setFromintailrate(String fromintailrate) {
        this.fromintailrate = fromintailrate;
    }

    public void setNightIntailrate(String nightIntailrate) {
        this.nightIntailrate = nightIntailrate;
    }

    public void setNightFromintailrate(String nightFromintailrate) {
        this.nightFromintailrate = nightFromintailrate;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public JSONArray getSubCab() {
        return subCab;
    }

    public void setSubCab(JSONArray subCab) {
        this.subCab = subCab;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getDescription() {
        return description;
    }

    public String getFixPrice() {
        return fixPrice;
    }

    public String getCarRate() {
        return carRate;
    }

    public String getRideTimeRate() {
        return rideTimeRate;
    }
}

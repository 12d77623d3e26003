/*
 * Plain holder of one trip's fields, all kept as strings with no parsing or checks, so callers
 * convert numbers and coordinates themselves. Each field starts null and stays null until its
 * setter is called.
 */
package com.welviza.ipacoeruser.utils;

/**
 * One trip of the user as the server lists it ("all_trip" items). AllTripActivity fills it from
 * the list, TrackTruckActivity reads it through Common.tracktruck and refreshes it after a socket
 * event, and BookingDetailActivity shows it through Common.allTripFeeds.
 */
public class AllTripFeed {

    private String bookingId;
    private String pickupArea;
    /**
     * Latitude and longitude are text; a caller building a map position must parse both.
     */
    private String pickLat;
    private String pickLng;
    private String taxiType;
    /**
     * Amount, distance and approximate time are also text, so any arithmetic on them needs parsing
     * first.
     */
    private String amount;
    private String km;
    private String approxTime;
    private String paymentType;
    private String paymentStatus;
    /**
     * The status is stored as given; this class attaches no meaning to its values.
     */
    private String status;
    /**
     * Held as one string, in whatever format the setter was given.
     */
    private String driverDetail;
    // the trip's whole JSON text as TrackTruckActivity last received it
    private String book;

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getPickupArea() {
        return pickupArea;
    }

    public void setPickupArea(String pickupArea) {
        this.pickupArea = pickupArea;
    }

    public String getPickLat() {
        return pickLat;
    }

    public void setPickLat(String pickLat) {
        this.pickLat = pickLat;
    }

    public String getPickLng() {
        return pickLng;
    }

    public void setPickLng(String pickLng) {
        this.pickLng = pickLng;
    }

    public String getTaxiType() {
        return taxiType;
    }

    public void setTaxiType(String taxiType) {
        this.taxiType = taxiType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public String getApproxTime() {
        return approxTime;
    }

    public void setApproxTime(String approxTime) {
        this.approxTime = approxTime;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriverDetail() {
        return driverDetail;
    }

    public void setDriverDetail(String driverDetail) {
        this.driverDetail = driverDetail;
    }

    public void setbook(String book) {
        this.book = book;
    }
}

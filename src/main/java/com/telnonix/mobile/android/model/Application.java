/*
 * Getter and setter holder for one application record, with no behaviour of its own; nothing here
 * checks or converts the values it is given.
 */
package com.telnonix.mobile.android.model;

import java.util.Date;

/**
 * Plain value holder for a store's application, filled from the maps the application cloud
 * functions return.
 */
public class Application {
    /**
     * The record's id as supplied; null until setId is called.
     */
    private String id;
    private String applicationNumber;
    private String currentStatus;
    private String product;
    /**
     * Kept as text exactly as supplied, unlike createdAt, which is a Date, so comparing or sorting
     * start values works on strings, not times.
     */
    private String applicationStart;
    private Date createdAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String applicationNumber) {
        this.applicationNumber = applicationNumber;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getApplicationStart() {
        return applicationStart;
    }

    public void setApplicationStart(String applicationStart) {
        this.applicationStart = applicationStart;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}

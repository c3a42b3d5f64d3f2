/*
 * A plain, serializable in-memory record of a service call: its identifiers, the reported fault
 * and device, timing, travel, parts, meter readings and open or closed state. The constructor
 * fills every field at once, and each field has a getter and a setter. Nothing here reads from or
 * writes to Parse. The technician user and branch are kept out of Java serialization.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Date;

public class ServiceCall implements Serializable {
    private String objectId;
    /**
     * transient, so Java serialization skips it and it is null in a deserialized copy. Only the
     * technicianId string survives.
     */
    private transient ParseUser technician;
    /**
     * Also transient. After deserialization the branch must be set again through setBranch.
     */
    private transient Branch branch;
    private String callNumber;
    private String debtorId;
    private String addressId;
    private String reportedBy;
    private String reportedFault;
    private String serialNumber;
    private String itemNumber;
    /**
     * Kept separately from the technician object and never derived from it, so the two can
     * disagree.
     */
    private String technicianId;
    private String hotlineNotes;
    private String purchaseOrderNumber;
    /**
     * The date fields are plain references with no checks, so any of them may be null.
     */
    private Date promiseDate;
    private Date arrivedAt;
    private Date completedAt;
    /**
     * Boxed, so a null kilometre count stays null and is not turned into zero.
     */
    private Integer kmTravelled;
    /**
     * Boxed like kmTravelled. The unit of siteTime is not fixed by this class.
     */
    private Integer siteTime;
    private String hotline;
    private String partsUsed;
    private String partsRequested;
    /**
     * Typed as Number, so callers may get an Integer, a Double or another subclass and must
     * convert it themselves.
     */
    private Number blackAndWhiteMeterReading;
    private Number colorMeterReading;
    /**
     * isClosed and isOpen are separate flags. Nothing here keeps one the opposite of the other,
     * and either may be null.
     */
    private Boolean isClosed;
    private Boolean isOpen;
    private Date createdAt;
    private Date updatedAt;

    /**
     * Arguments map one-to-one onto the fields in declaration order. Because many neighbouring
     * parameters share a type, swapping two Strings or Dates compiles without error.
     */
    public ServiceCall(String objectId, ParseUser technician, Branch branch, String callNumber, String debtorId, String addressId, String reportedBy, String reportedFault, String serialNumber, String itemNumber, String technicianId, String hotlineNotes, String purchaseOrderNumber, Date promiseDate, Date arrivedAt, Date completedAt, Integer kmTravelled, Integer siteTime, String hotline, String partsUsed, String partsRequested, Number blackAndWhiteMeterReading, Number colorMeterReading, Boolean isClosed, Boolean isOpen, Date createdAt, Date updatedAt) {
        this.objectId = objectId;
        this.technician = technician;
        this.branch = branch;
        this.callNumber = callNumber;
        this.debtorId = debtorId;
        this.addressId = addressId;
        this.reportedBy = reportedBy;
        this.reportedFault = reportedFault;
        this.serialNumber = serialNumber;
        this.itemNumber = itemNumber;
        this.technicianId = technicianId;
        this.hotlineNotes = hotlineNotes;
        this.purchaseOrderNumber = purchaseOrderNumber;
        this.promiseDate = promiseDate;
        this.arrivedAt = arrivedAt;
        this.completedAt = completedAt;
        this.kmTravelled = kmTravelled;
        this.siteTime = siteTime;
        this.hotline = hotline;
        this.partsUsed = partsUsed;
        this.partsRequested = partsRequested;
        this.blackAndWhiteMeterReading = blackAndWhiteMeterReading;
        this.colorMeterReading = colorMeterReading;
        this.isClosed = isClosed;
        this.isOpen = isOpen;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the boxed flag as stored. Unboxing a null here into a boolean throws
     * NullPointerException.
     */
    public Boolean getOpen() {
        return isOpen;
    }

    public void setOpen(Boolean open) {
        isOpen = open;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }


    public Number getBlackAndWhiteMeterReading() {
        return blackAndWhiteMeterReading;
    }

    public void setBlackAndWhiteMeterReading(Number blackAndWhiteMeterReading) {
        this.blackAndWhiteMeterReading = blackAndWhiteMeterReading;
    }

    public Number getColorMeterReading() {
        return colorMeterReading;
    }

    public void setColorMeterReading(Number colorMeterReading) {
        this.colorMeterReading = colorMeterReading;
    }

    /**
     * Same null caveat as getOpen. This flag is stored independently of it.
     */
    public Boolean getClosed() {
        return isClosed;
    }

    public void setClosed(Boolean closed) {
        isClosed = closed;
    }

    public ParseUser getTechnician() {
        return technician;
    }

    /**
     * Replaces only the technician object. technicianId is left unchanged.
     */
    public void setTechnicain(ParseUser technicain) {
        this.technician = technicain;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public String getDebtorId() {
        return debtorId;
    }

    public void setDebtorId(String debtorId) {
        this.debtorId = debtorId;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getReportedBy() {
        return reportedBy;
    }

    public void setReportedBy(String reportedBy) {
        this.reportedBy = reportedBy;
    }

    public String getReportedFault() {
        return reportedFault;
    }

    public void setReportedFault(String reportedFault) {
        this.reportedFault = reportedFault;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getTechnicianId() {
        return technicianId;
    }

    public void setTechnicianId(String technicianId) {
        this.technicianId = technicianId;
    }

    public String getHotlineNotes() {
        return hotlineNotes;
    }

    public void setHotlineNotes(String hotlineNotes) {
        this.hotlineNotes = hotlineNotes;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    /**
     * Despite its spelling, this setter writes purchaseOrderNumber, the field read by
     * getPurchaseOrderNumber.
     */
    public void setPerchaseOrderNumber(String perchaseOrderNumber) {
        this.purchaseOrderNumber = perchaseOrderNumber;
    }

    public Date getPromiseDate() {
        return promiseDate;
    }

    public void setPromiseDate(Date promiseDate) {
        this.promiseDate = promiseDate;
    }

    public Date getArrivedAt() {
        return arrivedAt;
    }

    public void setArrivedAt(Date arrivedAt) {
        this.arrivedAt = arrivedAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }

    public Integer getKmTravelled() {
        return kmTravelled;
    }

    public void setKmTravelled(Integer kmTravelled) {
        this.kmTravelled = kmTravelled;
    }

    public Integer getSiteTime() {
        return siteTime;
    }

    public void setSiteTime(Integer siteTime) {
        this.siteTime = siteTime;
    }

    public String getHotline() {
        return hotline;
    }

    public void setHotline(String hotline) {
        this.hotline = hotline;
    }

    public String getPartsUsed() {
        return partsUsed;
    }

    public void setPartsUsed(String partsUsed) {
        this.partsUsed = partsUsed;
    }

    public String getPartsRequested() {
        return partsRequested;
    }

    public void setPartsRequested(String partsRequested) {
        this.partsRequested = partsRequested;
    }
}

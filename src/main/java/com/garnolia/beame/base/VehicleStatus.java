/*
 * Holds one vehicle's position, identifiers, status texts and contacts, all set once by the
 * constructor and never changed afterwards; only the registration number and the two icon values
 * can be read back.
 */
package com.garnolia.beame.base;

public class VehicleStatus
{

    private String lng;

    private String lat;

    private String assetID;

    private String batteryStatus;

    private String beameStatus;

    private String regNo;

    private String tuc;

    private String contacts;

    private int batteryIcon;

    private int statusIcon;

    /**
     * Longitude comes before latitude, and both are Strings, so swapped arguments still compile.
     */
    public VehicleStatus(String lng, String lat, String assetID, String batteryStatus, String beameStatus, String regNo,
            String tuc, String contacts, int batteryIcon, int statusIcon)
    {
        super();
        this.lng = lng;
        this.lat = lat;
        this.assetID = assetID;
        this.batteryStatus = batteryStatus;
        this.beameStatus = beameStatus;
        this.regNo = regNo;
        this.tuc = tuc;
        this.contacts = contacts;
        this.batteryIcon = batteryIcon;
        this.statusIcon = statusIcon;
    }

    public String getRegNo()
    {
        return regNo;
    }

    public int getBatteryIcon()
    {
        return batteryIcon;
    }

    public int getStatusIcon()
    {
        return statusIcon;
    }

}

/*
 * Mutable holder for three strings, deviceName, macAddres and deviceUUID, each with a plain getter
 * and setter. Nothing is validated, so each field is null until it is set.
 */
package com.peldevo.measure.entity;

public class DeviceData extends BaseModel
{
    private String deviceName;
    private String macAddres;
    private String deviceUUID;
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getMacAddres() { return macAddres; }
    public void setMacAddres(String macAddres) { this.macAddres = macAddres; }
    public String getDeviceUUID() { return deviceUUID; }
    public void setDeviceUUID(String deviceUUID) { this.deviceUUID = deviceUUID; }
}

package com.yh.dunno.models;

/**
 * What the device tells the server when it registers.
 */
public class Device {

    public String deviceId;
    public String manufacturer;
    public String model;
    public String osVersion;
    public String sdkVersion;
    public String language;

    public Device(String deviceId) {
        this.deviceId = deviceId;
    }
}

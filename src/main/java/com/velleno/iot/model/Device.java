package com.velleno.iot.model;

/** An ESP seen over Bluetooth LE: its advertised name (the ESP id) and its Bluetooth address. */
public class Device {
    private final String name;
    private final String address;

    public Device(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
}

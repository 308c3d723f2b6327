/*
 * Holds one sensor reading: its id, type, float value and unit, plus the time it was taken and a
 * validity flag. The constructor marks the reading valid and stamps the current time. setValue
 * stamps the time again, while setValid leaves it alone and setTimestamp sets it directly.
 */
package com.velleno.iot.models;

import java.io.Serializable;

public class SensorData implements Serializable {
    private String sensorId;
    private String sensorType;
    private float value;
    private String unit;
    private long timestamp;
    private boolean isValid;
    
    public SensorData(String sensorId, String sensorType, float value, String unit) {
        this.sensorId = sensorId;
        this.sensorType = sensorType;
        this.value = value;
        this.unit = unit;
        this.timestamp = System.currentTimeMillis();
        this.isValid = true;
    }
    
    // Getters
    public String getSensorId() { return sensorId; }
    public String getSensorType() { return sensorType; }
    public float getValue() { return value; }
    public String getUnit() { return unit; }
    public long getTimestamp() { return timestamp; }
    public boolean isValid() { return isValid; }
    
    // Setters
    public void setValue(float value) { 
        this.value = value; 
        this.timestamp = System.currentTimeMillis();
    }
    public void setValid(boolean valid) { this.isValid = valid; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    
    @Override
    public String toString() {
        // The unit follows the value after a space, as in value=21.5 C. The timestamp and the
        // validity flag are not printed.
        return "SensorData{" +
                "id='" + sensorId + '\'' +
                ", type='" + sensorType + '\'' +
                ", value=" + value +
                " " + unit +
                '}';
    }
}

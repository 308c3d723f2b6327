/*
 * Holds one button's id, type, on/off state and action, along with the time it last changed and an
 * active flag. The constructor marks the button active and stamps the current time. Changing the
 * state or the action stamps the time again. setActive leaves the time alone, and setTimestamp
 * sets it directly.
 */
package com.velleno.iot.models;

import java.io.Serializable;

public class ButtonState implements Serializable {
    private String buttonId;
    private String buttonType;
    private boolean state;
    private String action;
    private long timestamp;
    private boolean isActive;
    
    public ButtonState(String buttonId, String buttonType, boolean state, String action) {
        this.buttonId = buttonId;
        this.buttonType = buttonType;
        this.state = state;
        this.action = action;
        this.timestamp = System.currentTimeMillis();
        this.isActive = true;
    }
    
    // Getters
    public String getButtonId() { return buttonId; }
    public String getButtonType() { return buttonType; }
    public boolean getState() { return state; }
    public String getAction() { return action; }
    public long getTimestamp() { return timestamp; }
    public boolean isActive() { return isActive; }
    
    // Setters
    public void setState(boolean state) { 
        this.state = state; 
        this.timestamp = System.currentTimeMillis();
    }
    public void setAction(String action) { 
        this.action = action; 
        this.timestamp = System.currentTimeMillis();
    }
    public void setActive(boolean active) { this.isActive = active; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    
    @Override
    public String toString() {
        // The text leaves out the timestamp and the active flag, so two buttons that differ only
        // in those print the same.
        return "ButtonState{" +
                "id='" + buttonId + '\'' +
                ", type='" + buttonType + '\'' +
                ", state=" + state +
                ", action='" + action + '\'' +
                '}';
    }
}

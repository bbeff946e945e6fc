/*
 * Mutable holder for one reading: a long measureId, a float temperature, an int blowingRate, a
 * model string, a date kept as a String, and the mWindDown flag. Accessors only store and return
 * values.
 */
package com.peldevo.measure.entity;

public class MeasureData extends BaseModel
{
    /**
     * Stays 0 until setMeasureId is called.
     */
    private long measureId;
    private float temperature;
    private int blowingRate;
    private String model;
    private String measureDate;
    /**
     * False until setmWindDown(true) is called.
     */
    private boolean mWindDown;
    public long getMeasureId() { return measureId; }
    public void setMeasureId(long measureId) { this.measureId = measureId; }
    public float getTemperature() { return temperature; }
    public void setTemperature(float temperature) { this.temperature = temperature; }
    public int getBlowingRate() { return blowingRate; }
    public void setBlowingRate(int blowingRate) { this.blowingRate = blowingRate; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getMeasureDate() { return measureDate; }
    public void setMeasureDate(String measureDate) { this.measureDate = measureDate; }
    public boolean ismWindDown() { return mWindDown; }
    public void setmWindDown(boolean mWindDown) { this.mWindDown = mWindDown; }
}

package com.peldevo.measure.entity;

import java.io.Serializable;

/**
 * One measurement: a named set of records with an optional photo. Passed between activities as a
 * serializable extra under KEY_MEASUREMENT. measureID stays -1 until the row is stored; the
 * summary values are those last read or set, not kept in step with record_table.
 */
public class Measurement extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;
    private long measureID = -1;
    private String name;
    private String imgUrl;
    private String imgUrlSmall;
    private String createTime;
    private int dataCount;
    private int maxValue;
    private int minValue;
    private int averageValue;
    public long getMeasureID() { return measureID; }
    public void setMeasureID(long measureID) { this.measureID = measureID; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
    public String getImgUrlSmall() { return imgUrlSmall; }
    public void setImgUrlSmall(String imgUrlSmall) { this.imgUrlSmall = imgUrlSmall; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public int getDataCount() { return dataCount; }
    public void setDataCount(int dataCount) { this.dataCount = dataCount; }
    public int getMaxValue() { return maxValue; }
    public void setMaxValue(int maxValue) { this.maxValue = maxValue; }
    public int getMinValue() { return minValue; }
    public void setMinValue(int minValue) { this.minValue = minValue; }
    public int getAverageValue() { return averageValue; }
    public void setAverageValue(int averageValue) { this.averageValue = averageValue; }
}

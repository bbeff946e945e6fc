/*
 * Empty base type that DeviceData and MeasureData extend; it adds no state.
 */
package com.peldevo.measure.entity;

public class BaseModel
{
}

/*
 * Plain serializable holder for one custom value. It carries two int ids, a pin id and one string
 * slot for each kind of value, with public fields alongside matching getters and setters.
 */
package com.belnera.models;

import java.io.Serializable;

public class CustomValuesObject implements Serializable {

    public int id;
    public int definitionId;
    public String pinId;
    public String stringValue;
    public String dateTimeValue;
    /**
     * Numeric and date-time values are stored as String and not parsed here, so callers must
     * convert them and handle null or malformed text themselves.
     */
    public String intValue;
    public String decimalValue;
    public String jsonValue;

    /**
     * The no-argument constructor sets nothing, so the two ints start at zero and every string
     * starts as null.
     */
    public CustomValuesObject() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDefinitionId() {
        return definitionId;
    }

    public void setDefinitionId(int definitionId) {
        this.definitionId = definitionId;
    }

    public String getPinId() {
        return pinId;
    }

    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getDateTimeValue() {
        return dateTimeValue;
    }

    public void setDateTimeValue(String dateTimeValue) {
        this.dateTimeValue = dateTimeValue;
    }

    public String getIntValue() {
        return intValue;
    }

    public void setIntValue(String intValue) {
        this.intValue = intValue;
    }

    public String getDecimalValue() {
        return decimalValue;
    }

    public void setDecimalValue(String decimalValue) {
        this.decimalValue = decimalValue;
    }

    public String getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}

/*
 * Top-level Serializable record of one prize, with every field a String; PrizeResult wraps a list
 * of them, and toString prints every field.
 */
package com.alronix.pettime.model;

import java.io.Serializable;

public class PrizeData implements Serializable {
    /**
     * Fixed serialization id; keep it unchanged or earlier serialized PrizeData objects fail to
     * load with InvalidClassException.
     */
    private static final long serialVersionUID = 8526489942033782675L;

    public String createdAt;
    public String updatedAt;
    public String id;
    public String prize;
    public String use_day;
    public String virtual_part;
    public String avatarPath;
    public String detail;
    public String detail_link;
    public String suffix;
    public String note;
    public String isActive;
    public String company_id;

    @Override
    public String toString() {
        // Each value is wrapped in quotes, so a null field prints as 'null' and looks the same as
        // the text null.
        return "PrizeData{" +
                "createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", id='" + id + '\'' +
                ", prize='" + prize + '\'' +
                ", use_day='" + use_day + '\'' +
                ", virtual_part='" + virtual_part + '\'' +
                ", avatarPath='" + avatarPath + '\'' +
                ", detail='" + detail + '\'' +
                ", detail_link='" + detail_link + '\'' +
                ", suffix='" + suffix + '\'' +
                ", note='" + note + '\'' +
                ", isActive='" + isActive + '\'' +
                ", company_id='" + company_id + '\'' +
                '}';
    }
}

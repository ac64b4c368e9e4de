/*
 * Receives the JSON "data" array into petPhotoDataList, reusing PetPhotoResult.PetPhotoData as the
 * element type; toString also prints the inherited result and client.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PetPhotoListResult extends BaseResult {

    @SerializedName("data")
    public List<PetPhotoResult.PetPhotoData> petPhotoDataList;

    @Override
    public String toString() {
        return "PetPhotoListResult{" +
                "petPhotoDataList=" + petPhotoDataList +
                ", result=" + result +
                ", client=" + client +
                '}';
    }
}

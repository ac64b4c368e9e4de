/*
 * Gson binds the JSON "data" array to petDataList as PetResult.PetData entries; toString prints
 * only that list.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PetListResult extends BaseResult {

    @SerializedName("data")
    public List<PetResult.PetData> petDataList;

    @Override
    public String toString() {
        return "PetListResult [petDataList=" + petDataList + "]";
    }
}

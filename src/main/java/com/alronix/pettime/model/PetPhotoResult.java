/*
 * Holds one pet photo record, read by Gson from the JSON "data" key into petPhotoData, plus the
 * inherited result and client.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PetPhotoResult extends BaseResult {

    @SerializedName("data")
    public PetPhotoData petPhotoData;

    @Override
    public String toString() {
        return "PetPhotoResult{" +
                "petPhotoData=" + petPhotoData +
                ", result=" + result +
                ", client=" + client +
                '}';
    }

    /**
     * Also serves as the element type of PetPhotoListResult. As a non-static inner class it needs
     * an enclosing PetPhotoResult to be created with new.
     */
    public class PetPhotoData implements Serializable {
        /**
         * Fixed serialization id; changing it breaks reading back earlier serialized instances.
         */
        private static final long serialVersionUID = 3940951170274910703L;

        public String createdAt;
        public String updatedAt;
        public String id;
        public String pet_id;
        public String pet_photo;
        public String platform;
        public String upload_time;
        public String isActive;
        public String user_id;

        @Override
        public String toString() {
            return "PetPhotoData [createdAt=" + createdAt + ", updatedAt="
                    + updatedAt + ", id=" + id + ", pet_id=" + pet_id
                    + ", pet_photo=" + pet_photo + ", platform=" + platform
                    + ", upload_time=" + upload_time + ", isActive=" + isActive
                    + ", user_id=" + user_id + "]";
        }
    }
}

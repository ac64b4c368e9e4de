/*
 * Accepts a "data" value whose JSON shape varies by holding it as an Object, with toString
 * choosing a print path by runtime type.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PetResultObject extends BaseResult {

    /**
     * Declared as Object, so Gson yields a String, number, Boolean, List or Map here, not a
     * PetData.
     */
    @SerializedName("data")
    public Object petDataObject;

    @Override
    public String toString() {
        // Each branch yields the same text: concatenation uses the value's own toString whatever
        // the cast, and null prints as "null".
        if (petDataObject instanceof String) {
            return "PetResult [petDataList=" + (String) petDataObject + "]";
        } else if (petDataObject instanceof List) {
            return "PetResult [petDataList=" + (List) petDataObject + "]";
        } else {
            return "PetResult [petDataList=" + petDataObject + "]";
        }
    }

    /**
     * Separate from PetResult.PetData: it has serial_no instead of ligation and did_no, and
     * carries the same serialVersionUID value.
     */
    public class PetData implements Serializable {
        private static final long serialVersionUID = 4760487445293781908L;

        public String id;
        public String name;
        public String sex;
        public String weight;
        public String pet_type_id;
        public String detail;
        public String isActive;
        public String avatarPath;
        public String birthday;
        public String serial_no;
        public String user_id;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "PetData [createdAt=" + createdAt + ", updatedAt="
                    + updatedAt + ", id=" + id + ", name=" + name + ", sex="
                    + sex + ", weight=" + weight + ", pet_type_id="
                    + pet_type_id + ", detail=" + detail + ", isActive="
                    + isActive + ", avatarPath=" + avatarPath + ", birthday="
                    + birthday + ", serial_no=" + serial_no + ", user_id="
                    + user_id + "]";
        }
    }

}

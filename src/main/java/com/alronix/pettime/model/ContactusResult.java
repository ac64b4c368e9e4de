/*
 * Holds a list of contact entries alongside the inherited result and client; toString shows only
 * the list.
 */
package com.alronix.pettime.model;

import java.io.Serializable;
import java.util.List;

public class ContactusResult extends BaseResult {
    public List<ContactUsData> data;

    @Override
    public String toString() {
        return "ContactusResult [data=" + data + "]";
    }

    /**
     * Inner class marked Serializable; all twelve fields are Strings and toString prints every one
     * of them.
     */
    public class ContactUsData implements Serializable {
        /**
         * Fixed version id for Java serialization; changing it makes earlier serialized
         * ContactUsData objects fail to load with InvalidClassException.
         */
        private static final long serialVersionUID = -986163457088740484L;

        public String createdAt;
        public String updatedAt;
        public String id;
        public String user_id;
        public String name;
        public String email;
        public String tel;
        public String carrier;
        public String context;
        public String address;
        public String mobile;
        public String isActive;

        @Override
        public String toString() {
            return "ContactUsData [createdAt=" + createdAt + ", updatedAt="
                    + updatedAt + ", id=" + id + ", user_id=" + user_id
                    + ", name=" + name + ", email=" + email + ", tel=" + tel
                    + ", carrier=" + carrier + ", context=" + context
                    + ", address=" + address + ", mobile=" + mobile
                    + ", isActive=" + isActive + "]";
        }
    }
}

/*
 * Result whose data is a list of VersionData records. Each record holds an id, type, message text,
 * active flag, nation, company id and timestamps, all as Strings. toString prints the list through
 * each record's own toString.
 */
package com.alronix.pettime.model;

import java.util.List;

public class VersionResult extends BaseResult {
    public List<VersionData> data;

    @Override
    public String toString() {
        return "VersionResult [data=" + data + "]";
    }

    public class VersionData {
        public String id;
        public String type;
        public String msg;
        public String isActive;
        public String nation;
        public String company_id;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "VersionData [id=" + id + ", type=" + type + ", msg=" + msg
                    + ", isActive=" + isActive + ", nation=" + nation
                    + ", company_id=" + company_id + ", createedAt="
                    + createdAt + ", updatedAt=" + updatedAt + "]";
        }
    }

}

/*
 * Holds a list of announcement entries together with the result and client fields inherited from
 * BaseResult; toString prints the list and both inherited fields.
 */
package com.alronix.pettime.model;

import java.util.List;

public class AnnouncementResult extends BaseResult {

    public List<AnnounceData> data;

    @Override
    public String toString() {
        return "AnnouncementResult [data=" + data + ", result=" + result + ", client=" + client + "]";
    }

    /**
     * A non-static inner class, so code outside AnnouncementResult needs an enclosing instance to
     * create one, as in outer.new AnnounceData(); every field is kept as a String.
     */
    public class AnnounceData {
        public String id;
        public String msg;
        public String announce_day;
        public String announce_nation;
        public String isActive;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "AnnounceData{" +
                    "id='" + id + '\'' +
                    ", msg='" + msg + '\'' +
                    ", announce_day='" + announce_day + '\'' +
                    ", announce_nation='" + announce_nation + '\'' +
                    ", isActive='" + isActive + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }

}

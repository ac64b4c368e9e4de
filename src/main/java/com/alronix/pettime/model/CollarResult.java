/*
 * Holds a list of collar records, each a flat set of String fields, on top of the result and
 * client fields from BaseResult.
 */
package com.alronix.pettime.model;

import java.util.List;

public class CollarResult extends BaseResult {

    public List<CollarData> data;

    /**
     * Prints only the list; the inherited result and client are left out, so a log of this object
     * does not show the success flag or message.
     */
    @Override
    public String toString() {
        return "CollarResult [data=" + data + "]";
    }

    /**
     * Non-static inner class, so creating one directly needs a CollarResult instance; every
     * measurement, counts and times included, is stored as a String and has to be parsed before
     * any arithmetic.
     */
    public class CollarData {
        public String id;
        public String pet_id;
        /**
         * This data field belongs to each record and is separate from the outer CollarResult.data
         * list.
         */
        public String data;
        public String day;
        public String walk;
        public String light_sport;
        public String heavy_sport;
        public String light_sleep_data;
        public String heavy_sleep_data;
        public String sleep_time;
        public String light_sleep;
        public String heavy_sleep;
        public String calories;
        public String healthy;
        public String string_health;
        public String multiple;
        public String mood;
        public String string_mood;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "CollarData{" +
                    "id='" + id + '\'' +
                    ", pet_id='" + pet_id + '\'' +
                    ", data='" + data + '\'' +
                    ", day='" + day + '\'' +
                    ", walk='" + walk + '\'' +
                    ", light_sport='" + light_sport + '\'' +
                    ", heavy_sport='" + heavy_sport + '\'' +
                    ", light_sleep_data='" + light_sleep_data + '\'' +
                    ", heavy_sleep_data='" + heavy_sleep_data + '\'' +
                    ", sleep_time='" + sleep_time + '\'' +
                    ", light_sleep='" + light_sleep + '\'' +
                    ", heavy_sleep='" + heavy_sleep + '\'' +
                    ", calories='" + calories + '\'' +
                    ", healthy='" + healthy + '\'' +
                    ", string_health='" + string_health + '\'' +
                    ", multiple='" + multiple + '\'' +
                    ", mood='" + mood + '\'' +
                    ", string_mood='" + string_mood + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }

}

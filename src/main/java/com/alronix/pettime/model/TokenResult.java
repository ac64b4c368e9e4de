/*
 * Describes a token result whose single data object bundles three parts: the user profile in
 * UserData, the token string, and a nation record in NationData. The three inner classes are
 * non-static, so each instance needs an enclosing TokenResult. Every value, including flags and
 * timestamps, is a plain String. Each toString delegates to the level below, so printing a
 * TokenResult prints every nested field, followed by the result and client fields inherited from
 * BaseResult.
 */
package com.alronix.pettime.model;

public class TokenResult extends BaseResult {
    public TokenData data;

    /**
     * Groups the profile, token and nation of one result; a null member prints as "null" through
     * string concatenation rather than throwing.
     */
    public class TokenData {
        public UserData userData;
        public String userToken;
        public NationData nationData;

        @Override
        public String toString() {
            return "TokenData{" +
                    "userData=" + userData +
                    ", userToken='" + userToken + '\'' +
                    ", nationData=" + nationData +
                    '}';
        }
    }

    /**
     * Flags such as isActive, isCompany and isNotification are Strings, not booleans, so callers
     * must compare their text rather than test a truth value.
     */
    public class UserData {
        public String id;
        public String email;
        public String name;
        public String sex;
        public String avatarPath;
        public String birthday;
        public String tel;
        public String nation;
        public String address;
        public String isActive;
        public String FBID;
        public String GGID;
        public String isCompany;
        public String isNotification;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "UserData{" +
                    "id='" + id + '\'' +
                    ", email='" + email + '\'' +
                    ", name='" + name + '\'' +
                    ", sex='" + sex + '\'' +
                    ", avatarPath='" + avatarPath + '\'' +
                    ", birthday='" + birthday + '\'' +
                    ", tel='" + tel + '\'' +
                    ", nation='" + nation + '\'' +
                    ", address='" + address + '\'' +
                    ", isActive='" + isActive + '\'' +
                    ", FBID='" + FBID + '\'' +
                    ", GGID='" + GGID + '\'' +
                    ", isCompany='" + isCompany + '\'' +
                    ", isNotification='" + isNotification + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }

    /**
     * Alongside iso2 and iso3 codes it carries three URL fields as plain text; nothing here checks
     * or parses them.
     */
    public class NationData {
        public String id;
        public String name;
        public String iso2;
        public String iso3;
        public String pawbolive_url;
        public String ipuppygo_url;
        public String MQTT_url;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "NationData{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", iso2='" + iso2 + '\'' +
                    ", iso3='" + iso3 + '\'' +
                    ", pawbolive_url='" + pawbolive_url + '\'' +
                    ", ipuppygo_url='" + ipuppygo_url + '\'' +
                    ", MQTT_url='" + MQTT_url + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }

    /**
     * The result and client fields come from BaseResult and are printed after the nested data.
     */
    @Override
    public String toString() {
        return "TokenResult{" +
                "data=" + data +
                ", result=" + result +
                ", client=" + client +
                '}';
    }
}

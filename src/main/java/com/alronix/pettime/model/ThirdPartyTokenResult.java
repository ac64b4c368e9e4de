/*
 * Carries a result whose data is a list of ThirdPartyTokenData records. Each record holds an
 * account's profile fields along with its token and that token's timing values. BaseResult
 * supplies the shared envelope, and toString prints the list through each record's own toString.
 */
package com.alronix.pettime.model;

import java.util.List;

public class ThirdPartyTokenResult extends BaseResult {
    public List<ThirdPartyTokenData> data;

    @Override
    public String toString() {
        return "ThirdPartyTokenResult [data=" + data + "]";
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing ThirdPartyTokenResult;
     * every field, including status, dates and times, is kept as a raw String.
     */
    public class ThirdPartyTokenData {
        public String user_pk;
        public String account;
        public String pw;
        public String user_name;
        public String nation_pk;
        public String user_address;
        public String gender;
        public String img_path;
        public String user_birthday;
        public String user_tel;
        public String status;
        public String third_login;
        public String userToken;
        public String effect;
        public String expired;
        public String token_effect_time;
        public String token_expired_time;

        @Override
        public String toString() {
            // Prints the token and its effect and expiry fields first, then the profile fields in
            // declaration order.
            return "ThirdPartyTokenData [userToken=" + userToken + ", effect=" + effect + ", expired=" + expired + ", token_effect_time=" + token_effect_time + ", token_expired_time=" + token_expired_time + ", user_pk=" + user_pk + ", account=" + account + ", pw=" + pw + ", user_name=" + user_name + ", nation_pk=" + nation_pk + ", user_address=" + user_address + ", gender=" + gender + ", img_path=" + img_path + ", user_birthday=" + user_birthday + ", user_tel=" + user_tel + ", status=" + status + ", third_login=" + third_login + "]";
        }
    }

}

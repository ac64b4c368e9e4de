/*
 * Registration result whose data is typed as Object, so the field can hold a list or any other
 * value. toString checks which kind it holds before building its text. The inner UserData class
 * lists the record fields, using nation_id where UserResult.UserData has nation.
 */
package com.alronix.pettime.model;

import com.alronix.pettime.utils.log.LogUtils;

import java.io.Serializable;
import java.util.List;

public class UserResultForRegister extends BaseResult {
    public Object data;

    @Override
    public String toString() {
        // Starts empty, so if building the text throws, the exception is logged and an empty
        // string is returned instead of being propagated.
        String s = "";
        try {
            if (data instanceof List<?>) {
                s = "UserResult [data=" + (List<?>) data + "]";
            } else {
                s = "UserResult [data=" + data + "]";
            }
        } catch (Exception e) {
            LogUtils.e("#### Exception: " + e.getMessage(), e);
        }
        return s;
    }

    /**
     * Unlike UserResult.UserData, its toString prints every field directly, without
     * DS.getEncryptStrForDebug.
     */
    public class UserData implements Serializable {

        private static final long serialVersionUID = -3159125901504704783L;
        public String createdAt;
        public String updatedAt;
        public String id;
        public String email;
        public String password;
        public String name;
        public String sex;
        public String avatarPath;
        public String birthday;
        public String tel;
        public String nation_id;
        public String address;
        public String isActive;

        @Override
        public String toString() {
            return "UserData [createdAt=" + createdAt + ", updatedAt="
                    + updatedAt + ", id=" + id + ", email=" + email
                    + ", password=" + password + ", name=" + name + ", sex="
                    + sex + ", avatarPath=" + avatarPath + ", birthday="
                    + birthday + ", tel=" + tel + ", nation_id=" + nation_id
                    + ", address=" + address + ", isActive=" + isActive + "]";
        }
    }

}

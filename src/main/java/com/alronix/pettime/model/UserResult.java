/*
 * Result whose data is a list of UserData account records; writing the element type as
 * UserResult.UserData names this class's own inner type. UserData is Serializable with a fixed
 * serialVersionUID. Its toString sends id, email, password, name, birthday, tel, address and FBID
 * through DS.getEncryptStrForDebug, and prints the other fields directly.
 */
package com.alronix.pettime.model;

import java.io.Serializable;
import java.util.List;

public class UserResult extends BaseResult {
    public List<UserResult.UserData> data;

    @Override
    public String toString() {
        return "UserResult [data=" + data + "]";
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing UserResult; fast_login is
     * its only non-String field.
     */
    public class UserData implements Serializable {

        private static final long serialVersionUID = -3159125901504704783L;
        public String id;
        public String email;
        public String password;
        public String name;
        public String sex;
        public String avatarPath;
        public String birthday;
        public String tel;
        public String nation;
        public String address;
        public String isActive;
        public String FBID;
        /**
         * Being a primitive boolean, fast_login defaults to false whenever no value is assigned.
         */
        public boolean fast_login;
        public String isCompany;
        public String createdAt;
        public String updatedAt;

        @Override
        public String toString() {
            return "UserData{" +
                    "id='" + DS.getEncryptStrForDebug(id) + '\'' +
                    ", email='" + DS.getEncryptStrForDebug(email) + '\'' +
                    ", password='" + DS.getEncryptStrForDebug(password) + '\'' +
                    ", name='" + DS.getEncryptStrForDebug(name) + '\'' +
                    ", sex='" + sex + '\'' +
                    ", avatarPath='" + avatarPath + '\'' +
                    ", birthday='" + DS.getEncryptStrForDebug(birthday) + '\'' +
                    ", tel='" + DS.getEncryptStrForDebug(tel) + '\'' +
                    ", nation='" + nation + '\'' +
                    ", address='" + DS.getEncryptStrForDebug(address) + '\'' +
                    ", isActive='" + isActive + '\'' +
                    ", FBID='" + DS.getEncryptStrForDebug(FBID) + '\'' +
                    ", fast_login=" + fast_login +
                    ", isCompany=" + isCompany +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }

}

/*
 * Plain holder of login fields, not a BaseResult subclass; toString prints every field, including
 * the nested user_gcm through its own toString.
 */
package com.alronix.pettime.model;

public class LoginData {
    public String lang;
    public String user_zone;
    public String email;
    public String password;
    public String nation;
    public String third_party;
    public String third_id;
    public String sex;
    public String name;
    /**
     * Created eagerly, so user_gcm is non-null on a fresh object and callers can set its fields
     * without constructing one first.
     */
    public UserGCM user_gcm = new UserGCM();

    @Override
    public String toString() {
        return "LoginData{" +
                "lang='" + lang + '\'' +
                ", user_zone='" + user_zone + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", nation='" + nation + '\'' +
                ", third_party='" + third_party + '\'' +
                ", third_id='" + third_id + '\'' +
                ", sex='" + sex + '\'' +
                ", name='" + name + '\'' +
                ", user_gcm=" + user_gcm +
                '}';
    }
}

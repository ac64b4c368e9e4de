/*
 * Holds registration fields, the LoginData set without third_party, third_id and sex; toString
 * prints every field.
 */
package com.alronix.pettime.model;

public class RegisterData {
    public String lang;
    public String user_zone;
    public String email;
    public String password;
    public String nation;
    public String name;
    /**
     * Created eagerly, so user_gcm is non-null on a new instance.
     */
    public UserGCM user_gcm = new UserGCM();

    @Override
    public String toString() {
        return "RegisterData{" +
                "lang='" + lang + '\'' +
                ", user_zone='" + user_zone + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", nation='" + nation + '\'' +
                ", name='" + name + '\'' +
                ", user_gcm=" + user_gcm +
                '}';
    }
}

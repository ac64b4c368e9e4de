/*
 * Plain holder for seven String fields that describe the mobile device, such as its OS, version
 * and language. Its toString prints all seven in declaration order. Unlike the result classes, it
 * does not extend BaseResult.
 */
package com.alronix.pettime.model;

public class UserGCM {
    public String mobile_os;
    public String os_version;
    public String mobile_company;
    public String mobile_serial;
    public String mobile_address;
    public String mobile_key;
    public String mobile_lang;

    @Override
    public String toString() {
        return "UserGCM{" +
                "mobile_os='" + mobile_os + '\'' +
                ", os_version='" + os_version + '\'' +
                ", mobile_company='" + mobile_company + '\'' +
                ", mobile_serial='" + mobile_serial + '\'' +
                ", mobile_address='" + mobile_address + '\'' +
                ", mobile_key='" + mobile_key + '\'' +
                ", mobile_lang='" + mobile_lang + '\'' +
                '}';
    }
}

/*
 * Result whose data is a flat list of UserBag items, each printed through its own toString.
 */
package com.alronix.pettime.model;

import java.util.List;

public class UserBagResult extends BaseResult {
    public List<UserBag> data;

    @Override
    public String toString() {
        return "UserBagResult [data=" + data + "]";
    }

}

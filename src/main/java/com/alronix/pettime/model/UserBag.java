/*
 * Holds one item in a user's bag, linked to a user and a prize by id strings, with its count,
 * limit and active flag as Strings and the nested PrizeData. It is Serializable with a fixed
 * serialVersionUID. Its toString passes user_id through DS.getEncryptStrForDebug before printing,
 * and prints every other field as it stands.
 */
package com.alronix.pettime.model;

import java.io.Serializable;

public class UserBag implements Serializable {
    private static final long serialVersionUID = 3265041970096094999L;

    public String id;
    public String user_id;
    public String prize_id;
    public String limit_prize;
    public String exist_num;
    public String isActive;

    public PrizeData prizeData;

    @Override
    public String toString() {
        return "UserBag{" +
                "id='" + id + '\'' +
                ", user_id='" + DS.getEncryptStrForDebug(user_id) + '\'' +
                ", prize_id='" + prize_id + '\'' +
                ", limit_prize='" + limit_prize + '\'' +
                ", exist_num='" + exist_num + '\'' +
                ", isActive='" + isActive + '\'' +
                ", prizeData=" + prizeData +
                '}';
    }
}

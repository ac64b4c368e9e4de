/*
 * Result whose data splits the user's bag items into five lists, named real, head, neck, body and
 * fourleg. Printing the result prints each list, and each list prints its UserBag entries.
 */
package com.alronix.pettime.model;

import java.util.ArrayList;

public class UserBagByPartResult extends BaseResult {
    public UserBagByPart data;

    @Override
    public String toString() {
        return "UserBagByPartResult [data=" + data + "]";
    }

    /**
     * Any list left null prints as "null".
     */
    public class UserBagByPart {
        public ArrayList<UserBag> real;
        public ArrayList<UserBag> head;
        public ArrayList<UserBag> neck;
        public ArrayList<UserBag> body;
        public ArrayList<UserBag> fourleg;

        @Override
        public String toString() {
            return "UserBagByPart{" +
                    "real=" + real +
                    ", head=" + head +
                    ", neck=" + neck +
                    ", body=" + body +
                    ", fourleg=" + fourleg +
                    '}';
        }
    }
}

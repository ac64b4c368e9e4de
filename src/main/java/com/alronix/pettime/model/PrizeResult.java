/*
 * Wraps a list of top-level PrizeData records; toString prints only the list.
 */
package com.alronix.pettime.model;

import java.util.List;

public class PrizeResult extends BaseResult {

    public List<PrizeData> data;

    @Override
    public String toString() {
        return "PrizeResult [data=" + data + "]";
    }
}

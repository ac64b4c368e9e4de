/*
 * Adds nothing to BaseResult; only the inherited result and client fields are carried.
 */
package com.alronix.pettime.model;

public class FindpassResult extends BaseResult {

}

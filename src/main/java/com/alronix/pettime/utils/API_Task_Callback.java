/*
 * Empty success, failure and finish hooks for subclasses to override.
 */
package com.alronix.pettime.utils;

public class API_Task_Callback {
	
	public void onAPI_Task_OK(String result) {}
	public void onAPI_Task_Failed(String result) {}
	public void onAPI_Task_Finish(String result) {}
	
}

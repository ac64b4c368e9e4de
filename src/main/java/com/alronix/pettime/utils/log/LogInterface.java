/*
 * Declares the logging calls as pairs of overloads, one naming the tag by Class and one by String,
 * with e also taking an optional Throwable.
 */
package com.alronix.pettime.utils.log;

public interface LogInterface {
    void t(Class<?> cls, String txt);
    void d(Class<?> cls, String txt);
    void v(Class<?> cls, String txt);
    void i(Class<?> cls, String txt);
    void w(Class<?> cls, String txt);
    void e(Class<?> cls, String txt);
    void e(Class<?> cls, String txt, Throwable tr);
    void f(Class<?> cls, String txt);

    void t(String tag, String txt);
    void d(String tag, String txt);
    void v(String tag, String txt);
    void i(String tag, String txt);
    void w(String tag, String txt);
    void e(String tag, String txt);
    void e(String tag, String txt, Throwable tr);
    void f(String tag, String txt);
}

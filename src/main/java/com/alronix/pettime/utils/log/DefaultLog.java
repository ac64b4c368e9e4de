/*
 * Implements the logging interface on top of android.util.Log. Each level has two forms: one takes
 * a Class, whose getName() becomes the tag, and the other takes a plain String tag. Every method
 * except t(Class, String) handles text the same way. A null text becomes a warning. Text longer
 * than 4000 characters is announced by its length and then written in numbered 4000-character
 * slices, and shorter text goes out in one call. Any exception raised during those steps is caught
 * and printed to standard error, so the caller carries on; the f methods write at error level,
 * like e.
 */
package com.alronix.pettime.utils.log;

import android.util.Log;

/**
 * Holds no fields, so one instance can serve any number of callers; each method works only from
 * its own arguments.
 */
public class DefaultLog implements LogInterface {

    /**
     * Unlike every other method here, this passes the text straight to Log.d under the class name,
     * with no null check, no chunking and no try/catch, so a null cls throws a
     * NullPointerException out to the caller.
     */
    @Override
    public void t(Class<?> cls, String txt) {
        Log.d(cls.getName(), txt);
    }

    @Override
    public void d(Class<?> cls, String txt) {
        // The whole body sits inside the try, so a failure anywhere, including cls.getName() on a
        // null cls, ends in the catch below instead of reaching the caller.
        try {
            // A null text is always reported at warning level, whatever level was asked for;
            // string concatenation renders it as "null", so the logged line ends in msg=null.
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                // Text of 4000 characters or fewer takes the single-call branch at the end; only
                // longer text is split.
                if (txt.length() > 4000) {
                    // The total length is written first, so a reader can check that the chunks
                    // that follow add up to it.
                    Log.d(cls.getName(), "msg.length = " + txt.length());
                    // loop is the index of the last chunk, the integer quotient of the length by
                    // 4000; for a 9500-character text it is 2, which gives chunks 0, 1 and 2.
                    int loop = txt.length() / 4000;
                    // Because i runs up to loop inclusive, the body runs loop+1 times.
                    for (int i = 0; i <= loop; i++) {
                        // True only for the last slice, which takes everything from i*4000 to the
                        // end. In the 9500 example, chunks 0 and 1 take the else branch and get
                        // full 4000-character slices, while chunk 2 gets characters 8000 to 9500,
                        // i.e. 1500 characters.
                        if ((i+1)*4000 >= txt.length()) {
                            // The header counts from 0 and gives loop, not loop+1, as the total,
                            // so the last chunk of the 9500 example reads "Chunk 2 of 2:".
                            Log.d(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            // Both substring bounds are below the length here, because the if
                            // above has already caught the slice that reaches the end.
                            Log.d(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.d(cls.getName(), txt.toString());
                }
            }
        } catch (Exception ex) {
            // Failures are only printed to standard error, so a logging problem never propagates;
            // lines already written before the failure stay in the log.
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as d(Class, String), but the length header and every chunk go out at verbose
     * level.
     */
    @Override
    public void v(Class<?> cls, String txt) {
        try {
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.v(cls.getName(), "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.v(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.v(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.v(cls.getName(), txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as d(Class, String), at info level.
     */
    @Override
    public void i(Class<?> cls, String txt) {
        try {
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.i(cls.getName(), "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.i(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.i(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.i(cls.getName(), txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as d(Class, String), at warning level, which here matches the level used for a
     * null text.
     */
    @Override
    public void w(Class<?> cls, String txt) {
        try {
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.w(cls.getName(), "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.w(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.w(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.w(cls.getName(), txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as d(Class, String), at error level.
     */
    @Override
    public void e(Class<?> cls, String txt) {
        try {
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.e(cls.getName(), "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.e(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.e(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.e(cls.getName(), txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as e(Class, String), except that tr is also passed on the short-text line and on
     * every chunk line, but not on the msg.length header.
     */
    @Override
    public void e(Class<?> cls, String txt, Throwable tr) {
        try {
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.e(cls.getName(), "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            // When the text is split, each chunk carries its own copy of the
                            // throwable's stack trace, so a 9500-character text prints the trace
                            // three times.
                            Log.e(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000), tr);
                        } else {
                            Log.e(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000), tr);
                        }
                    }
                } else {
                    Log.e(cls.getName(), txt.toString(), tr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes at error level through Log.e, with exactly the same calls as e(Class, String); only
     * the method name differs.
     */
    @Override
    public void f(Class<?> cls, String txt) {
        try {
            if (txt == null) {
                Log.w(cls.getName(), "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.e(cls.getName(), "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.e(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.e(cls.getName(), "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.e(cls.getName(), txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //========== String TAg ====================================================================================
    @Override
    public void t(String tag, String txt) {
        // String-tag counterpart of t. Unlike t(Class, String), it has the full null check,
        // chunking and catch, all at debug level.
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.d(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.d(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.d(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.d(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * From here on, each String-tag method mirrors its Class counterpart step for step; the tag is
     * used exactly as given instead of coming from getName().
     */
    @Override
    public void d(String tag, String txt) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.d(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.d(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.d(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.d(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Verbose-level counterpart of v(Class, String).
     */
    @Override
    public void v(String tag, String txt) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.v(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.v(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.v(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.v(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Info-level counterpart of i(Class, String).
     */
    @Override
    public void i(String tag, String txt) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.i(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.i(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.i(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.i(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Warning-level counterpart of w(Class, String).
     */
    @Override
    public void w(String tag, String txt) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.w(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.w(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.w(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.w(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Error-level counterpart of e(Class, String).
     */
    @Override
    public void e(String tag, String txt) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.e(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.e(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.e(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.e(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attaches tr to the short-text line and to each chunk line, but not to the msg.length header,
     * as in the Class form.
     */
    @Override
    public void e(String tag, String txt, Throwable tr) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.e(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.e(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000), tr);
                        } else {
                            Log.e(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000), tr);
                        }
                    }
                } else {
                    Log.e(tag, txt.toString(), tr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes at error level, identical in output to e(String, String).
     */
    @Override
    public void f(String tag, String txt) {
        try {
            if (txt == null) {
                Log.w(tag, "###### No log Message: msg=" + txt);
            } else {
                if (txt.length() > 4000) {
                    Log.e(tag, "msg.length = " + txt.length());
                    int loop = txt.length() / 4000;
                    for (int i = 0; i <= loop; i++) {
                        if ((i+1)*4000 >= txt.length()) {
                            Log.e(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i * 4000));
                        } else {
                            Log.e(tag, "Chunk " + i + " of " + loop + ":" + txt.substring(i*4000, (i+1)*4000));
                        }
                    }
                } else {
                    Log.e(tag, txt.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}

/*
 * Static logging front end that prefixes each message with a level flag and the calling class,
 * method and line. It then sends the message to a lazily created LogInterface and, when
 * m_IsWriteFile is set, appends it with a timestamp to a text file under LOG_PATH. Every public
 * level method first calls checkLogLevel, which rebuilds the threshold from m_IsDebug, and then
 * compares that threshold with its own level to decide whether console output happens. The file
 * append is gated only by m_IsWriteFile, not by the threshold, so the file also gets messages the
 * console drops. dumpSystemLogToFile separately starts a logcat process that writes the system log
 * into LOG_PATH.
 */
package com.alronix.pettime.utils.log;

import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only static state; callers set m_IsDebug, m_IsWriteFile and m_Selected_Log_Type before
 * logging, because each level method reads them again on every call.
 */
public class LogUtils {
    /** Enable log debug switch */
    public static boolean m_IsDebug;

    /** Switch of writing log to file */
    public static boolean m_IsWriteFile;

    /** Log level - fatal*/
    public static final short LOG_LEVEL_FATAL = 0;

    /** Log level - error */
    public static final short LOG_LEVEL_ERROR = 1;

    /** Log level - warn */
    public static final short LOG_LEVEL_WARN = 2;

    /** Log level - info */
    public static final short LOG_LEVEL_INFO = 3;

    /** Log level - verbose */
    public static final short LOG_LEVEL_VERBOSE = 4;

    /** Log level - debug */
    public static final short LOG_LEVEL_DEBUG = 5;

    /** Log level - trace */
    public static final short LOG_LEVEL_TRACE = 6;

    /** Default setting, Log level is error */
    public static short m_Selected_Log_Level = LOG_LEVEL_ERROR;

    //=========Log type =========//
    /** Log type - default: android standard log api*/
    public static final short LOG_TYPE_DEFAULT = 1;

    /** Log type - log4j*/
    public static final short LOG_TYPE_LOG4J = 0;

    /** Default Log Type: LOG_TYPE_DEFAULT
     * ~ android standard log api */
    public static short m_Selected_Log_Type = LOG_TYPE_DEFAULT;

    /** Log file saved path */
    public static final String LOG_PATH = "/sdcard/ipg_log/";

    /** To append log to this file */
    public static final String LOG_FILE = "iPuppyGo_log.txt";

    /**
     * Shared output target, created on the first getInstance call and reused afterwards; a later
     * change to m_Selected_Log_Type changes which interface method the level methods pick, but not
     * which object receives the call.
     */
    private static LogInterface m_aLogInstance;

    /**
     * Both known type values produce a DefaultLog, and the LOG4J branch also emits a warning
     * through it right after creation. If m_Selected_Log_Type holds any other value, the field
     * stays null and null is returned.
     */
    public static LogInterface getInstance() {
        if (m_aLogInstance == null) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                m_aLogInstance = new DefaultLog();
                m_aLogInstance.w( getLogInfoString(LOG_LEVEL_WARN), "Warning: Log4J not implemented !");
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                m_aLogInstance = new DefaultLog();
            }
        }
        return m_aLogInstance;
    }

    /**
     * Called at the start of every level method, so any value assigned directly to
     * m_Selected_Log_Level is overwritten: m_IsDebug true gives DEBUG (5), false gives ERROR (1).
     * Even with DEBUG the threshold stays below TRACE (6), so trace messages never reach the
     * console through this path.
     */
    public static void checkLogLevel() {
        if (m_IsDebug) {
            m_Selected_Log_Level = LOG_LEVEL_DEBUG;
        } else {
            m_Selected_Log_Level = LOG_LEVEL_ERROR;
        }
    }

    /**
     * Builds the level flag and call-site prefix (class, method, line) for a log line.
     */
    public static String getLogInfoString(short logLevel) {
        // Frame index 4 is taken as the application caller, which holds when exactly one LogUtils
        // level method lies between that caller and this method. When it is called from elsewhere,
        // such as directly from getInstance, the reported frame shifts. The class name is cut
        // after its last dot, so a.b.MainActivity becomes MainActivity.
        String aClassFullName = Thread.currentThread().getStackTrace()[4].getClassName();
        String aClassName = aClassFullName.substring(aClassFullName.lastIndexOf(".") + 1);
        String aMethodName = Thread.currentThread().getStackTrace()[4].getMethodName();
        int aLineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();

        // Levels outside 0 to 6 fall to the default branch and leave the flag empty, so the prefix
        // then starts directly with the class name.
        String aLevelFlag = "";
        switch (logLevel) {
            case LOG_LEVEL_FATAL:
                aLevelFlag = "###### F-";
                break;
            case LOG_LEVEL_ERROR:
                aLevelFlag = "##### E-";
                break;
            case LOG_LEVEL_WARN:
                aLevelFlag = "#### W-";
                break;
            case LOG_LEVEL_INFO:
                aLevelFlag = "### I-";
                break;
            case LOG_LEVEL_VERBOSE:
                aLevelFlag = "### V-";
                break;
            case LOG_LEVEL_DEBUG:
                aLevelFlag = "### D-";
                break;
            case LOG_LEVEL_TRACE:
                aLevelFlag = "### T-";
                break;
            default:
                break;
        }

        return aLevelFlag + aClassName + "->"+ aMethodName + "("+aLineNumber+") :";
    }

    /**
     * Class-taking overloads pass the class to the interface only for the LOG4J type; for the
     * default type the class is ignored and the computed call-site prefix is sent as the first
     * argument instead.
     */
    public static void t(Class<?> aClass, String messages) {
        checkLogLevel();
        // Level constants rise toward more detail, so a method prints when the threshold is at
        // least its own level; for example a threshold of 1 lets only fatal (0) and error (1)
        // through.
        if (m_Selected_Log_Level >= LOG_LEVEL_TRACE && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().t(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().t(getLogInfoString(LOG_LEVEL_TRACE), messages);
            }
        }

        // Runs independently of the threshold check above, so with m_IsWriteFile set even trace
        // messages go to the file while the console shows only errors. getLogInfoString is called
        // a second time here from the same stack depth, so the file prefix names the same caller
        // as the console prefix.
        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_TRACE) + " : " + messages);
        }
    }

    public static void d(Class<?> aClass, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_DEBUG && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().d(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().d(getLogInfoString(LOG_LEVEL_DEBUG), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_DEBUG) + " : " + messages);
        }
    }

    public static void v(Class<?> aClass, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_VERBOSE && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().v(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().v(getLogInfoString(LOG_LEVEL_VERBOSE), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_VERBOSE) + " : " + messages);
        }
    }

    public static void i(Class<?> aClass, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_INFO && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().i(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().i(getLogInfoString(LOG_LEVEL_INFO), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_INFO) + " : " + messages);
        }
    }

    public static void w(Class<?> aClass, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_WARN && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().w(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().w(getLogInfoString(LOG_LEVEL_WARN), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_WARN) + " : " + messages);
        }
    }

    public static void e(Class<?> aClass, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().e(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_ERROR) + " : " + messages);
        }
    }

    /**
     * Same gating as the other error overloads; the throwable reaches the interface unchanged in
     * both type branches.
     */
    public static void e(Class<?> aClass, String messages, Throwable throwable) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().e(aClass, messages, throwable);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), messages, throwable);
            }
        }

        if (m_IsWriteFile) {
            // Log.getStackTraceString adds the throwable's full trace after a newline, so this
            // file entry spans several lines, while the timestamp from appendLog appears only on
            // the first.
            appendLog(getLogInfoString(LOG_LEVEL_ERROR) + " : " + messages + "\n" + Log.getStackTraceString(throwable));
        }
    }

    public static void f(Class<?> aClass, String messages) {
        checkLogLevel();
        // Fatal is level 0, and checkLogLevel only ever sets 1 or 5, so fatal messages always pass
        // this check.
        if (m_Selected_Log_Level >= LOG_LEVEL_FATAL && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().f(aClass, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().f(getLogInfoString(LOG_LEVEL_FATAL), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_FATAL) + " : " + messages);
        }
    }

    /**
     * Tag-taking overloads follow the same pattern as the Class ones: the tag reaches the
     * interface only in the LOG4J branch, and the default branch replaces it with the call-site
     * prefix.
     */
    public static void t(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_TRACE && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().t(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().t(getLogInfoString(LOG_LEVEL_TRACE), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_TRACE) + " : " + messages);
        }
    }

    public static void d(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_DEBUG && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().d(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().d(getLogInfoString(LOG_LEVEL_DEBUG), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_DEBUG) + " : " + messages);
        }
    }

    public static void v(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_VERBOSE && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().v(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().v(getLogInfoString(LOG_LEVEL_VERBOSE), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_VERBOSE) + " : " + messages);
        }
    }

    public static void i(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_INFO && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().i(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().i(getLogInfoString(LOG_LEVEL_INFO), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_INFO) + " : " + messages);
        }
    }

    public static void w(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_WARN && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().w(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().w(getLogInfoString(LOG_LEVEL_WARN), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_WARN) + " : " + messages);
        }
    }

    public static void e(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().e(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_ERROR) + " : " + messages);
        }
    }

    public static void e(String tag, String messages, Throwable throwable) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().e(tag, messages, throwable);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), messages, throwable);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_ERROR) + " : " + messages + "\n" + Log.getStackTraceString(throwable));
        }
    }

    public static void f(String tag, String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_FATAL && filterPackageOrClassName()) {
            if (LOG_TYPE_LOG4J == m_Selected_Log_Type) {
                getInstance().f(tag, messages);
            } else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
                getInstance().f(getLogInfoString(LOG_LEVEL_FATAL), messages);
            }
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_FATAL) + " : " + messages);
        }
    }

    /**
     * Message-only overloads skip the type check and always send the call-site prefix as the first
     * argument, whatever m_Selected_Log_Type holds.
     */
    public static void t(String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_TRACE && filterPackageOrClassName()) {
            getInstance().t(getLogInfoString(LOG_LEVEL_TRACE), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_TRACE) + " : " + messages);
        }
    }

    public static void d(String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_DEBUG && filterPackageOrClassName()) {
            getInstance().d(getLogInfoString(LOG_LEVEL_DEBUG), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_DEBUG) + " : " + messages);
        }
    }

    public static void v(String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_VERBOSE && filterPackageOrClassName()) {
            getInstance().v(getLogInfoString(LOG_LEVEL_VERBOSE), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_VERBOSE) + " : " + messages);
        }
    }

    public static void i(String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_INFO && filterPackageOrClassName()) {
            getInstance().i(getLogInfoString(LOG_LEVEL_INFO), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_INFO) + " : " + messages);
        }
    }

    public static void w(String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_WARN && filterPackageOrClassName()) {
            getInstance().w(getLogInfoString(LOG_LEVEL_WARN), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_WARN) + " : " + messages);
        }
    }

    public static void e(String messages) {
        checkLogLevel();
        if ( m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
            getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_ERROR) + " : " + messages);
        }
    }

    public static void e(String messages, Throwable throwable) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
            getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), messages, throwable);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_ERROR) + " : " + messages);
        }
    }

    public static void f(String messages) {
        checkLogLevel();
        if (m_Selected_Log_Level >= LOG_LEVEL_FATAL && filterPackageOrClassName()) {
            getInstance().f(getLogInfoString(LOG_LEVEL_FATAL), messages);
        }

        if (m_IsWriteFile) {
            appendLog(getLogInfoString(LOG_LEVEL_FATAL) + " : " + messages);
        }
    }

    /**
     * Filter package or class name; currently no filtering is applied.
     * @return always true.
     */
    public static boolean filterPackageOrClassName() {
        // Because this returns true, the threshold alone decides whether the console output
        // happens.
        return true;
    }

    /**
     * Append log into file.
     * Does nothing on Android 29 and above.
     *
     * @param msg The log information needs append to file.
     */
    public static void appendLog(String msg) {
        // The version check runs before any File object or formatter is built, so on these
        // versions a file-enabled call costs only the prefix and message concatenation its caller
        // already did.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Exit if Android Version >= 29
            return;
        }
        // A new formatter is built on each call; the pattern gives year-month-day
        // hour:minute:second.millis, and it is joined to the message with " : ".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        File aPathDir = new File(LOG_PATH);
        File aLogFile = new File(LOG_PATH + LOG_FILE);

        try {
            if (!aPathDir.exists()) {
                // mkdir creates only the last directory of LOG_PATH, and its boolean result is
                // only logged. If creation fails, the code still continues, and the writer below
                // then raises an IOException that is printed and swallowed.
                Log.i("LogUtils", "### Create Log Dir(" + LOG_PATH + "), isOK=" + aPathDir.mkdir());
            }
            // createNewFile is not strictly needed for the write, since FileWriter also creates a
            // missing file; a failure here is printed, and the method still goes on to the writer.
            if (!aLogFile.exists()) {
                try {
                    aLogFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The FileWriter opens in append mode, so entries build up across calls and across
            // runs. The try-with-resources block flushes and closes the writer after each single
            // line, so the entry is in the file before the method returns. Both this catch and the
            // outer one print and swallow their exception, so a file problem never reaches the
            // caller of a level method.
            try (
                BufferedWriter bw = new BufferedWriter(
                        new FileWriter(aLogFile, true))) {
                bw.append(sdf.format(new Date()) + " : " + msg);
                bw.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dump android log to file.
     *
     * @param logFilePathName The dump log file name, saved under LOG_PATH.
     * @return Runtime's process.
     */
    public static Process dumpSystemLogToFile(String logFilePathName) {
        // Stays null when exec throws, and that null is returned. The command asks logcat to
        // rotate the output file every 5000 KB, keep at most 4 rotated files and use the time
        // format. Without -d, logcat keeps streaming, so the returned process keeps writing until
        // the caller destroys it.
        Process aProcess = null;
        try {
            /* [option]
               -r <kbytes> : Rotate log every kbytes. (Requires -f)
               -v <format> : Sets the log print format, where <format> is one of:
                             brief / process / tag / thread / raw / time / threadtime / long 
               -n <count> : Sets the maximum number of rotated logs to <count>. (Requires -r) 
               -f <filename> : Writes log message output to <filename>.
            */
            aProcess = Runtime.getRuntime().exec("logcat -r 5000 -v time -n " + 4 + " -f " + (LOG_PATH + logFilePathName));
            // Goes through i, so it reaches the console only when the threshold is at least INFO
            // (3), which with checkLogLevel means only when m_IsDebug is true; it still reaches
            // the file when m_IsWriteFile is set.
            i("@@@@ dumpSystemLogToFile(): fileName="+(LOG_PATH + logFilePathName)+", process=" + aProcess);
        } catch (Exception e) {
            // Goes through the error overload, so the failure reaches the console whatever
            // m_IsDebug holds. The exception's message is passed as the message text and may be
            // null.
            e(e.getMessage(), e);
        }
        // The caller owns the returned process and must keep a reference to it in order to stop
        // the dump later.
        return aProcess;
    }
}

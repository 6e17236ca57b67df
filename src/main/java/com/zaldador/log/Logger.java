/*
 * Routes leveled, printf-style log calls to each registered LogWriter: a logcat writer and an
 * in-memory ring buffer that can be drained as bytes. The static initializer registers both
 * writers once. log drops any call below MIN_LEVEL before any formatting, so verbose messages
 * reach neither writer. Each writer formats with String.format itself, so a bad format string
 * throws from inside the writer loop, after earlier writers have already run.
 */
package com.zaldador.log;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class Logger {
    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARN = 4;
    private static final int ERROR = 5;

    private static List<LogWriter> loggers = new ArrayList<LogWriter>();
    /**
     * Levels run from VERBOSE 1 to ERROR 5, and with DEBUG as the floor only verbose calls are
     * filtered out.
     */
    private static final int MIN_LEVEL = DEBUG;
    private static BufferedLogger bufferedLogger;
    static {
        loggers.add(new LogcatLogger());
        // Kept in a field as well as in the list, so getBufferedLogger hands out the same buffer
        // that log fills.
        loggers.add(bufferedLogger = new BufferedLogger());
    }

    public static BufferedLogger getBufferedLogger() {
        return bufferedLogger;       
    }
    
    public static void verbose(String format, Object... args) {
        log(VERBOSE, format, args);
    }

    public static void debug(String format, Object... args) {
        log(DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        log(INFO, format, args);
    }

    public static void warn(String format, Object... args) {
        log(WARN, format, args);
    }

    public static void error(String format, Object... args) {
        log(ERROR, format, args);
    }
    
    public static void error(Throwable e, String format, Object... args) {
        log(ERROR, e, format, args);
    }
    
    public static void discard(String message) {
        //discard log 
    }
    
    public static void discardLine(String line) {
        //do nothing 
    }
    
    private static void log(int logLevel, String format, Object... args) {
        log(logLevel, null, format, args);
    }

    private static void log(int logLevel, Throwable e, String format, Object... args) {
        if (logLevel >= MIN_LEVEL) {
            for (LogWriter logger : loggers) {
                logger.write(logLevel, e, format, args);
            }
        }
    }

    interface LogWriter {
        public void write(int logLevel, Throwable e, String message, Object... args);
    }
    
    public static class BufferedLogger implements LogWriter {
        private static final int MAX_LINES = 1000;
        private List<String> lines = new LinkedList<String>();
        
        @Override
        public synchronized void write(int logLevel, Throwable e, String format, Object... args) {
            // Level and throwable are ignored here; only the formatted text is buffered.
            String line = String.format(format, args);
            if (lines.size() >= MAX_LINES) {
                lines.remove(0);
            }
            lines.add(line);
        }
        
        /**
         * Joins all lines with CRLF after each, encodes them with the platform default charset and
         * empties the buffer, so lines "a" and "b" give six bytes. Being synchronized with write,
         * no line is lost between the copy and the clear.
         */
        public synchronized byte[] drain() {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            PrintWriter writer = new PrintWriter(out);
            for (String line : lines) {
                writer.print(line);
                writer.print("\r\n");
            }
            // Closing flushes the PrintWriter's buffered characters into the byte stream; without
            // it toByteArray could return fewer bytes.
            writer.close();
            lines.clear();
            return out.toByteArray();
        }
    }
    
    static class NullLogger implements LogWriter {
        @Override
        public void write(int logLevel, Throwable e, String format, Object... args) {
            //do nothing 
        }
    }

    static class LogcatLogger implements LogWriter {
        @Override
        public void write(int logLevel, Throwable e, String format, Object... args) {
            String tag = "zaldador";
            String message = String.format(format, args);
            if (e != null) {
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                // The newline separates message from trace only when there is message text, so an
                // empty format yields just the stack trace.
                if (message.length() != 0) {
                    message += "\n";
                }
                message += stringWriter.toString();
            }
            // Levels outside 1 to 5 match no case and are written nowhere.
            switch (logLevel) {
                case VERBOSE:
                    Log.v(tag, message);
                    break;
                case DEBUG:
                    Log.d(tag, message);
                    break;
                case INFO:
                    Log.i(tag, message);
                    break;
                case WARN:
                    Log.w(tag, message);
                    break;
                case ERROR:
                    Log.e(tag, message);
                    break;
            }
        }
    }

}

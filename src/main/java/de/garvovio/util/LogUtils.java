/*
 * Logs a throwable together with its cause chain, writing each cause as a separate FINER record
 * before the main record, and recognizes those cause records afterwards. Cause lookup goes beyond
 * getCause to SAXException's wrapped exception and, through reflection, to the servlet and faces
 * exception types when they can be loaded. The static initializer resolves those types once and
 * leaves them null when absent.
 */
package de.garvovio.util;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class LogUtils {

    /**
     * Null when the servlet API cannot be loaded; getCause tests this before it uses
     * rootCauseMethod.
     */
    private static final Class<?> servletException;

    private static final Method rootCauseMethod;

    private static final Class<?> facesException;

    private static final Method facesCauseMethod;

    static {
        Class<?> c;
        Method m;
        try {
            // Any lookup failure, such as a missing class or method, leaves both the class and its
            // method null, so neither API is required at runtime.
            c = Class.forName("javax.servlet.ServletException");
            m = c.getDeclaredMethod("getRootCause", (Class[]) null);
        } catch (Exception e) {
            c = null;
            m = null;
        }
        servletException = c;
        rootCauseMethod = m;
        try {
            c = Class.forName("javax.faces.FacesException");
            m = c.getDeclaredMethod("getCause", (Class[]) null);
        } catch (Exception e) {
            c = null;
            m = null;
        }
        facesException = c;
        facesCauseMethod = m;
    }

    public static void logp(Logger logger, Level level, String className, String methodName, String message, Throwable t) {
        if (t != null) {
            // log the chain of causes first
            logCause(logger, className, methodName, t);
        }
        // The main record comes after all cause records, so a reader sees the innermost cause
        // first.
        logger.logp(level, className, methodName, message, t);
    }

    private static void logCause(Logger logger, String className, String methodName, Throwable t) {
        Throwable cause = getCause(t);
        if (cause == null) {
            return;
        }
        // Recursing before logging puts deeper causes earlier: for A caused by B caused by C, the
        // records are C, then B, then A from logp.
        logCause(logger, className, methodName, cause);   // recursion with cause
        logger.logp(Level.FINER, className, methodName, "Cause of the next exception", cause);
    }

    public static Throwable getCause(Throwable t) {
        // The standard cause wins; the type-specific fallbacks are tried in order only when it is
        // null, and a failing reflective call just falls through to the next check.
        Throwable cause = t.getCause();
        if (cause != null) {
            return cause;
        }
        // for SAXException
        if (t instanceof SAXException) {
            cause = ((SAXException) t).getException();
            if (cause != null) {
                return cause;
            }
        }
        // for ServletException
        if (servletException != null && servletException.isInstance(t)) {
            try {
                cause = (Throwable) rootCauseMethod.invoke(t, (Object[]) null);
                if (cause != null) {
                    return cause;
                }
            } catch (Exception e) {
            }
        }
        // for FacesException
        if (facesException != null && facesException.isInstance(t)) {
            try {
                cause = (Throwable) facesCauseMethod.invoke(t, (Object[]) null);
                if (cause != null) {
                    return cause;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static boolean isCauseRecord(LogRecord record) {
        // Must match exactly the level and message that logCause uses, or cause records will not
        // be recognized.
        return record.getThrown() != null && Level.FINER.equals(record.getLevel()) && "Cause of the next exception".equals(record.getMessage());
    }
}

package com.caldazo.log;

import org.apache.log4j.Level;

/**
 * The levels a GenericLogger accepts: log4j's own INFO, WARN, ERROR and FATAL, and four finer
 * debug levels below DEBUG, whose numbers are the thresholds GenericLogger's debugN methods test.
 */
public class LoggingLevel extends Level
{
    private static final long serialVersionUID = 1L;

    /**
     * A message logs when its level is at or above the threshold: with DEBUG2 (8000) set, DEBUG1
     * at 9000 logs and DEBUG3 at 7000 does not. All four map to syslog severity 7, debug.
     */
    public static final LoggingLevel DEBUG1 = new LoggingLevel(9000, "DEBUG1", 7);
    public static final LoggingLevel DEBUG2 = new LoggingLevel(8000, "DEBUG2", 7);
    public static final LoggingLevel DEBUG3 = new LoggingLevel(7000, "DEBUG3", 7);
    public static final LoggingLevel DEBUG4 = new LoggingLevel(6000, "DEBUG4", 7);

    /**
     * These hide log4j's Level fields of the same names, so LoggingLevel.INFO is a LoggingLevel.
     */
    public static final LoggingLevel INFO = new LoggingLevel(Level.INFO_INT, "INFO", 6);
    public static final LoggingLevel WARN = new LoggingLevel(Level.WARN_INT, "WARN", 4);
    public static final LoggingLevel ERROR = new LoggingLevel(Level.ERROR_INT, "ERROR", 3);
    public static final LoggingLevel FATAL = new LoggingLevel(Level.FATAL_INT, "FATAL", 0);

    protected LoggingLevel(int level, String levelName, int syslogEquivalent)
    {
        super(level, levelName, syslogEquivalent);
    }
}

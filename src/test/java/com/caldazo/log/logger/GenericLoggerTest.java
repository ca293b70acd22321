/*
 * Exercises GenericLogger's debug levels and message-code logging. Each test's logger writes its
 * output, as level and message only, into one StringWriter that the test reads back.
 */
package com.caldazo.log.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldazo.log.LoggingLevel;

import java.io.StringWriter;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class GenericLoggerTest
{
    private final StringWriter out = new StringWriter();

    private GenericLogger logger(String name)
    {
        GenericLogger logger = (GenericLogger)GenericLogger.getLogger(name);
        // With additivity off, parent appenders do not also receive these events, so out holds
        // only what this logger wrote.
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), out));
        return logger;
    }

    @Test
    public void debugLevelsBelowTheSetOneStaySilent()
    {
        GenericLogger logger = logger("test.levels");
        // This line is absent from the expected text, so the default level drops debug1.
        logger.debug1("before");
        logger.setLoggingLevel(LoggingLevel.DEBUG2);
        logger.debug1("one");
        logger.debug2("two");
        logger.debug3("three");
        logger.debug4("four");
        // Carriage returns are stripped so the comparison holds whatever line separator %n
        // produces.
        assertEquals("DEBUG1 one\nDEBUG2 two\n", out.toString().replace("\r", ""));
    }

    @Test
    public void debugIsEnabledAtTheDebugLevel()
    {
        GenericLogger logger = logger("test.debug");
        assertTrue(logger.isDebugEnabled());
        logger.setLoggingLevel(LoggingLevel.INFO);
        assertFalse(logger.isDebugEnabled());
    }

    @Test
    public void messageCodesAreReadFromTheBundleAtTheBaseCode()
    {
        GenericLogger logger = logger("test.bundle");
        logger.setResourceBundleName("com.caldazo.log.logger.TestMessages");
        // With base code 1000, code 5 is looked up as 1005 and code 6 as 1006. Code 6 returns the
        // fallback text naming 1006, so the bundle gave no text for it.
        logger.setBaseCode(1000);
        assertEquals("Cell C7 is down", logger.warn(5, new Object[] { "C7" }));
        assertEquals("Message Code : 1006 Parameters : x:", logger.error(6, new Object[] { "x" }));
        String logged = out.toString();
        assertTrue(logged, logged.startsWith("WARN Cell C7 is down"));
        assertTrue(logged, logged.contains("ERROR Message Code : 1006 Parameters : x:"));
    }

    @Test
    public void withoutABundleTheCodeAndParametersAreLogged()
    {
        GenericLogger logger = logger("test.nobundle");
        // Without a bundle, each parameter is printed followed by a colon, and the Integer 7
        // prints as 7. With no parameters, the "Parameters" part is left out entirely.
        assertEquals("Message Code : 7 Parameters : a:7:", logger.fatal(7, new Object[] { "a", Integer.valueOf(7) }));
        assertEquals("Message Code : 8", logger.warn(8));
        assertEquals("FATAL Message Code : 7 Parameters : a:7:\nWARN Message Code : 8\n", out.toString().replace("\r", ""));
    }
}

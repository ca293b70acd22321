package com.caldazo.log.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Makes the loggers that log4j creates through GenericLogger's getters GenericLoggers.
 */
public class GenericLoggerFactory implements LoggerFactory
{
    public Logger makeNewLoggerInstance(String name)
    {
        // log4j calls this only for a name it holds no logger for yet.
        return new GenericLogger(name);
    }
}

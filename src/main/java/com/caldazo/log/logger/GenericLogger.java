package com.caldazo.log.logger;

import com.caldazo.log.LoggingLevel;
import com.caldazo.log.spi.CTLogger;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Logger that adds finer debug levels and message-code based logging, where
 * message codes are looked up in a resource bundle relative to a base code.
 */
public class GenericLogger extends Logger implements CTLogger
{

    /**
     * The name of this class, as a FQCN
     */
    private static final String FQCN = GenericLogger.class.getName();

    /**
     * Loggers obtained through the static getters below are built by this factory; setFactory can
     * replace it but never with null.
     */
    private static LoggerFactory factory            = new GenericLoggerFactory();

    public static final String   ROOT               = "root";

    public static final String   EMPTY_STRING       = "";

    public static final int      DEFAULT_BASE       = 0;

    /**
     * Own threshold, separate from the inherited log4j level. It is only changed through
     * setLoggingLevel, so the debugN checks read this value, not a level inherited from a parent.
     */
    private int                  level              = Level.DEBUG_INT;

    /**
     * Zero means no base of its own. getResourceBundle then takes the base from the nearest
     * GenericLogger ancestor that has one.
     */
    private int                  baseCode           = DEFAULT_BASE;

    private String               resourceBundleName = null;

    /**
     * Set after the first load attempt, whether or not the bundle was found, so a missing bundle
     * is not looked up again on every call.
     */
    private boolean              resourceBundleLoaded = false;

    /**
     * Creates a logger with the specified name
     * 
     * @param name
     *            the name of this logger
     */
    public GenericLogger(String name)
    {

        super(name);

    }

    /**
     * Keeps the log4j level and the local threshold in step; a null priority leaves both
     * unchanged.
     */
    public synchronized void setLoggingLevel(LoggingLevel priority)
    {
    	if (priority == null) return;
        super.setLevel(priority);
        level = priority.toInt();
    }

    public void setBaseCode(int baseCode)
    {
        this.baseCode = baseCode;
    }

    /**
     * Set the priority of this logger.
     * <p>
     * The priority must be a {@link LoggingLevel}; a <code>null</code>
     * priority is ignored.
     */
    public void setLevel(Level priority)
    {
    	setLoggingLevel((LoggingLevel)priority);
    }

    public void debug1(Object message)
    {
        // At the default threshold of DEBUG_INT, no debugN message is written until a finer
        // level is set.
        if (!isDebugEnabled()) return;
        // Each finer debug level needs a lower threshold: 9000 for debug1, down to 6000 for
        // debug4. A logger set to 7000 writes debug1 to debug3 but not debug4.
        if (level <= LoggingLevel.DEBUG1.toInt())
        {
            // FQCN is passed so log4j reports the caller's location, not a line in this class.
            super.forcedLog(FQCN, LoggingLevel.DEBUG1, message, null);
        }
    }

    public void debug1(String message, Throwable exception)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG1.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG1, message, exception);
        }
    }

    /**
     * Allow the logging of debug level 2 level messages
     * 
     * @param message Message to be logged
     */
    public void debug2(Object message)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG2.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG2, message, null);
        }
    }

    /**
     * Allow the logging of debug level 2 level messages
     * 
     * @param message Message to be logged
     * @param exception Throwable instance to be printed
     */
    public void debug2(String message, Throwable exception)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG2.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG2, message, exception);
        }
    }

    /**
     * Allow the logging of debug level 3 level messages
     * 
     * @param message Message to be logged
     */
    public void debug3(Object message)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG3.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG3, message, null);
        }
    }

    /**
     * Allow the logging of debug level 3 level messages
     * 
     * @param message Message to be logged
     * @param exception Throwable instance to be printed
     */
    public void debug3(String message, Throwable exception)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG3.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG3, message, exception);
        }
    }

    /**
     * Allow the logging of debug level 4 level messages
     * 
     * @param message Message to be logged
     */
    public void debug4(Object message)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG4.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG4, message, null);
        }
    }

    /**
     * Allow the logging of debug level 4 level messages
     * 
     * @param message Message to be logged
     * @param exception Throwable instance to be printed
     */
    public void debug4(String message, Throwable exception)
    {
        if (!isDebugEnabled()) return;
        if (level <= LoggingLevel.DEBUG4.toInt())
        {
            super.forcedLog(FQCN, LoggingLevel.DEBUG4, message, exception);
        }
    }

    /**
     * Perform a general trace of what is being done in the logged code
     * @param message Message to be logged
     */
    public void trace(Object message)
    {
        // Only the repository-wide disable is checked here; the logger's effective level is not.
        if (repository.isDisabled(Level.INFO_INT)) return;
        super.forcedLog(FQCN, LoggingLevel.INFO, message, null);
    }

    /** 
     * @param key
     * @return The message to be logged
     */
    public String trace(int key)
    {
    	// Stays empty when INFO is disabled or below the effective level, so callers get "" rather
    	// than the message.
    	String localisedMessage = EMPTY_STRING;
        if (repository.isDisabled(Level.INFO_INT)) return localisedMessage;
        if (LoggingLevel.INFO.isGreaterOrEqual(getEffectiveLevel()))
        {
            localisedMessage = localise(key, null);
            super.forcedLog(FQCN, LoggingLevel.INFO, localisedMessage, null);
        }
        return localisedMessage;
    }

    /** 
     * @param key Key for resource bundle
     * @param objs Array of objs for parametised message 
     * @return The message to be logged 
     */
    public String trace(int key, Object[] objs)
    {
    	String localisedMessage = EMPTY_STRING;
        if (repository.isDisabled(Level.INFO_INT)) return localisedMessage;
        if (LoggingLevel.INFO.isGreaterOrEqual(getEffectiveLevel()))
        {
            localisedMessage = localise(key, objs);
            super.forcedLog(FQCN, LoggingLevel.INFO, localisedMessage, null);
        }
        return localisedMessage;
    }

    /** 
     * Basic message warn level logger
     * 
     * @param o
     */
    public void warn(Object o)
    {

        // The warn, error and fatal methods call forcedLog directly, so they write whatever level
        // this logger has.
        super.forcedLog(FQCN, LoggingLevel.WARN, o, null);
    }

    /**
     * Basic warn message from a message code
     * 
     * @param messageKey
     * @return warning message from resourceBundle
     */
    public String warn(int messageKey)
    {

    	String localisedMessage = localise(messageKey, null);
        super.forcedLog(FQCN, LoggingLevel.WARN, localisedMessage, null);

        return localisedMessage;
    }

    /** 
     * @param messageKey
     * @param objs
     * @return parsed message from resourceBundle
     */
    public String warn(int messageKey, Object[] objs)
    {

    	String localisedMessage = localise(messageKey, objs);

        // A failure while writing is printed to the console instead of being thrown, and the
        // message is still returned.
        try
        {
            super.forcedLog(FQCN, LoggingLevel.WARN, localisedMessage, null);
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
            System.out.println("Error while logging: " + t.getMessage());
        }

        return localisedMessage;
    }

    /**
     * Get the exception and message to be logged at warn level
     * 
     * @param messageKey
     * @param ex
     * @return the localised message for messageKey
     */
    public String warn(int messageKey, Throwable ex)
    {

    	String localisedMessage = localise(messageKey, null);
        super.forcedLog(FQCN, LoggingLevel.WARN, localisedMessage, ex);

        return localisedMessage;
    }

    /**
     * log a message for the warn level, parameterise the message
     * 
     * @param messageKey Identifies the message in the resource bundle
     * @param objs Objects to parameterise the message
     * @param ex
     * @return the parameterised localised message for messageKey
     */
    public String warn(int messageKey, Object[] objs, Throwable ex)
    {

    	String localisedMessage = localise(messageKey, objs);
        super.forcedLog(FQCN, LoggingLevel.WARN, localisedMessage, ex);

        return localisedMessage;
    }

    /**
     * Log exception at warn level
     * 
     * @param ex
     */
    public void warn(Throwable ex)
    {
        super.forcedLog(FQCN, LoggingLevel.WARN, EMPTY_STRING, ex);
    }

    /**
     * Log error message at error level
     * 
     * @param messageKey
     * @return the error message looked up from resource bundle
     */
    public String error(int messageKey)
    {
    	String localisedMessage = localise(messageKey, null);
        super.forcedLog(FQCN, LoggingLevel.ERROR, localisedMessage, null);
        return localisedMessage;
    }

    /**
     * log parameterise error message from resource bundle
     * 
     * @param messageKey
     * @param objs
     * @return parameterised error message 
     */
    public String error(int messageKey, Object[] objs)
    {
        String localisedMessage = localise(messageKey, objs);
        super.forcedLog(FQCN, LoggingLevel.ERROR, localisedMessage, null);
        return localisedMessage;
    }

    /**
     * Print error message at error level
     * 
     * @param messageKey
     * @param ex
     * @return the localised message
     */
    public String error(int messageKey, Throwable ex)
    {
    	String localisedMessage = localise(messageKey, null);
        super.forcedLog(FQCN, LoggingLevel.ERROR, localisedMessage, ex);
        return localisedMessage;
    }

    /**
     * error level message
     * 
     * @param messageKey
     * @param objs
     * @param ex
     * @return parameterised message from resource bundle
     */
    public String error(int messageKey, Object[] objs, Throwable ex)
    {
        String localisedMessage = localise(messageKey, objs);
        super.forcedLog(FQCN, LoggingLevel.ERROR, localisedMessage, ex);
        return localisedMessage;
    }

    /**
     * Logs error for an exception
     * 
     * @param ex
     */
    public void error(Throwable ex)
    {
        super.forcedLog(FQCN, LoggingLevel.ERROR, EMPTY_STRING, ex);
    }

    /**
     * Logs fatal error based on message code and returns the message logged
     * 
     * @param messageKey
     * @return fatal error message looked up from resourceBundle
     */
    public String fatal(int messageKey)
    {
    	String localisedMessage = localise(messageKey, null);
        super.forcedLog(FQCN, LoggingLevel.FATAL, localisedMessage, null);
        return localisedMessage;
    }

    public String fatal(int messageKey, Object[] objs)
    {
        String localisedMessage = localise(messageKey, objs);
        super.forcedLog(FQCN, LoggingLevel.FATAL, localisedMessage, null);
        return localisedMessage;
    }

    /**
     * Logs fatal error based on message code and returns the message logged
     * 
     * @param messageKey
     * @param ex
     * @return fatal error message looked up from resourceBundle
     */
    public String fatal(int messageKey, Throwable ex)
    {
    	String localisedMessage = localise(messageKey, null);
        super.forcedLog(FQCN, LoggingLevel.FATAL, localisedMessage, ex);
        return localisedMessage;
    }

    /**
     * Message code based and parameterised localised fatal error
     * 
     * @param messageKey
     * @param objs
     * @param ex
     * @return fatal error message looked up from resourceBundle
     */
    public String fatal(int messageKey, Object[] objs, Throwable ex)
    {
        String localisedMessage = localise(messageKey, objs);
        super.forcedLog(FQCN, LoggingLevel.FATAL, localisedMessage, ex);
        return localisedMessage;
    }

    /**
     * Log a Throwable at fatal level
     * 
     * @param ex
     */
    public void fatal(Throwable ex)
    {
        super.forcedLog(FQCN, LoggingLevel.FATAL, EMPTY_STRING, ex);
    }

    public boolean isDebugEnabled()
    {
        // DEBUG_INT and below; each debugN method then tests its own finer threshold.
        return level <= Level.DEBUG_INT;
    }

    public boolean isEnabledFor(Level priority)
    {
    	// special case for null priority
    	if (priority == null) {
    		return false;
    	}
        return priority.isGreaterOrEqual(super.getEffectiveLevel());
    }

    /**
     * Allow more fine grained logging of debug levels in local instances of the
     * loggers
     * 
     * @return The boolean state of the logger
     */
    public boolean isDebug1On()
    {
        return level <= LoggingLevel.DEBUG1.toInt();
    }

    /**
     * Allow more fine grained logging of debug levels in local instances of the
     * loggers
     * 
     * @return The boolean state of the logger
     */
    public boolean isDebug2On()
    {
        return level <= LoggingLevel.DEBUG2.toInt();
    }

    /**
     * Allow more fine grained logging of debug levels in local instances of the
     * loggers
     * 
     * @return The boolean state of the logger
     */
    public boolean isDebug3On()
    {
        return level <= LoggingLevel.DEBUG3.toInt();
    }

    /**
     * Allow more fine grained logging of debug levels in local instances of the
     * loggers
     * 
     * @return The boolean state of the logger
     */
    public boolean isDebug4On()
    {
        return level <= LoggingLevel.DEBUG4.toInt();
    }

    /**
     * Set the factory used to instantiate a logger if one is required
     * 
     * @param factory The logger factory
     */
    public static void setFactory(LoggerFactory factory)
    {
    	if(factory == null) return;
    	
        GenericLogger.factory = factory;
    }

    /**
     * Getter for the appropriate logger
     * 
     * @param name The name of the logger
     * @return The named category
     */
    public static Category getInstance(String name)
    {
        // Goes through the shared factory so the created logger type follows setFactory.
        return Logger.getLogger(name, factory);
    }

    public static Logger getLogger(String name)
    {
        return Logger.getLogger(name, factory);
    }

    public static Logger getLogger(Class clazz)
    {
        return Logger.getLogger(clazz.getName(), factory);
    }

    /** 
     * Take the message code and create a message
     * 
     * @param key Message code, relative to the base code
     * @param objs Array of replaceable objects
     * 
     * @return the localised message
     */
    public String localise(int key, Object[] objs)
    {
        ResourceBundle rb = getResourceBundle();
        // Keys are relative to the base code. With a base of 1000 and key 5, the bundle entry
        // "1005" is read.
        int messageKey = baseCode + key;
        

        // No resource bundle available
        if (rb == null) { return buildNoMessageFound(messageKey, objs); }

        // Returns null for a missing key, which falls back to the code-and-parameters text below.
        final String localisedMessage = super.getResourceBundleString(String.valueOf(messageKey));
        
        // Cannot find the key in the resource bundle
        if (localisedMessage == null) return buildNoMessageFound(messageKey, objs);
        // Need to either return as is, or use the MessageFormat to replace objects in the message
        if (objs == null) return localisedMessage;
        // Arguments fill MessageFormat placeholders, for example {0} and {1}, in the bundle text.
        return MessageFormat.format(localisedMessage, objs);
    }
 
    public void setResourceBundleName(String resourceBundleName){
    	// Only takes effect if it is set before the first getResourceBundle call; later names are
    	// not loaded.
    	this.resourceBundleName = resourceBundleName;
    }
    
    public ResourceBundle getResourceBundle()
    {
          
        // The base is inherited lazily and then stored, so after the first lookup a later change
        // to an ancestor's base is not seen here.
        if (this.baseCode == DEFAULT_BASE)
        {
        	Category currentParent = getParent();
            for (; currentParent != null; currentParent = currentParent.getParent())
            {
                if (currentParent instanceof GenericLogger) {
                    GenericLogger gl = (GenericLogger)currentParent;
                    if (gl.baseCode != DEFAULT_BASE)
                    {
                        setBaseCode(gl.baseCode);
                        break;
                    } 
                }
            }

        } 
        
        if(!this.resourceBundleLoaded){
        	// Without a name, no load is tried, but the loaded flag is still set below.
        	if(this.resourceBundleName != null && this.resourceBundleName.length()>0)
	        try
	        {
	            super.setResourceBundle(ResourceBundle.getBundle(this.resourceBundleName));
	        }
	        catch (MissingResourceException e)
	        { // If there is no ResourceBundle open, then we need to not report
	        }
        	this.resourceBundleLoaded=true;
        }

        // Returns the bundle set on this logger, or log4j's inherited one, or null.
        return super.getResourceBundle();
    }

    /** 
     * @param key
     * @param objs
     * @return the formatted message
     */
    private String buildNoMessageFound(int key, Object[] objs)
    {
        // With key 1005 and parameters {"a", 7}, the text is "Message Code : 1005 Parameters :
        // a:7:".
        StringBuffer message = new StringBuffer();
        message.append("Message Code : ");
        message.append(key);
        if (objs != null)
        {
            message.append(" Parameters : ");
            for (int loop = 0; loop < objs.length; loop++)
            {
                message.append(String.valueOf(objs[loop]));
                message.append(":");
            }
        }
        return message.toString();
    }

    /**
     * Package-level access to forcedLog() for internal logging
     * @param fqcn
     * @param priority
     * @param message
     * @param t
     */
    void output(String fqcn, LoggingLevel priority, Object message, Throwable t)
    {
    	// Writes with no level check, so internal callers decide whether the message is enabled.
    	super.forcedLog(fqcn, priority, message, t);
    }
    
    int getLoggerLevel()
    {
    	return level;
    }
   
}

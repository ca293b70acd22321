package com.caldazo.log.spi;

/**
 * Marks the project's loggers. Callers reach them through their own class, so it declares
 * nothing.
 */
public interface CTLogger
{
}

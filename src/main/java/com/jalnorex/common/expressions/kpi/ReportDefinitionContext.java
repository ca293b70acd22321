package com.jalnorex.common.expressions.kpi;

/**
 * The report a dictionary is working for. A dictionary only keeps it for its caller, so it
 * declares nothing.
 */
public interface ReportDefinitionContext
{
}

package com.jalnorex.common.expressions.kpi;

/**
 * The KPI a dictionary is working for: its name, its field type ("U" for a user-defined KPI)
 * and its expression source.
 */
public interface KPIContext
{
    String getKPITypeName();

    /**
     * Compared with "U" to tell a user-defined KPI.
     */
    String getFieldType();

    String getCalcsource();
}

/*
 * Wraps one KPI cache row as a KPIContext. The field name serves as the KPI type name, and the
 * expression serves as the calculation source.
 */
package com.jalnorex.common.expressions.kpi;

/**
 * A KPI context made from one row of the KPI cache.
 */
public class GenericKPIContext implements KPIContext
{
    private final String fieldName;
    private final String expression;
    private final String fieldType;

    public GenericKPIContext(String fieldName, int vendorId, String expression, String fieldType,
                             String datatype, String fieldAggregator, int fieldId)
    {
        this.fieldName = fieldName;
        this.expression = expression;
        this.fieldType = fieldType;
    }

    public String getKPITypeName()
    {
        return fieldName;
    }

    public String getFieldType()
    {
        return fieldType;
    }

    /**
     * The expression text is returned exactly as it was passed in, unparsed.
     */
    public String getCalcsource()
    {
        return expression;
    }
}

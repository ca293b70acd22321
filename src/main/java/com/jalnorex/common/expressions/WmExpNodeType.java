package com.jalnorex.common.expressions;

/**
 * The type of value a function returns.
 */
public enum WmExpNodeType
{
    NUMBER, STRING, BOOLEAN, DATE;

    /**
     * Reads a type name without regard to case.
     */
    public static WmExpNodeType fromString(String name) throws WmDictionaryException
    {
        // Example: 'number' and 'Number' both give NUMBER. A null or unknown name throws instead
        // of returning null.
        WmExpNodeType[] types = values();
        for (int i = 0; i < types.length; ++i)
            if (types[i].name().equalsIgnoreCase(name))
                return types[i];
        throw new WmDictionaryException("Unknown return type: " + name);
    }
}

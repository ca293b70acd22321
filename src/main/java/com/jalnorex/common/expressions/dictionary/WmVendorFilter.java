package com.jalnorex.common.expressions.dictionary;

/**
 * Chooses the vendors whose KPI calculations a group field keeps; the caller hands it to
 * WmBaseDbDictionary.setVendorFilter.
 */
public interface WmVendorFilter
{
    /**
     * The vendor ids wanted for the entity, or null for all.
     */
    int[] getEntityVendors(int entityId);
}

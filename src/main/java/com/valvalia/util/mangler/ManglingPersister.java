/*
 * Stores and fetches per-context maps from name to mangled name: load fills a caller-supplied map,
 * save writes one, clear drops a context.
 */
package com.valvalia.util.mangler;

import java.util.Map;

public interface ManglingPersister
{
    void load(String ctx, Map mapping) throws PersistenceException;
    void save(String ctx, Map mapping) throws PersistenceException;
    void clear(String ctx) throws PersistenceException;
    
    Map loadVendors() throws PersistenceException;
	Map loadCommonAbbreviations() throws PersistenceException;
}

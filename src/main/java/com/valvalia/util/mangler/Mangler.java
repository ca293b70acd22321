package com.valvalia.util.mangler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Class Mangler implements a mapping between the underlying kpi names and oracle "mangled" varieties.
*/

public final class Mangler
{
	// Keys are "contexts".
	
    private final Map mapping = new HashMap();
    /**
     * Per context, the set of mangled names already handed out, so two different values never
     * receive the same short name.
     */
    private final Map unique = new HashMap();
    /**
     * Per context, only the mappings created since the last load or clear; saveUpdates writes
     * these, not the whole mapping.
     */
    private final Map updateMapping = new HashMap();
    
    private final boolean caseSensitive;
    private final boolean casePreserving;
    private final boolean removingSpaces;
    private final Smasher smasher;

	public Mangler(boolean removingSpaces, boolean caseSensitive, boolean casePreserving)
	{
	    this(new SimpleSmasher(removingSpaces, casePreserving), removingSpaces, caseSensitive, casePreserving);
	}
	
	public Mangler(Smasher smasher, boolean removingSpaces, boolean caseSensitive, boolean casePreserving)
	{
	    this.casePreserving = casePreserving;
	    this.caseSensitive = caseSensitive;
	    this.removingSpaces = removingSpaces;
	    this.smasher = smasher;
	}
	
	public String mangle(String ctx, String value, int maxLength)
	{
	    return mangle(ctx, value, maxLength, smasher);
	}
	
	public String mangle(String ctx, String value, int maxLength, Smasher smasher)
	{
	    if (maxLength < 1)
	        throw new IllegalArgumentException("maxLength");

	    // An empty context is stored under "-" so that it keys the same way in every method.
	    ctx = ctx.length() == 0 ? "-" : ctx;
		// Context and value keys are upper-cased when not case sensitive, so "Abc" and "ABC" share
		// one entry.
		Map innerMapping = (Map)mapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		Map innerUpdateMapping = (Map)updateMapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		
		// Stash value into record, if we haven't seen it. Add it to a list of updates we need to make permanent.
		if (innerMapping == null)
		{
		    innerMapping = new HashMap();
			mapping.put(caseSensitive ? ctx : ctx.toUpperCase(), innerMapping);
		}
		if (innerUpdateMapping == null)
		{
		    innerUpdateMapping = new HashMap();
			updateMapping.put(caseSensitive ? ctx : ctx.toUpperCase(), innerUpdateMapping);
		}
			
		// If we already have it, return it (Assuming length is still within range).
		
		String mangled = (String)innerMapping.get(caseSensitive ? value : value.toUpperCase());
		if (mangled != null)
		{
		    // A cached name longer than the current limit is ignored and a new one is generated
		    // and stored over it.
		    if (mangled.length() <= maxLength)
		        return mangled;
		}

		String smashed = smasher.smash(value, maxLength);
		
		// File it.
		mangled = smashed;
		
		int i = 1;
		
		Set innerUnique = (Set)unique.get(caseSensitive ? ctx : ctx.toUpperCase());
		if (innerUnique == null)
		{
		    innerUnique = new HashSet();
			unique.put(caseSensitive ? ctx : ctx.toUpperCase(), innerUnique);
		}
		
		// Appends _1, _2, ... in hex until the name is free; smashed stays the base so suffixes
		// never stack.
		while (innerUnique.contains(caseSensitive ? mangled : mangled.toUpperCase()))
		    mangled = indexed(smashed, i++, maxLength);
		
		// Stored names are upper-cased when not case sensitive, so the returned value may differ
		// in case from what a later lookup returns.
		innerMapping.put(caseSensitive ? value : value.toUpperCase(), caseSensitive ? mangled : mangled.toUpperCase());
		innerUpdateMapping.put(caseSensitive ? value : value.toUpperCase(), caseSensitive ? mangled : mangled.toUpperCase());
		innerUnique.add(caseSensitive ? mangled : mangled.toUpperCase());
		
		return mangled;
	}
	
	/**
	 * Returns value with "_" and the upper-case hex index, cutting value short so the result fits
	 * in maxLength.
	 */
	private String indexed(String value, int index, int maxLength)
	{
	    // Reduce base to a length that accommodates the suffixed value.
	    // Room reserved for the hex index suffix.

	    int indexLen = Integer.toHexString(index).length();
	    
		// Size needed to accommodate the index as the suffix, plus a 
		// a character for the underscore.
		
		int extra = value.length() + indexLen - maxLength;
		// Example: value of 30 chars, index 1, maxLength 30 gives extra 1 and end 28, so the
		// result is 28 chars + "_1" = 30.
		if (extra >= 0)
		{
			// Reduce name to make position for the index, plus account for underscore.
			int end = value.length() - extra - 1;
			// Thrown when maxLength is too small to keep any of the base before the suffix.
			if (end < 0) throw new IllegalArgumentException("maxLength");

			return value.substring(0, end) + "_" +
				       Integer.toHexString(index).toUpperCase();
		}
			
		// Index won't overrun the value, so just append it, plus an underscore.
		return value + "_" + Integer.toHexString(index).toUpperCase();
	}

	public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public boolean isCasePreserving()
    {
        return casePreserving;
    }

    public boolean isRemovingSpaces()
    {
        return removingSpaces;
    }

    public Smasher getSmasher()
    {
        return smasher;
    }

    /**
     * Replaces whatever this context held in memory, including unsaved updates, with the persisted
     * mapping.
     */
    public void load(String ctx, ManglingPersister persister) throws PersistenceException
	{
	    ctx = ctx.length() == 0 ? "-" : ctx;
		Map map = new HashMap();
		
		persister.load(caseSensitive ? ctx : ctx.toUpperCase(), map);

		clear(caseSensitive ? ctx : ctx.toUpperCase());

		mapping.put(caseSensitive ? ctx : ctx.toUpperCase(), map);
		
		Iterator iter = map.values().iterator();
		// Rebuilt from the loaded values so new names cannot collide with persisted ones.
		Set innerUnique = new HashSet();
		
		while (iter.hasNext())
		    innerUnique.add(iter.next());
		
		unique.put(caseSensitive ? ctx : ctx.toUpperCase(), innerUnique);
	}

	/**
	 * Saves only this context's pending updates; does nothing if there are none. The updates are
	 * not cleared afterwards.
	 */
	public void saveUpdates(String ctx, ManglingPersister persister) throws PersistenceException
	{
	    ctx = ctx.length() == 0 ? "-" : ctx;
		Map mapping = (Map)updateMapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		if (mapping == null) return;
		
		persister.save(caseSensitive ? ctx : ctx.toUpperCase(), mapping);
	}
	
	public void clearPersistence(String ctx, ManglingPersister persister) throws PersistenceException
	{
	    ctx = ctx.length() == 0 ? "-" : ctx;
	    persister.clear(caseSensitive ? ctx : ctx.toUpperCase());
	}

	/**
	 * Keys in updateMapping are already normalized, so the upper-casing here changes nothing.
	 */
	public void saveUpdates(ManglingPersister persister) throws PersistenceException
	{
		Iterator iterator = updateMapping.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String ctx = (String)entry.getKey();
			persister.save(caseSensitive ? ctx : ctx.toUpperCase(), (Map)entry.getValue());
		}
	}
	
	/**
	 * Builds a comma list of "source alias" pairs, with a line break after the 1st, 5th, 9th...
	 * comma. A key with several columns gets each column a new alias from its entity-qualified
	 * name, and the result is regrouped and processed again.
	 */
	public String generateViewColumns(Map kpiColumns, String context)
	{
		StringBuffer colStr = new StringBuffer();
			
		Iterator iter = kpiColumns.entrySet().iterator();
		int colCounter = 0;

		while (iter.hasNext())
		{
			if (colStr.length() > 0) 
			{
				colStr.append(", ");		
					
				if ((colCounter++ % 4) == 0) 
				{
					colStr.append("\n   ");
				}
			}

			Map.Entry entry = (Map.Entry)iter.next();
			List colList = (List)entry.getValue();

			if (colList.size() == 1) 
			{
				KPIColumnDesc col = (KPIColumnDesc)colList.get(0);
				colStr.append(col.getSourceName()).append(" ").append(col.getAlias());
			}
			else
			{
				Map alteredCols = new HashMap();

				int size = colList.size();
				for (int i = 0; i < size; i++)
				{
					KPIColumnDesc col = (KPIColumnDesc)colList.get(i);

					String fullName = col.getFullName();
					String entity = col.getEntityName();

					// Overwrites the column's alias in place, so callers see the new alias.
					col.setAlias(getOracleNameFromFullKPIName(entity + "." + fullName, context));
					List aliasList = (List)alteredCols.get(col.getAlias().toUpperCase());
						
					if (aliasList == null) 
					{
						aliasList = new ArrayList();
						alteredCols.put(col.getAlias().toUpperCase(), aliasList);
					}
					else
					{ 
						// A duplicate alias is reported and takes the first free index suffix, so
						// the regrouped columns are told apart instead of regrouped forever.
						System.out.println("Duplicate col: " + col.getFullName());
						String alias = col.getAlias();
						for (int n = 1; alteredCols.containsKey(alias.toUpperCase()); n++)
							alias = indexed(col.getAlias(), n, 30);
						col.setAlias(alias);
						aliasList = new ArrayList();
						alteredCols.put(alias.toUpperCase(), aliasList);
					}
					    
					aliasList.add(col);
				}
					
				colStr.append(generateViewColumns(alteredCols, context));
			}
		}
		
		return colStr.toString();
	}
	
	/**
	 * Maps "vendor.branch.short" to vendor(3)_branch(10)_short(15), at most 30 chars; a name with
	 * no dot goes to getOracleNameFromKPIName.
	 */
	public String getOracleNameFromFullKPIName(String name, String ctx)
	{
	    ctx = ctx.length() == 0 ? "-" : ctx;
	    Map innerMapping = (Map)mapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		Map innerUpdateMapping = (Map)updateMapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		
		// Stash value into record, if we haven't seen it. Add it to a list of updates we need to make permanent.
		if (innerMapping == null)
		{
		    innerMapping = new HashMap();
			mapping.put(caseSensitive ? ctx : ctx.toUpperCase(), innerMapping);
		}

		if (innerUpdateMapping == null)
		{
		    innerUpdateMapping = new HashMap();
			updateMapping.put(caseSensitive ? ctx : ctx.toUpperCase(), innerUpdateMapping);
		}

		// If we already have it, return it.
		
		String mangled = (String)innerMapping.get(caseSensitive ? name : name.toUpperCase());
		if (mangled != null)
			return mangled;

		String shortName = null;
		String vendor = null;
		String branch = null;

		if (name.indexOf('.') > -1)
		{
			shortName = name.substring(name.lastIndexOf('.') + 1, name.length());
			// With a single dot, the indices meet and branch is the empty string.
			branch = name.substring(Math.min(name.indexOf('.') + 1, name.lastIndexOf('.')), name.lastIndexOf('.'));
			vendor = name.substring(0, name.indexOf('.'));
		}
		else
		{
			return getOracleNameFromKPIName(name, ctx);
		}
		
		String smashedVendor = smasher.smash(vendor, 3);
		String smashedBranch = smasher.smash(branch, 10);
		String smashedShortName = smasher.smash(shortName, 15);
		String smashed = smashedVendor + "_" + smashedBranch + "_" + smashedShortName;
		
		mangled = smashed;

		int i = 1;
		
		Set innerUnique = (Set)unique.get(caseSensitive ? ctx : ctx.toUpperCase());
		if (innerUnique == null)
		{
		    innerUnique = new HashSet();
			unique.put(caseSensitive ? ctx : ctx.toUpperCase(), innerUnique);
		}
		
		while (innerUnique.contains(caseSensitive ? mangled : mangled.toUpperCase()))
		    mangled = indexed(smashed, i++, 30);
		
		innerMapping.put(caseSensitive ? name : name.toUpperCase(), caseSensitive ? mangled : mangled.toUpperCase());
		innerUpdateMapping.put(caseSensitive ? name : name.toUpperCase(), caseSensitive ? mangled : mangled.toUpperCase());
		innerUnique.add(caseSensitive ? mangled : mangled.toUpperCase());
		
		return mangled;
	}

	/**
	 * Takes the part after the last dot, replaces "%" with "PC", drops leading underscores, and
	 * mangles it only when it is over 30 chars.
	 */
	public String getOracleNameFromKPIName(String name, String context)
	{
  		String colAlias = null;
  		
		if (name.indexOf('.') > -1)
			colAlias = name.substring(name.lastIndexOf('.') + 1, name.length());
		else
			colAlias = name;

		colAlias = colAlias.replaceAll("%", "PC");
			
		while (colAlias.startsWith("_")) 
			 colAlias = colAlias.substring(1);
			
		if (colAlias.length() > 30)
			colAlias = mangle(context, colAlias, 30);
			
		return colAlias;
	}

	/**
	 * Match a name against the vendor/kpi contents of the mangler.
	 * 
	 * @param fullName A vendor-dotted name (CISCO.VSC.ElapsedTimeInHours) or just the local name (ElapsedTimeInHours).
	 * @return The mapped name, or null if it cannot be mapped.
	 */
	public String findKPI(String ctx, String fullName)
	{
		// Computed before the context is normalized; getOracleNameFromKPIName may call mangle,
		// which records a mapping for the context.
		String kpiName = getOracleNameFromKPIName(fullName, ctx);
	    ctx = ctx.length() == 0 ? "-" : ctx;
		Map innerMapping = (Map)mapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		if (innerMapping == null)
		    return kpiName;
		
		// If we already have it, we're done.

		String mangled = (String)innerMapping.get(caseSensitive ? fullName : fullName.toUpperCase());
		if (mangled != null)
		    return mangled;
		
		mangled = (String)innerMapping.get(caseSensitive ? kpiName : kpiName.toUpperCase());
		if (mangled != null)
		    return mangled;
		
		// If the name is too long, then we were unable to map it.

		if (kpiName.length() <= 30)
			return kpiName;
		
		// We were unable to map it due to mangling rules.
		
		return null;
	}
	
	public int size(String ctx)
	{
		ctx = ctx.length() == 0 ? "-" : ctx;
		Map map = (Map)mapping.get(caseSensitive ? ctx : ctx.toUpperCase());
		if (map == null)
			return -1;
		
		return map.size();
	}

	public void clearUpdates(String ctx)
	{
	    ctx = ctx.length() == 0 ? "-" : ctx;
		updateMapping.remove(caseSensitive ? ctx : ctx.toUpperCase());
	}
	
	public void clearUpdates()
	{
        updateMapping.clear();
	}
	
	public void clear(String ctx)
	{
	    ctx = ctx.length() == 0 ? "-" : ctx;
	    mapping.remove(caseSensitive ? ctx : ctx.toUpperCase());
	    unique.remove(caseSensitive ? ctx : ctx.toUpperCase());
	    updateMapping.remove(caseSensitive ? ctx : ctx.toUpperCase());
	}

	public void clear()
	{
	    mapping.clear();
	    unique.clear();
	    updateMapping.clear();
	}
}

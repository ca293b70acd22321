package com.valvalia.util.mangler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FieldNameMangler
{
    protected static final String VOWELS = "aeiouAEIOU";
    protected static final String SPACES = " -\t\n";
    private Map mappings;
    private Map unique;
    private boolean caseSensitive;
    private boolean casePreserving;
    private boolean removingSpaces;
    private ManglingPersister persister;
    private int maxOutputLength = 30;
    private int maxEntityLength = 9;
    private int maxBranchLength = 12;
    private int maxVendorEntityLength = 14;
    private int maxVendorBranchLength = 15;
    private int maxVendorEntityBranchLength = 19;
    private char splitChar = '.';
    private String leadCharDigitPrefix = "A";
    private Map vendorMap = null;
    private List rates = null;
    private Map commonAbbreviations = null;
    
    /**
     * Constructs a new <code>FieldNameMangler</code> instance that uses
     * a <code>DefaultSQLPersister</code> on the specified connection.
     * 
     * @param conn An active database connection used to load the vendor
     *     and common abbreviations and to persist the mappings.
     * @param removingSpaces <code>true</code> if spaces are to be 
     *     replaced by underscores while mangling, <code>false</code> otherwise.
     * @param caseSensitive <code>true</code> if the <code>FieldNameMangler</code>
     *     instance should be case sensitive, <code>false</code> otherwise.
     * @param casePreserving <code>true</code> if the case of field mangling
     *     results should be preserved, <code>false</code> otherwise.
     */
    public FieldNameMangler(Connection conn, boolean removingSpaces, boolean caseSensitive, boolean casePreserving)
        throws PersistenceException
    {
        this(new DefaultSQLPersister(conn), removingSpaces, caseSensitive, casePreserving);
    }
    
    /**
     * Constructs a new <code>FieldNameMangler</code> instance.
     * 
     * @param persister A <code>ManglingPersister</code>-derived instance to be used
     *     for loading abbreviations and persisting mangling mappings.
     * @param removingSpaces <code>true</code> if spaces are to be 
     *     replaced by underscores while mangling, <code>false</code> otherwise.
     * @param caseSensitive <code>true</code> if the <code>FieldNameMangler</code>
     *     instance should be case sensitive, <code>false</code> otherwise.
     * @param casePreserving <code>true</code> if the case of field mangling
     *     results should be preserved, <code>false</code> otherwise.
     */
    public FieldNameMangler(ManglingPersister persister, boolean removingSpaces, boolean caseSensitive, boolean casePreserving)
        throws PersistenceException
    {
        // Mappings are keyed by context. Each value maps the fully qualified column name to its
        // alias. unique holds, per context, the set of aliases already taken.
        mappings = new HashMap();
        unique = new HashMap();
        this.persister = persister;
        this.removingSpaces = removingSpaces;
        this.casePreserving = casePreserving;
        this.caseSensitive = caseSensitive;
        // Vendor and abbreviation dictionaries are loaded once at construction. Later changes in
        // the persister are not seen by this instance.
        vendorMap = this.persister.loadVendors();
        commonAbbreviations = this.persister.loadCommonAbbreviations();
        // Rate words are kept lower-case because extractBranches lowers the segment before
        // comparing.
        rates = new ArrayList();
        rates.add("daily");
        rates.add("weekly");
        rates.add("monthly");
    }
    
    /**
     * Iterates over <code>KPIColumnDesc</code> instances and sets the 
     * alias of each to the "mangled" version of its common name.
     * 
     * @param kpiColumns the <code>KPIColumnDesc</code> instances to mangle and
     *     set the alias of.
     * @param context Used to uniquely distinguish this mangling so that
     *     resulting mangled field names will be guaranteed to be unique
     *     with respect to the specified context.  The context is also used
     *     as the key under which the mappings are persisted.
     */
    public void generateKPIColumnAliases(KPIColumnDesc[] kpiColumns, String context)
    {
        Map mangledNameMap = new HashMap();
        
        // Do initial pass mangle simple KPI names (no collision resolution
        // and no uniqueness enforcement)
        for(int i = 0; i < kpiColumns.length; i++)
        {
            // In this pass, identical aliases are grouped so that each group can be told apart by
            // a prefix in the second pass. Any group still colliding after that is split by
            // numeric suffixes in the third pass.
            String simpleKPIMangle = mangleSimpleKPIName(kpiColumns[i], context);
            kpiColumns[i].setAlias(simpleKPIMangle);
            List simpleKPIMangleList = (List)mangledNameMap.get(simpleKPIMangle);
            if(simpleKPIMangleList == null)
            {
                simpleKPIMangleList = new ArrayList();
                mangledNameMap.put(simpleKPIMangle, simpleKPIMangleList);
            }
            simpleKPIMangleList.add(kpiColumns[i]);
        }
        
        // Now, resolve collisions
        Iterator mangledNameMapItr = mangledNameMap.keySet().iterator();
        while(mangledNameMapItr.hasNext())
        {
            String simpleKPIMangle = (String)mangledNameMapItr.next();
            List simpleKPIMangleList = (List)mangledNameMap.get(simpleKPIMangle);
            // Groups of one keep their simple alias untouched. Only real collisions go through the
            // prefix strategies.
            if(simpleKPIMangleList.size() > 1)
                resolveSimpleKPIMangleCollisions((KPIColumnDesc[])simpleKPIMangleList.toArray(new KPIColumnDesc[simpleKPIMangleList.size()]));
        }

        // Finally, enforce uniqueness (expensive operation).  In so doing,
        // start with a clean slate to flush old mappings and uniques.
        clear(context);
        
        for(int i = 0; i < kpiColumns.length; i++)
        {
            //
            // Handle the need to have a unique name.  Start with the mangled
            // name.
            //
            String mangled = kpiColumns[i].getAlias();
            int idx = 1;
            if(!isContextUnique(context, mangled))
            {
                // Append a "suffix" iteratively until we get a unique name
                String indexed = indexed(mangled, idx++, maxOutputLength);
                while(!isContextUnique(context, indexed))
                {
                    indexed = indexed(mangled, idx++, maxOutputLength);
                }
                mangled = indexed;
                kpiColumns[i].setAlias(mangled);
            }
            
            // The mapping is recorded only after the alias is final. The unique set is updated
            // immediately, so later columns in the same array are checked against it. Without
            // this, two columns could receive the same alias.
            addContextMapping(context, kpiColumns[i].getFullyQualifiedName(), mangled);
            addContextUnique(context, mangled);
        }
    }

    /**
     * Returns the current column mappings.
     * If not loaded from persistence layer, then it will attempt to load from persistent storage. 
     * Note: returned list has columns as 'Fixed' columns.
     * @param ctx fieldname mangler context
     * @return ArrayList of KPIColumnDesc objects
     */
    public ArrayList getCurrentMappings(String ctx)
    {
    	// Context keys are stored upper-cased when the mangler is case-insensitive, and a null or
    	// empty ctx under "-", so every lookup has to apply the same normalisation.
    	ctx = (ctx == null || ctx.length() == 0) ? "-" : ctx;
    	Map contextMapping = (Map)mappings.get(caseSensitive ? ctx : ctx.toUpperCase());
    	
        //
        // If the context mapping is not already in memory, attempt to load 
        // it from persistence.
        //
        if(contextMapping == null)
        {
            try
            {
                // A PersistenceException is rethrown unchecked, so callers of this method get a
                // RuntimeException and not a checked exception.
                load(ctx);
            }
            catch(PersistenceException pe)
            {
                throw new RuntimeException("Failed to load FieldNameManglerContext", pe);
            }
            contextMapping = (Map)mappings.get(caseSensitive ? ctx : ctx.toUpperCase());
        }
        
    	if(contextMapping != null)
    	{
    	    ArrayList cols = new ArrayList();
    		Iterator iter = contextMapping.entrySet().iterator();
    		Map.Entry entry;
    		String fullQName;
    		
    		while(iter.hasNext())
    		{
    		    KPIColumnDesc colDesc = new KPIColumnDesc();
    			entry = (Map.Entry)iter.next();
    			fullQName = (String)entry.getKey();
				colDesc.setAlias((String) entry.getValue());
				// Each stored key is "entity.fullName", split at its first '.'. A key without a
				// dot makes substring(0, -1) throw. When case-insensitive, keys were stored
				// upper-cased, so the entity and full name come back upper-case.
				colDesc.setEntityName(fullQName.substring(0, fullQName.indexOf(".")));
				colDesc.setFullName(fullQName.substring(fullQName.indexOf(".")+1, fullQName.length()));
				// Columns rebuilt from stored mappings are marked fixed, so they carry the
				// persisted alias and are not treated as freshly mangled.
				colDesc.setFixed(true);
    			
    			cols.add(colDesc); 
    		}
    		return cols;
    	}
    
    	// Returns null only when the context is still absent after loading. An empty stored
    	// context gives an empty list.
    	return null;
    }
    
    /**
     * Given a specific <code>KPIColumnDesc</code>, attempt to get the 
     * <code>KPIColumnDesc</code>'s mangled name from persistence.  This
     * will only work if a <code>KPIColumnDesc</code> was previously mangled
     * within the specified context.
     * 
     * @param kpiColumns the <code>KPIColumnDesc</code> who's mangled name is to be
     *     retrieved.
     * @param context the context within which the <code>KPIColumnDesc</code>
     *     is to be retrieved.
     * @return the mangled name of the specified <code>KPIColumnDesc</code> if
     *     it is found, <code>null</code> otherwise.
     */
    public String getColumnAlias(KPIColumnDesc kpiColumns, String context)
    {
        context = (context == null || context.length() == 0) ? "-" : context;
        Map contextMapping = (Map)mappings.get(caseSensitive ? context : context.toUpperCase());
        
        //
        // If the context mapping is not already in memory, attempt to load 
        // it from persistence.
        //
        if(contextMapping == null)
        {
            try
            {
                load(context);
            }
            catch(PersistenceException pe)
            {
                throw new RuntimeException("Failed to load FieldNameManglerContext", pe);
            }
            contextMapping = (Map)mappings.get(caseSensitive ? context : context.toUpperCase());
        }
    
        if(contextMapping != null)
        {
            // The fully qualified name is upper-cased for lookup when case-insensitive, to match
            // how addContextMapping stored it.
            return (String)contextMapping.get(caseSensitive ? kpiColumns.getFullyQualifiedName() : kpiColumns.getFullyQualifiedName().toUpperCase());
        }
    
        return null;
    }
    
    /**
     * Iterate over a collection of KPIs and attempt to get their
     * mangled names from persistence.  This will only work if the
     * KPIs in question were previously mangled within the specified context.
     * If the context has no mappings at all, the KPIs are mangled and
     * mapped into the context via generateKPIColumnAliases(...).
     * 
     * @param kpiColumns An array of <code>KPIColumnDesc</code> instances to 
     *     be mangled (or retrieved) and have their mangled names stored.
     * @param context the context within which the KPIs are to be mangled and/or
     *     retrieved.
     */
    public void getColumnAliases(KPIColumnDesc[] kpiColumns, String context)
    {
        context = (context == null || context.length() == 0) ? "-" : context;
        Map contextMapping = (Map)mappings.get(caseSensitive ? context : context.toUpperCase());
        
        //
        // If the context mapping is not already in memory, attempt to load 
        // it from persistence.
        //
        if(contextMapping == null)
        {
            try
            {
                load(context);
            }
            catch(PersistenceException pe)
            {
                throw new RuntimeException("Failed to load FieldNameManglerContext", pe);
            }
        }
        
        contextMapping = (Map)mappings.get(caseSensitive ? context : context.toUpperCase());
        // An empty or missing context triggers a full generation, which replaces the context's
        // in-memory state. Otherwise each alias is only looked up, and any column missing from the
        // stored mapping gets a null alias; nothing new is generated for it.
        if(contextMapping == null || contextMapping.isEmpty())
        {
            generateKPIColumnAliases(kpiColumns, context);
            return;
        }
        
        for(int i = 0; i < kpiColumns.length; i++)
            kpiColumns[i].setAlias((String)contextMapping.get(caseSensitive ? kpiColumns[i].getFullyQualifiedName() : kpiColumns[i].getFullyQualifiedName().toUpperCase()));
    }
    
    /**
     * All columns passed here share one alias, so kpiColumns[0].getAlias() stands for the whole
     * group. The prefix tiers are tried from cheapest to most elaborate: vendor, entity, branch,
     * vendor+entity, vendor+branch, and finally vendor+entity+branch. The first tier whose
     * prefixes are pairwise distinct is applied and the rest are skipped. If no tier works, the
     * aliases are left colliding, and generateKPIColumnAliases separates them with index suffixes.
     */
    private void resolveSimpleKPIMangleCollisions(KPIColumnDesc[] kpiColumns)
    {
        //
        // First, try Vendor abbreviations.  If I can distinguish all the colliding
        // KPI column names by simply pre-pending the vendor abbreviation, I will 
        // not try for a more convoluted scheme of distinguishing them.
        //
        String[] vendors = extractVendorAbbreviations(kpiColumns);
        // A null prefix counts as one value in the set, so two columns with no vendor abbreviation
        // make this tier fail.
        if(allEntriesUnique(vendors))
        {
            //
            // Do I have enough room to tack the vendor onto the original mangled string?
            // Check the length of each vendor tack as they might be unequal but
            // almost always will be equal.
            //
            int availableLength = maxOutputLength - kpiColumns[0].getAlias().length() - 1;// -1 for vendor tack
            int maxVendorLength = maxLength(vendors);
            if(maxVendorLength > availableLength)
            {
                //
                // Not enough room to tack vendor names onto mangled names
                //
                String compactedKPIAlias = compactString(kpiColumns[0].getAlias(), maxOutputLength-maxVendorLength-1);
                for(int i = 0; i < kpiColumns.length; i++)
                    kpiColumns[i].setAlias(compactedKPIAlias);
            }
    
            resolveSimpleKPIMangleCollisions(kpiColumns, vendors);
            return;
        }        
        
        //
        // Next, try entityName abbreviation.  If I can distinguish all the colliding
        // KPI column names by simply pre-pending the entity name (or an abbreviation)
        // I will not try for a more convoluted scheme of distinguishing them.
        //
        String[] entities = new String[kpiColumns.length];
        for(int i = 0; i < kpiColumns.length; i++)
            entities[i] = kpiColumns[i].getEntityName();
        // Entity names are compacted before the uniqueness check. Two entities that differ only
        // beyond maxEntityLength can collapse to the same string, and then this tier is skipped.
        entities = compactString(entities, maxEntityLength);
        
        if(allEntriesUnique(entities))
        {
            //
            // Do I have enough room to tack the entityName onto the original mangled string?
            // Check the length of each entityName tack as they might be unequal but
            // almost always will be equal.
            //
            int maxActualEntityLength = maxLength(entities);
            int actualFieldLength = kpiColumns[0].getAlias().length();
            int availableFieldLength = maxOutputLength - maxActualEntityLength - 1;
            if(actualFieldLength > availableFieldLength)
            {
                //
                // Not enough room to tack entityName tacks onto the mangled names.
                // Shorten the mangled name.
                //
                String compactedKPIAlias = compactString(kpiColumns[0].getAlias(), availableFieldLength);
                for(int i = 0; i < kpiColumns.length; i++)
                    kpiColumns[i].setAlias(compactedKPIAlias);
            }
    
            resolveSimpleKPIMangleCollisions(kpiColumns, entities);
            return;
        }

        //
        // Next, try branch abbreviation.  If I can distinguish all the colliding
        // KPI column names by simply pre-pending the branch name (or an abbreviation)
        // I will not try for a more convoluted scheme of distinguishing them.
        //
        String[] branches = extractBranches(kpiColumns);
        
        //
        // Shorten branches to their maximum length.
        //
        branches = compactString(branches, maxBranchLength);
        
        if(allEntriesUnique(branches))
        {
            //
            // Do I have enough room to tack the branch name onto the original mangled string?
            // Check the length of each branch tack as they might be unequal but almost
            // always will be equal.
            //
            int maxActualBranchLength = maxLength(branches);
            int actualFieldLength = kpiColumns[0].getAlias().length();
            int availableFieldLength = maxOutputLength - maxActualBranchLength - 1;
            if(actualFieldLength > availableFieldLength)
            {
                //
                // Not enough room to tack branch tacks onto the mangled names.
                // Shorten the mangled name.
                //
                String compactedKPIAlias = compactString(kpiColumns[0].getAlias(), availableFieldLength);
                for(int i = 0; i < kpiColumns.length; i++)
                    kpiColumns[i].setAlias(compactedKPIAlias);
            }
    
            resolveSimpleKPIMangleCollisions(kpiColumns, branches);
            return;
        }
        
        //
        // Next, try vendor plus entity name abbreviations.  If I can distinguish
        // all the colliding KPI column names by simply pre-pending the vendor 
        // abbreviation and entity name (or an abbreviations of them), I will not 
        // try for a more convoluted scheme of distinguishing them.
        //
        String[] vendor_entities = combine(vendors, entities);
        
        //
        // Shorten vendor_entities to their maximum length.
        //
        vendor_entities = compactString(vendor_entities, maxVendorEntityLength);
        
        if(allEntriesUnique(vendor_entities))
        {
            //
            // Do I have enough room to tack the vendor plus entity name onto the 
            // original mangled string? Check the length of each tack as they might 
            // be unequal but almost always will be equal.
            //
            int maxActualVendorEntityLength = maxLength(vendor_entities);
            int actualFieldLength = kpiColumns[0].getAlias().length();
            int availableFieldLength = maxOutputLength - maxActualVendorEntityLength - 1;
            if(actualFieldLength > availableFieldLength)
            {
                //
                // Not enough room to tack vendor plus entity tacks onto the mangled names.
                // Shorten the mangled name.
                //
                String compactedKPIAlias = compactString(kpiColumns[0].getAlias(), availableFieldLength);
                for(int i = 0; i < kpiColumns.length; i++)
                    kpiColumns[i].setAlias(compactedKPIAlias);
            }
    
            resolveSimpleKPIMangleCollisions(kpiColumns, vendor_entities);
            return;
        }
        
        //
        // Next, try vendor plus branch name abbreviations.  If I can distinguish
        // all the colliding KPI column names by simply pre-pending the vendor 
        // abbreviation and branch name (or an abbreviations of them), I will not 
        // try for a more convoluted scheme of distinguishing them.
        //
        String[] vendor_branches = combine(vendors, branches);
        
        //
        // Shorten vendor_branches to their maximum length.
        //
        vendor_branches = compactString(vendor_branches, maxVendorBranchLength);
        
        if(allEntriesUnique(vendor_branches))
        {
            //
            // Do I have enough room to tack the vendor plus branch name onto the 
            // original mangled string? Check the length of each tack as they might 
            // be unequal but almost always will be equal.
            //
            int maxActualVendorBranchLength = maxLength(vendor_branches);
            int actualFieldLength = kpiColumns[0].getAlias().length();
            int availableFieldLength = maxOutputLength - maxActualVendorBranchLength - 1;
            if(actualFieldLength > availableFieldLength)
            {
                //
                // Not enough room to tack vendor plus branch tacks onto the mangled names.
                // Shorten the mangled name.
                //
                String compactedKPIAlias = compactString(kpiColumns[0].getAlias(), availableFieldLength);
                for(int i = 0; i < kpiColumns.length; i++)
                    kpiColumns[i].setAlias(compactedKPIAlias);
            }
    
            resolveSimpleKPIMangleCollisions(kpiColumns, vendor_branches);
            return;
        }
        
        //
        // Next, try vendor abbreviation plus entity and branch name
        // abbreviations.  If I can distinguish all the colliding KPI column
        // names by simply pre-pending the vendor abbreviation, the entity name
        // and the branch name (or abbreviations of them), I will not try for a
        // more convoluted scheme of distinguishing them.
        //
        String[] vendor_entity_branches = combine(vendor_entities, branches);
        
        //
        // Shorten vendor_entity_branches to their maximum length.
        //
        vendor_entity_branches = compactString(vendor_entity_branches, maxVendorEntityBranchLength);
        
        if(allEntriesUnique(vendor_entity_branches))
        {
            //
            // Do I have enough room to tack the vendor plus entity and branch name
            // onto the original mangled string? Check the length of each tack as
            // they might be unequal but almost always will be equal.
            //
            int maxActualVendorEntityBranchLength = maxLength(vendor_entity_branches);
            int actualFieldLength = kpiColumns[0].getAlias().length();
            int availableFieldLength = maxOutputLength - maxActualVendorEntityBranchLength - 1;
            if(actualFieldLength > availableFieldLength)
            {
                //
                // Not enough room to tack the tacks onto the mangled names.
                // Shorten the mangled name.
                //
                String compactedKPIAlias = compactString(kpiColumns[0].getAlias(), availableFieldLength);
                for(int i = 0; i < kpiColumns.length; i++)
                    kpiColumns[i].setAlias(compactedKPIAlias);
            }
    
            resolveSimpleKPIMangleCollisions(kpiColumns, vendor_entity_branches);
            return;
        }
        
        //
        // Last effort, hope that enforcing nonces will do the trick!
        //
        
    }
    
    /**
     * prefixes must be index-aligned with kpiColumns. A column with a null or empty prefix keeps
     * its current alias. Applied prefixes are upper-cased together with the alias unless case is
     * preserved.
     */
    private void resolveSimpleKPIMangleCollisions(KPIColumnDesc[] kpiColumns, String[] prefixes)
    {
        for(int i = 0; i < kpiColumns.length; i++)
        {
            // A column with no prefix keeps its current alias and may still collide with others.
            // The uniqueness pass handles that.
            if(prefixes[i] == null || prefixes[i].length() == 0)
                continue;
            String resolution = prefixes[i] + "_" + kpiColumns[i].getAlias();
            kpiColumns[i].setAlias(casePreserving ? resolution : resolution.toUpperCase());
        }
    }

    /**
     * Appends "_" and the upper-case hex form of index, for example "_1", "_A" or "_10". indexLen
     * is the width of the hex digits. When value plus suffix would exceed maxLength, value
     * is cut so the total fits. A 30-character value with index 1 and maxLength 30 has newLength
     * 32. It is cut to 28 characters and gets "_1", which gives 30.
     */
    private static String indexed(String value, int index, int maxLength)
    {
        // Add a suffix on to the end of value.
        int indexLen = Integer.toHexString(index).length();
        int newLength = value.length()+indexLen+1;
        if(newLength > maxLength)
        {
            int endIdx = maxLength-indexLen-1;
            return value.substring(0,endIdx) + "_" + Integer.toHexString(index).toUpperCase();
        }
        else
            return value + "_" + Integer.toHexString(index).toUpperCase();
    }  
    
    private String[] compactString(String[] input, int length)
    {
        if(input == null || input.length == 0)
            return input;
        
        String[] output = new String[input.length];
        
        for(int i = 0; i < input.length; i++)
        {
            if(input[i] == null || input[i].length() <= 0)
            {
                output[i] = input[i];
                continue;
            }
            output[i] = compactString(input[i], length);
        }
        
        return output;
    }
    
    /**
     * Steps run from least to most destructive: common abbreviations, collapsing doubled
     * underscores, dropping vowels, then crunching. Each later step runs only if the string is
     * still too long. Once compaction starts, the result is always upper-case because
     * applyCommonAbbreviations upper-cases its input. Input at or under the length limit is
     * returned untouched.
     */
    private String compactString(String input, int length)
    {
        String output;
        if(input == null || input.length() <= length)
        {
            output = input;
        }
        else
        {
            //
            // Apply common abbreviations
            //
            output = applyCommonAbbreviations(input, length);
            
            //
            // Now, eliminate redundant underscores
            //
            output = stripRedundantChar(output, '_');
            
            //
            // If the output is still too long, guillotine the vowels.
            //
            if(output.length() > length)
                output = stripVowels(output, length);
        
            //
            // If the output is still too long, crunch the string.
            //
            if(output.length() > length)
                output = crunchString(output, length);
        }
        
        return output;
    }
    
    /**
     * Takes an array of <code>String</code>s and processes 
     * them individually against commonly recognized abbreviations, 
     * replacing each occurrence of each abbreviated word with 
     * the abbreviation.  Each transformed string in the 
     * array will only have instances of common abbreviations 
     * replaced.  It will <strong>not</strong> be otherwise "mangled."
     * 
     * @param input An array of <code>String</code>s be processed against
     *     commonly recognized abbreviations.  May be <code>null</code>.
     * @return A transformed version of the specified array of 
     *     <code>String</code>s, with words in the strings replaced by their
     *     commonly recognized abbreviations.
     */
    public String[] applyCommonAbbreviations(String[] input)
    {
        return applyCommonAbbreviations(input, null);
    }
    
    /**
     * Takes an array of <code>String</code>s and processes 
     * them individually against commonly recognized abbreviations 
     * until the processed <code>String</code> is at least as short
     * as the specified length.  Each transformed string in the 
     * array will only have instances of common abbreviations replaced.  
     * It will <strong>not</strong> be otherwise "mangled."
     * 
     * @param input An array of <code>String</code>s be processed against
     *     commonly recognized abbreviations.  May be <code>null</code>.
     * @param maxLength The maximum desired length for the processed 
     *     String.
     * @return A transformed version of the specified array of 
     *     <code>String</code>s, with words in the strings replaced by their
     *     commonly recognized abbreviations.
     */
    public String[] applyCommonAbbreviations(String[] input, int maxLength)
    {
        return applyCommonAbbreviations(input, new Integer(maxLength));
    }
    
    /**
     * Takes an array of <code>String</code>s and processes 
     * them individually against commonly recognized abbreviations 
     * until the processed <code>String</code> is at least as short
     * as the specified length.  Each transformed string in the 
     * array will only have instances of common abbreviations replaced.  
     * It will <strong>not</strong> be otherwise "mangled."
     * 
     * @param input An array of <code>String</code>s be processed against
     *     commonly recognized abbreviations.  May be <code>null</code>.
     * @param maxLength The maximum desired length for the processed 
     *     String or <code>null</code> to indicate that all words are 
     *     to be abbreviated.
     * @return A transformed version of the specified array of 
     *     <code>String</code>s, with words in the string replaced by their
     *     commonly recognized abbreviations.
     */
    public String[] applyCommonAbbreviations(String[] input, Integer maxLength)
    {
        if(input == null || input.length == 0)
            return input;
        
        String[] output = new String[input.length];
        
        for(int i = 0; i < input.length; i++)
        {
            if(input[i] == null || input[i].length() <= 0)
            {
                output[i] = input[i];
                continue;
            }
            output[i] = applyCommonAbbreviations(input[i], maxLength);
        }
        
        return output;
    }
    
    /**
     * Processes the specified <code>String</code> against commonly recognized 
     * abbreviations, replacing each occurrence of an abbreviated word
     * with the abbreviation.  The transformed string will only have
     * instances of common abbreviations replaced (and be upper-cased).  
     * It will <strong>not</strong> be otherwise "mangled."
     * 
     * @param input A <code>String</code> to be processed against
     *     commonly recognized abbreviations.  May be <code>null</code>.
     * @return A transformed version of the specified <code>String</code>,
     *     with words in the strings replaced by their commonly recognized 
     *     abbreviations.
     */
    public String applyCommonAbbreviations(String input)
    {
        return applyCommonAbbreviations(input, null);
    }
    
    /**
     * Processes the specified <code>String</code> against commonly recognized 
     * abbreviations until the processed <code>String</code> is at least as 
     * short as the specified length.  The transformed string will only have
     * instances of common abbreviations replaced (and be upper-cased).  
     * It will <strong>not</strong> be otherwise "mangled."
     * 
     * @param input A <code>String</code>s be processed against
     *     commonly recognized abbreviations.  May be <code>null</code>.
     * @param maxLength The maximum desired length for the processed 
     *     String.
     * @return A transformed version of the specified <code>String</code>,
     *     with words in the string replaced by their commonly recognized 
     *     abbreviations.
     */
    public String applyCommonAbbreviations(String input, int maxLength)
    {
        return applyCommonAbbreviations(input, new Integer(maxLength));
    }
    
    /**
     * Processes the specified <code>String</code> against commonly recognized 
     * abbreviations until the processed <code>String</code> is at least as short
     * as the specified length.  The transformed string will only have instances
     * of common abbreviations replaced (and be upper-cased).  It will 
     * <strong>not</strong> be otherwise "mangled."
     * 
     * @param input A <code>String</code> to be processed against
     *     commonly recognized abbreviations.  May be <code>null</code>.
     * @param maxLength The maximum desired length for the processed 
     *     String or <code>null</code> to indicate that all words are 
     *     to be abbreviated.
     * @return A transformed version of the specified <code>String</code>, with
     *     words in the string replaced by their commonly recognized abbreviations.
     */
    public String applyCommonAbbreviations(String input, Integer maxLength)
    {
        // The whole input is upper-cased first. Dictionary words therefore match only if they are
        // stored upper-case. Abbreviations are upper-cased when they are inserted.
        if(input == null || input.length() == 0)
            return input;
        
        StringBuffer inputBuffer = new StringBuffer(input.toUpperCase());
        
        Iterator abbrItr = commonAbbreviations.keySet().iterator();
        // Once the buffer fits maxLength, no further words are replaced. Which abbreviations get
        // used then depends on the HashMap's iteration order, which is unspecified. A null
        // maxLength applies every word.
        while((maxLength == null || inputBuffer.length() > maxLength.intValue()) && 
            abbrItr.hasNext())
        {
            //
            // Find each occurrence of "word" and replace
            // it with its abbreviation
            //
            String word = (String)abbrItr.next();
            int wordIdx = inputBuffer.indexOf(word);
            while(wordIdx != -1)
            {
                String abbreviation = (String)commonAbbreviations.get(word);
                inputBuffer.replace(wordIdx, wordIdx+word.length(), abbreviation.toUpperCase());
                // The search resumes after the inserted abbreviation, so text inside an
                // abbreviation is never matched again by the same word.
                wordIdx = inputBuffer.indexOf(word, wordIdx+abbreviation.length());
            }
        }
        
        return inputBuffer.toString();
    }
    
    /**
     * The vendor is the segment of the full name before its first '.'. It is looked up upper-cased
     * in vendorMap. Names without a dot, and vendors missing from the map, give a null entry at
     * that index.
     */
    private String[] extractVendorAbbreviations(KPIColumnDesc[] kpiColumns)
    {
        String[] vendorsAbbreviations = new String[kpiColumns.length];
        for(int i = 0; i < kpiColumns.length; i++)
        {
            String kpiFullName = kpiColumns[i].getFullName();
            String vendor = null;
            int firstDotIdx = kpiFullName.indexOf('.');
            if(firstDotIdx != -1)
                vendor = kpiFullName.substring(0, firstDotIdx);
            String vendorAbbreviation = null;
            if(vendor != null)
                vendorAbbreviation = (String)vendorMap.get(vendor.toUpperCase());
            vendorsAbbreviations[i] = vendorAbbreviation;
        }
        return vendorsAbbreviations;
    }
    
    /**
     * The branch is whatever lies between the first and last splitChar. A trailing rate segment is
     * removed from it. For "vend.sales.daily.kpi" the candidate is "sales.daily", and the branch
     * becomes "sales". A name with fewer than two splitChars has no branch and gets null.
     */
    private String[] extractBranches(KPIColumnDesc[] kpiColumns)
    {
        String[] branches = new String[kpiColumns.length];
        for(int i = 0; i < kpiColumns.length; i++)
        {
            String kpiFullName = kpiColumns[i].getFullName();
            String branch = null;
            int branchStartIdx = kpiFullName.indexOf(splitChar);
            int branchEndIdx = kpiFullName.lastIndexOf(splitChar);
            if(branchStartIdx != -1 && branchEndIdx > branchStartIdx)
            {
                //
                // Populate branch with the branch name
                //
                String branchCandidate = kpiFullName.substring(branchStartIdx+1, branchEndIdx);
                
                //
                // Now, let's check to see if branchCandidate ends in a
                // rate: daily, weekly, or monthly?
                //
                int rateStartIdx = branchCandidate.lastIndexOf(splitChar);
                if(rateStartIdx != -1)
                {
                    String rateCandidate = branchCandidate.substring(rateStartIdx+1);
                    // The rates list holds lower-case words, so the segment is lowered before the
                    // lookup, and "Daily" matches too.
                    if(rates.contains(rateCandidate.toLowerCase()))
                        branch = branchCandidate.substring(0, rateStartIdx);
                    else
                        branch = branchCandidate;
                }
                else
                    branch = branchCandidate;
            }
            branches[i] = branch;
        }
        return branches;
    }
    
    /**
     * Null entries are allowed. Any duplicate, including two nulls, makes the result false.
     */
    private boolean allEntriesUnique(String[] strings)
    {
        //
        // All entries are unique if none collapse when added to a set.
        //
        Set set = new HashSet();
        for(int i = 0; i < strings.length; i++)
            set.add(strings[i]);
        return (strings.length == set.size());
    }
    
    /**
     * The arrays must be of equal length and index-aligned. An entry with both parts is "A_B",
     * only A gives "A_", only B gives "B", and neither gives "".
     */
    private static String[] combine(String[] partsA, String[] partsB)
    {
        String[] combinations = new String[partsA.length];
        for(int i = 0; i < partsA.length; i++)
        {
            if(partsA[i] == null || partsA[i].length() <= 0)
                combinations[i] = "";
            else
                combinations[i] = partsA[i] + "_";
            if(partsB[i] != null && partsB[i].length() > 0)
                combinations[i] = combinations[i] + partsB[i];
        }
        return combinations;
    }    
    
    /**
     * The simple alias is built from the last splitChar segment of the full name. That segment
     * must not be empty after leading underscores are removed, because charAt(0) is read below.
     * Every alias starts with a letter; a leading digit or symbol gets leadCharDigitPrefix
     * prepended. An alias longer than maxOutputLength is compacted.
     */
    private String mangleSimpleKPIName(KPIColumnDesc kpiColumn, String context)
    {
        String colAlias = null;
        String fullName = kpiColumn.getFullName();
        
        // Take the last portion of the name after the splitChar.
        int lastSplitCharIdx = fullName.lastIndexOf(splitChar);
        if(lastSplitCharIdx != -1)
            colAlias = fullName.substring(lastSplitCharIdx+1);
        else
            colAlias = fullName;
        
        // Substitute "%" with "PC" for Percent
        colAlias = colAlias.replaceAll("%", "PC");
        
        // Remove any leading underscores.
        while(colAlias.startsWith("_"))
            colAlias = colAlias.substring(1);
        
        // Replace whitespace with underscores
        if(removingSpaces)
            colAlias = substituteSpaces(colAlias, '_');
        
        // Strip redundant underscores, if necessary
        colAlias = stripRedundantChar(colAlias, '_');
        
        // Leading char must be a letter.  If it's not, pre-pend
        // the lead char prefix.
        if(!Character.isLetter(colAlias.charAt(0)))
            colAlias = leadCharDigitPrefix + colAlias;
        
        //
        // Still too long?
        //
        if(colAlias.length() > maxOutputLength)
        {
            //
            // Compact the alias to the maximum output length.
            //
            colAlias = compactString(colAlias, maxOutputLength);
        }
        
        // compactString already upper-cases any alias it shortens. casePreserving keeps the
        // original case only for aliases that were short enough.
        return casePreserving ? colAlias : colAlias.toUpperCase();
    }
    
    private static int countChar(String string, char ch)
    {
        if(string == null || string.length() == 0)
            return 0;
        
        // Count up the number of "ch" instances in string
        int count = 0;
        int charIdx = string.indexOf(ch);
        while(charIdx != -1)
        {
            count++;
            charIdx = string.indexOf(ch, charIdx+1);
        }
        return count;
    }
    
    /**
     * The result can still exceed length when there are not enough droppable vowels. The caller
     * then crunches it further.
     */
    private static String stripVowels(String string, int length)
    {
        Character currentChar = null;
        Character previousChar = null;
        
        // Strip any vowels, except a leading one or those following an underscore.
        StringBuffer sb = new StringBuffer(length);
        for(int i = 0; i < string.length(); i++)
        {
            previousChar = currentChar;
            currentChar = new Character(string.charAt(i));
            
            if(VOWELS.indexOf(currentChar.charValue()) != -1 && sb.length() + string.length() - i > length)
                // Is there enough room?
            {
                // Vowel encountered and it's either the first character in
                // the string or it is preceeded by an underscore.
                if(previousChar == null || previousChar.charValue() == '_')
                    sb.append(currentChar);
            }
            else
                sb.append(currentChar);
        }
        return sb.toString();
    }
    
    /**
     * SPACES covers space, dash, tab and newline. Each of these characters becomes one
     * replacement, so runs produce repeated replacements for stripRedundantChar to collapse.
     */
    private static String substituteSpaces(String string, char replacement)
    {
        // Substitute whitespace and dashes with the replacement
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < string.length(); i++)
        {
            char currentChar = string.charAt(i);
            
            if(SPACES.indexOf(currentChar) != -1)
                // It's whitespace, convert it to the replacement.
                sb.append(replacement);
            else
                sb.append(currentChar);
        }
        return sb.toString();
    }
    
    /**
     * Only consecutive repeats of ch are collapsed; other characters pass through. For example,
     * "A__B___C" becomes "A_B_C".
     */
    private static String stripRedundantChar(String string, char ch)
    {
        // Eliminate redundant chars in string, with memory
        Character currentChar = null;
        Character previousChar = null;
        StringBuffer sb = new StringBuffer();
        
        for(int i = 0; i < string.length(); i++)
        {
            previousChar = currentChar;
            currentChar = new Character(string.charAt(i));
        
            if(!(currentChar.charValue() == ch && previousChar != null && previousChar.charValue() == ch))
                sb.append(currentChar);
        }
        
        return sb.toString();
    }
    
    private static String crunchString(String string, int length)
    {
        if(string == null || string.length() <= length)
            return string;
        
        if(string.indexOf('_') != -1)
            // Replace underscore using splitting aware string crunch algorithm
            return crunchStringAtUnderscores(string, length);
        else
        {
            //
            // No underscores.  Crunch the string equally on both sides.
            //
            int halfLength = length/2;
            if(halfLength > 0)
                return string.substring(0, length-halfLength) + string.substring(string.length()-halfLength);
            
            // Really beyond the call of duty...
            return string.substring(0, length);
        }
    }
    
    /**
     * Called only when string has at least one underscore. Parts are found by splitting at every
     * underscore, empty parts included.
     */
    private static String crunchStringAtUnderscores(String string, int length)
    {
        int underscoreCount = countChar(string, '_');
        // The parts are rejoined without their underscores, so every underscore counts as one
        // dropped character for free. This value is what must still come out of the letters. If it
        // is zero or negative, removing underscores alone is enough and the else branch runs.
        int additionalCharsToDrop = string.length() - length - underscoreCount;
        
        if(additionalCharsToDrop > 0)
        {
            //
            // Separate string into parts by underscore delimiters
            //
            String[] strings = new String[underscoreCount+1];
            int prevUnderscoreIdx = 0;
            int currUnderscoreIdx = string.indexOf('_');
            strings[0] = string.substring(0, currUnderscoreIdx);
            int stringsIdx = 1;
            prevUnderscoreIdx = currUnderscoreIdx;
            currUnderscoreIdx = string.indexOf('_', currUnderscoreIdx+1);
            while(currUnderscoreIdx != -1)
            {
                strings[stringsIdx] = string.substring(prevUnderscoreIdx+1, currUnderscoreIdx);
                stringsIdx++;
                prevUnderscoreIdx = currUnderscoreIdx;
                currUnderscoreIdx = string.indexOf('_', currUnderscoreIdx+1);
            }
            strings[stringsIdx] = string.substring(prevUnderscoreIdx+1);
            
            //
            // Determine number of droppable characters in each part
            //
            int[] droppableChars = new int[strings.length];
            int droppableCharsSum = 0;
            for(int i = 0; i < strings.length; i++)
            {
                // A part of one character, or an empty part between two adjacent underscores, has
                // nothing droppable. The leading character of every part always survives.
                if(strings[i].length() <= 1)
                    droppableChars[i] = 0;
                else
                {
                    // Why is it (strings[i].length()-1)?  Because the leading character
                    // cannot be dropped.
                    int droppableCharCount = (strings[i].length()-1);
                    
                    // Count digits; they are not droppable
                    for(int j = 1; j < strings[i].length(); j++)
                    {
                        if(Character.isDigit(strings[i].charAt(j)))
                            droppableCharCount--;
                    }
                    droppableChars[i] = droppableCharCount;
                    droppableCharsSum += droppableCharCount;
                }
            }

            //
            // Distribute dropping of characters across all parts in proportion to
            // their droppable characters.
            //
            if(droppableCharsSum != 0)
            {
                int[] charsToDrop = new int[strings.length];
                int allocCharsToDropSum = 0;
                for(int i = 0; i < droppableChars.length; i++)
                {
                    // Each part gets a share of the drops in proportion to its droppable count,
                    // capped at the total droppable. Integer division rounds each share down. For
                    // "MAX_RATE_VALUE" squeezed to 8: the drops beyond the underscores are 14-8-2
                    // = 4, and the droppable counts are MAX 2, RATE 3 and VALUE 4 (sum 9). The
                    // shares are 2*4/9=0, 3*4/9=1 and 4*4/9=1, so only 2 of the 4 drops are
                    // allocated here.
                    int allocCharsToDrop = droppableChars[i]*Math.min(additionalCharsToDrop, droppableCharsSum)/droppableCharsSum;
                    charsToDrop[i] = allocCharsToDrop;
                    allocCharsToDropSum+=allocCharsToDrop;
                }
                
                //
                // If rounding left me a few characters short then the parts with
                // the most droppable characters will contribute 1 extra, dropped
                // character apiece.
                //
                if(allocCharsToDropSum < additionalCharsToDrop && allocCharsToDropSum < droppableCharsSum)
                {
                    // The shortfall goes one character at a time to the parts with the most
                    // droppable characters, ties going to the earlier part. In the MAX_RATE_VALUE
                    // case the order is VALUE, RATE, MAX, so VALUE and RATE each get one more
                    // drop. The final counts are 0, 2 and 2.
                    ArrayList list = new ArrayList();
                    for(int i = 0; i < charsToDrop.length; i++)
                        list.add(new IndexedCount(i, droppableChars[i]));
                    Collections.sort(list);
                    
                    // Walk the parts from largest droppable count downwards, adding one
                    // dropped character to each that still has room.
                    int idx = 0;
                    int size = list.size();
                    while(idx < size && allocCharsToDropSum < additionalCharsToDrop)
                    {
                        IndexedCount iq = (IndexedCount)list.get(idx++);
                        if(charsToDrop[iq.getIndex()] < droppableChars[iq.getIndex()])
                        {
                            charsToDrop[iq.getIndex()]++;
                            allocCharsToDropSum++;
                        }
                    }
                }
                
                //
                // For each part, it needs to have charsToDrop dropped.
                // Drop characters after the leading one, skipping digits.
                //
                for(int i = 0; i < strings.length; i++)
                {
                    // Characters are removed one at a time, each from the earliest allowed
                    // position. RATE loses two to give "RTE" and then "RE". VALUE gives "VLUE" and
                    // then "VUE". Joined with MAX, the result is "MAXREVUE", which is exactly 8
                    // characters.
                    while(charsToDrop[i] > 0)
                    {
                        int preferredRemovalIdx = 1;
                        
                        // If the leading character is a vowel, don't remove the 2nd character.
                        if(VOWELS.indexOf(strings[i].charAt(0)) != -1 && preferredRemovalIdx < strings[i].length()-1)
                            preferredRemovalIdx = 2;
                        
                        // We must remove the first character that is not a digit
                        // scanning from left to right and wrapping if necessary.
                        while(Character.isDigit(strings[i].charAt(preferredRemovalIdx)))
                        {
                            preferredRemovalIdx++;
                            if(preferredRemovalIdx >= strings[i].length())
                                 preferredRemovalIdx = 1;
                        }

                        // Guillotine character at preferredRemovalIdx from strings[i].
                        strings[i] = strings[i].substring(0, preferredRemovalIdx) + strings[i].substring(preferredRemovalIdx+1);
                        charsToDrop[i]--;
                    }
                }
            }
            
            //
            // Create string result
            //
            String resultString = "";
            for(int i = 0; i < strings.length; i++)
                resultString = resultString + strings[i];
            
            //
            // Still too long?  Crunch the result equally on both sides.
            //
            if(resultString.length() > length)
            {
                int halfLength = length/2;
                if(halfLength > 0)
                    resultString = resultString.substring(0, length-halfLength) + resultString.substring(resultString.length()-halfLength);
                else
                    resultString = resultString.substring(0, length);
            }
            
            return resultString;
        }
        else
        {
            // Dropping underscores alone is enough.
            
            // Eliminate as many underscores as necessary
            StringBuffer sb = new StringBuffer(string);
            // Underscores are removed from left to right until the length fits. Later underscores
            // survive when fewer removals are enough.
            int underscoreIdx = sb.indexOf("_");
            while(underscoreIdx != -1 && sb.length() > length)
            {
                sb.deleteCharAt(underscoreIdx);
                underscoreIdx = sb.indexOf("_", underscoreIdx);
            }
            return sb.toString();
        }
    }

    /**
     * Returns the length of the longest <code>String</code> contained in the
     * specified <code>String</code> array.
     * 
     * @param strings A <code>String</code> array whose longest <code>String</code>
     *     is desired.
     * @return The length of the longest <code>String</code> in the specified
     *     <code>String</code> array.
     */
    private int maxLength(String[] strings)
    {
        int maxLength = 0;
        if(strings != null && strings.length > 0)
        {
            for(int i = 0; i < strings.length; i++)
            {
                if(strings[i] != null && strings[i].length() > maxLength)
                    maxLength = strings[i].length();
            }
        }
        return maxLength;
    }
    
    private void addContextMapping(String context, String fullQName, String mangled)
    {
        // A null or empty context is stored under "-". The other context helpers, load, clear and
        // clearPersistence apply the same substitution, so they all address the same entry.
        context = (context == null || context.length() == 0) ? "-" : context;
        Map contextMapping = (Map)mappings.get(caseSensitive ? context : context.toUpperCase());
        if(contextMapping == null)
        {
            contextMapping = new HashMap();
            mappings.put(caseSensitive ? context : context.toUpperCase(), contextMapping);
        }
        // When case-insensitive, both the key and the alias are upper-cased. Stored aliases can
        // then differ in case from what was set on the column when casePreserving is on.
        contextMapping.put(caseSensitive ? fullQName : fullQName.toUpperCase(), caseSensitive ? mangled : mangled.toUpperCase());
    }
    
    private void addContextUnique(String context, String mangled)
    {
        context = (context == null || context.length() == 0) ? "-" : context;
        Set contextUnique = (Set)unique.get(caseSensitive ? context : context.toUpperCase());
        if(contextUnique == null)
        {
            contextUnique = new HashSet();
            unique.put(caseSensitive ? context : context.toUpperCase(), contextUnique);
        }
        // Stored the same way as the mapped aliases, so isContextUnique compares like with like.
        contextUnique.add(caseSensitive ? mangled : mangled.toUpperCase());
    }
    
    private String getContextMapping(String context, String fullQName)
    {
        context = (context == null || context.length() == 0) ? "-" : context;
        Map contextMapping = (Map)mappings.get(caseSensitive ? context : context.toUpperCase());
        if(contextMapping != null)
            return (String)contextMapping.get(caseSensitive ? fullQName : fullQName.toUpperCase());
        return null;
    }
    
    private boolean isContextUnique(String context, String mangled)
    {
        context = (context == null || context.length() == 0) ? "-" : context;
        Set contextUnique = (Set)unique.get(caseSensitive ? context : context.toUpperCase());
        if(contextUnique != null)
            return !contextUnique.contains(caseSensitive ? mangled : mangled.toUpperCase());
        return true;
    }
    
    /**
     * Replaces the in-memory context with what the persister holds. The unique set is rebuilt from
     * the loaded alias values, so later manglings in this context avoid every persisted alias.
     * Loading an empty context leaves an empty, non-null mapping, and getColumnAliases treats that
     * as needing generation.
     */
    public void load(String ctx) throws PersistenceException
    {
        ctx = (ctx == null || ctx.length() == 0) ? "-" : ctx;
        Map map = new HashMap();
        persister.load(caseSensitive ? ctx : ctx.toUpperCase(), map);
        // To avoid stale unique fields lurking around (especially in context), clear the ctx.
        clear(caseSensitive ? ctx : ctx.toUpperCase());
        mappings.put(caseSensitive ? ctx : ctx.toUpperCase(), map);
        Iterator iter = map.values().iterator();
        Set contextUnique = new HashSet();
        while(iter.hasNext())
            contextUnique.add(iter.next());
        unique.put(caseSensitive ? ctx : ctx.toUpperCase(), contextUnique);
    }
    
    /**
     * Affects only persistent storage. The in-memory mappings for the context are kept.
     */
    public void clearPersistence(String ctx) throws PersistenceException
    {
        ctx = (ctx == null || ctx.length() == 0) ? "-" : ctx;
        persister.clear(caseSensitive ? ctx : ctx.toUpperCase());
    }
    
    /**
     * Each in-memory context is written by clearing its stored rows and then saving the current
     * map. Stored state for that context is replaced, not merged.
     */
    public void saveMappings() throws PersistenceException 
    {
        Iterator iterator = mappings.entrySet().iterator();
        Map.Entry entry;
        String ctx;
        
        while (iterator.hasNext()) 
        {
            entry = (Map.Entry)iterator.next();
            ctx = (String)entry.getKey();
            persister.clear(caseSensitive ? ctx : ctx.toUpperCase());
            persister.save(caseSensitive ? ctx : ctx.toUpperCase(),(Map)entry.getValue());
    	}
    }
    
    /**
     * A missing in-memory context writes nothing, so the persisted rows are left as they are. The
     * context must not be null.
     */
    public void save(String ctx) throws PersistenceException
    {
        ctx = (ctx.length()==0) ? "-" : ctx;
        Map mapping = (Map)mappings.get(caseSensitive ? ctx : ctx.toUpperCase());
        if(mapping == null)
            return;
        
        persister.clear(caseSensitive ? ctx : ctx.toUpperCase());
        persister.save(caseSensitive ? ctx : ctx.toUpperCase(),mapping);
    }

    /**
     * Removes only in-memory state for the context. Persisted mappings stay until clearPersistence
     * or a save.
     */
    public void clear(String ctx)
    {
        ctx = (ctx == null || ctx.length() == 0) ? "-" : ctx;
        mappings.remove(caseSensitive ? ctx : ctx.toUpperCase());
        unique.remove(caseSensitive ? ctx : ctx.toUpperCase());
    }
    
    public void clear()
    {
        mappings.clear();
        unique.clear();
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
    
    public void setMaxEntityLength(int maxEntityLength)
    {
        this.maxEntityLength = maxEntityLength;
    }
    
    public int getMaxEntityLength()
    {
        return maxEntityLength;
    }

    /**
     * Used as the limit for simple aliases and for suffixed unique names, and as the base from
     * which prefix room is calculated. Values below the longest prefix plus one leave negative
     * room in the collision tiers.
     */
    public void setMaxOutputLength(int maxOutputLength)
    {
        this.maxOutputLength = maxOutputLength;
    }
    
    public int getMaxOutputLength()
    {
        return maxOutputLength;
    }

    public void setMaxVendorEntityLength(int maxVendorEntityLength)
    {
        this.maxVendorEntityLength = maxVendorEntityLength;
    }
    
    public int getMaxVendorEntityLength()
    {
        return maxVendorEntityLength;
    }

    public void setMaxVendorBranchLength(int maxVendorBranchLength)
    {
        this.maxVendorBranchLength = maxVendorBranchLength;
    }
    
    public int getMaxVendorBranchLength()
    {
        return maxVendorBranchLength;
    }

    public void setMaxVendorEntityBranchLength(int maxVendorEntityBranchLength)
    {
        this.maxVendorEntityBranchLength = maxVendorEntityBranchLength;
    }
    
    public int getMaxVendorEntityBranchLength()
    {
        return maxVendorEntityBranchLength;
    }

    public void setMaxBranchLength(int maxBranchLength)
    {
        this.maxBranchLength = maxBranchLength;
    }
    
    public int getMaxBranchLength()
    {
        return maxBranchLength;
    }
    
    public void setLeadCharDigitPrefix(String leadCharDigitPrefix)
    {
        if(leadCharDigitPrefix == null)
            throw new IllegalArgumentException("Null not allowed.");
        this.leadCharDigitPrefix = leadCharDigitPrefix;
    }
    
    public String getLeadCharDigitPrefix()
    {
        return leadCharDigitPrefix;
    }
    
    /**
     * Sorts parts by droppable count, largest first, with the lower index winning ties.
     * crunchStringAtUnderscores relies on this order to hand out leftover drops.
     */
    protected static class IndexedCount implements Comparable
    {
        private int index;
        private int count;
        
        protected IndexedCount(int index, int count)
        {
            this.index = index;
            this.count = count;
        }
        
        public int getIndex()
        {
            return index;
        }
        
        public int getCount()
        {
            return count;
        }
        
        public int compareTo(Object o)
        {
            if(o instanceof IndexedCount)
            {
                IndexedCount that = (IndexedCount)o;
                return (this.count > that.count ? -1 :
                		(this.count < that.count ? 1 :
                			(this.index < that.index ? -1 : 
                				(this.index > that.index ? 1 : 0)))); 
            }
            // A non-IndexedCount always sorts after this one.
            return 1;
        }
    }
}

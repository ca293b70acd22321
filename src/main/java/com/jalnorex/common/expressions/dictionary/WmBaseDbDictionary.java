/*
 * Builds and caches the expression dictionary's KPI and calculated fields from a database
 * connection, on top of the base dictionary. initialize loads entities, keys and relations through
 * the abstract hooks and records when user calculations last changed, which userCalcsAreFresh
 * later compares against. The find methods first look for a field already on the entity and
 * otherwise query the KPI cache tables, turning each row into a WmCalcField or WmUDCField,
 * wrapping vendor rows in a WmGroupField tied to a per-entity vendor id field, and registering
 * results with the entity or the base dictionary. A second path walks parsed KPI expressions to
 * collect the tables, vendors and columns behind data availability. Statements live in fields but
 * are mostly prepared per call and closed afterwards; clearConnection drops them together with the
 * connection.
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmGroupField;
import com.jalnorex.common.expressions.WmUDCField;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.exception.WmFieldNotFoundException;
import com.jalnorex.common.expressions.exception.WmInvalidDictionaryException;
import com.jalnorex.common.expressions.function.WmExpDataAvailBlock;
import com.jalnorex.common.expressions.function.WmExpDataAvailKPI;
import com.jalnorex.common.expressions.kpi.GenericKPIContext;
import com.jalnorex.common.expressions.kpi.KPIContext;
import com.jalnorex.common.expressions.udc.WmUDCIdentifierAttrNode;
import com.jalnorex.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply the FromDB hooks; this class owns the connection, the function table and the
 * KPI lookups that share them.
 */
public abstract class WmBaseDbDictionary extends WmBaseDictionary
{
    /**
     * Always true here, so the find methods take the preparsed-table branch; a subclass returning
     * false routes them to the Unchecked lookups against the raw KPI cache instead.
     */
    public boolean isParsed() {return true;}
    
    /**
     * Only stores the connection; nothing is loaded until initialize runs, and the function table
     * stays null until then.
     */
    public WmBaseDbDictionary(Connection pPooledConnection)
    {
        _connection = pPooledConnection;
    }

    /**
     * The filter limits which vendor rows the group lookups keep; with no filter every vendor row
     * is kept.
     */
    public void setVendorFilter(WmVendorFilter vendorFilter)
    {
        this.vendorFilter = vendorFilter;
    }

    /**
     * Loads the dictionary in a fixed order: hierarchy mode, function table, entities, then entity
     * keys only outside ncMode, then relations, and finally the user-calculation change time.
     */
    protected void initialize() throws WmDictionaryException
    {
	// ncMode is read before any loading because it decides whether entity keys are fetched at all.
	ncMode = EntityHierarchyTypeDAO.getHierarchyMode(_connection);

        // Created before the try block because clearConnection, run on failure, forwards to the
        // function table and needs it non-null.
        _functionTable = new WmProspectFunctionTable(_connection);
        
        try {
            getEntitiesFromDB();
            if ( !ncMode ) getEntityKeysFromDB();
            getRelationsFromDB();
            // This snapshot is the baseline that userCalcsAreFresh compares later change times
            // against.
            _lastUDCUpdate = getLastUserCalcUpdateTime();
        }
        catch(WmDictionaryException ex){
            clearConnection();
            throw ex;
        }
        catch(SQLException ex)
        {
            _logger.error(ex);
            clearConnection();
            throw new WmInvalidDictionaryException(ex);
        }
    }
    
    /**
     * Hooks for subclasses, each reading one part of the dictionary through _connection;
     * initialize calls the entity, key and relation hooks in that order.
     */
    protected abstract void getEntitiesFromDB() throws SQLException, WmDictionaryException;
    protected abstract void getEntityKeysFromDB() throws SQLException, WmDictionaryException;
    protected abstract void getRelationsFromDB() throws SQLException, WmDictionaryException;
    protected abstract WmField getFieldFromDB(WmEntity pEntity, String pFieldName) throws SQLException, WmDictionaryException;

    
    /**
     * Swaps in a new connection for later lookups and passes it to the function table, so
     * initialize must have run first. Statements prepared on the old connection are not closed
     * here.
     */
    public void setConnection(Connection pPooledConnection)
    {
        _connection = pPooledConnection;
        _functionTable.setConnection(pPooledConnection);
    }
    
    /**
     * Drops the connection reference without closing the connection itself, closes every cached
     * statement and resets the fields so later calls prepare fresh ones; the function table is
     * cleared as well.
     */
    public void clearConnection()
    {
        _connection = null;
        WmSqlUtil.closeStatement(_entitySelect);
        WmSqlUtil.closeStatement(_fieldSelect);
        WmSqlUtil.closeStatement(_entityRelationSelect);
        WmSqlUtil.closeStatement(_entityRelationKeysSelect);
        WmSqlUtil.closeStatement(_entityKeySelect);
        WmSqlUtil.closeStatement(_dictFunctionSelect);
        WmSqlUtil.closeStatement(_udcChangedSelect);
        WmSqlUtil.closeStatement(_kpiCacheSelect);
        WmSqlUtil.closeStatement(_kpiCacheExactSelect);
        WmSqlUtil.closeStatement(_kpiCachePreparsedSelect);
        WmSqlUtil.closeStatement(_kpiCachePreparsedSelectAggr);
        WmSqlUtil.closeStatement(_entitySelect1);
        WmSqlUtil.closeStatement(_fieldSelect1);
        WmSqlUtil.closeStatement(_uuidSelect);
        _functionTable.clearConnection();

        _entitySelect1               = null;
    	_fieldSelect1              = null;
    	_uuidSelect              = null;

        // Nulling after closing lets the lazily prepared lookups, such as the preparsed selects,
        // prepare again on the next connection.
        _entitySelect               = null;
        _fieldSelect = null;
        _entityRelationSelect        = null;
        _entityRelationKeysSelect    = null;
        _entityKeySelect            = null;
        _dictFunctionSelect         = null;
	_udcChangedSelect = null;
        _kpiCacheSelect = null;
        _kpiCacheExactSelect = null;
        _kpiCachePreparsedSelect = null;
        _kpiCachePreparsedSelectAggr = null;
        _kpiCacheExactFieldIDSelect = null;
    }
    
    public Connection getConnection(){return _connection;}
    
    public WmExpNode makeFunction(String pFunctionName, Vector pArgList, boolean pInUDC){
        return _functionTable.makeFunction(pFunctionName, pArgList, pInUDC);
    }
    
    /**
     * Returns the latest changed time across all user-defined calculations, or null when the table
     * has no rows or every changed value is NULL, since max then yields NULL.
     */
    protected Date getLastUserCalcUpdateTime()
        throws WmDictionaryException
    {
        Date result = null;
        ResultSet rs = null;
        try {
	    // Resetting the field means a fresh statement is prepared on every call; the finally block
	    // closes it again, so none stays open between calls.
	    _udcChangedSelect = null;
            if (_udcChangedSelect == null){
                String sql = "SELECT max(changed) FROM wmd_udc_def";
                _udcChangedSelect = _connection.prepareStatement(sql);
            }
            
            rs = _udcChangedSelect.executeQuery();
            if (rs.next()){
                // wasNull catches the NULL that max returns on an empty table; the result then
                // stays null.
                Timestamp ts = rs.getTimestamp(1);
                if (!rs.wasNull())
                    result = new Date(ts.getTime());
            }
        }
        catch (SQLException ex){
            // SQL failures here surface as an invalid dictionary rather than as a missing field.
            throw new WmInvalidDictionaryException(ex);
        }
        finally {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_udcChangedSelect);
        }
        return result;
    }
    
    /**
     * Fresh means no user calculation changed after the snapshot from initialize. Example:
     * snapshot 10:00 and current max 10:00 gives true, 10:05 gives false. With no snapshot the
     * answer is true; with a snapshot but a null current max it is false.
     */
    public boolean userCalcsAreFresh()
        throws WmDictionaryException
    {
        boolean result = false;
        if (_lastUDCUpdate != null){
            Date changed = getLastUserCalcUpdateTime();
            if (changed != null && changed.getTime() <= _lastUDCUpdate.getTime())
                result = true;
        }
        else
            result = true;
        
        return result;
    }

    /**
     * Returns a field already on the entity when present, and the cached field must be a
     * WmCalcField for the cast to succeed; otherwise delegates to the three-argument lookup with
     * no aggregation type, which throws when nothing is found.
     */
    public WmCalcField findKPIField(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {	
        WmCalcField ret = (WmCalcField)pEntity.findField(pFieldName);
        if (ret != null)
            return ret;

        
        return findKPIField(pEntity, pFieldName, null);
    }

    /**
     * Resolves a calculated field with an explicit aggregation through the preparsed expression
     * table, keyed on entity id, field name case-insensitively and the aggregation type's
     * one-character id. Returns null when no row matches and turns SQL errors into a not-found
     * error.
     */
    public WmCalcField findPreparsedKpiFieldAggr(WmEntity pEntity, String pFieldName, 
                                         String pAggrType)
    throws WmDictionaryException
    {
        // Aggregated variants are kept under name%%type, e.g. revenue with type T is looked up as
        // revenue%%T, so they stay apart from the plain field.
        WmField field = pEntity.findField(pFieldName + "%%" + pAggrType);
        
        if (field != null)
            return (WmCalcField)field;
        
        // make turns the type text into the AggregationType whose one-character id is bound as the
        // third query parameter.
        AggregationType at = AggregationType.make(pAggrType);

        ResultSet rs = null;
            
        try { 
            // Prepared once and kept until clearConnection, unlike most statements in this class,
            // so only the result set is closed per call.
            if (_kpiCachePreparsedSelectAggr == null){
            
                _kpiCachePreparsedSelectAggr = _connection.prepareStatement(KQI_CACHE_PARSED_SELECT_AGGR);
            }
                
            _kpiCachePreparsedSelectAggr.setInt(1, pEntity.entityId());
            _kpiCachePreparsedSelectAggr.setString(2, pFieldName);
            _kpiCachePreparsedSelectAggr.setString(3, new Character(at.getId()).toString());
                
            rs = _kpiCachePreparsedSelectAggr.executeQuery();
                
            if (rs.next()){
                // Columns are read by position, and in this query field_id comes before
                // field_aggregator, the reverse of the unaggregated query.
                int column = 1;
                int vendor = rs.getInt(column++);
                String calcSource = rs.getString(column++);
                String dataType = rs.getString(column++);
                int fieldId = rs.getInt(column++);
		String fieldAggregator = rs.getString(column++);
		String updatedFieldName = pFieldName;

		// When the requested type equals the field's own aggregator the plain name is kept;
		// otherwise the %%type suffix is added, e.g. revenue requested as T with default S becomes
		// revenue%%T.
		if(!fieldAggregator.equals(pAggrType)) {
		  updatedFieldName = updatedFieldName + "%%" + pAggrType;
		}

                WmCalcField calc = new WmCalcField(updatedFieldName, pEntity, calcSource, at, vendor);
                calc.setFieldId(fieldId);
                calc.setDataType(dataType);
                // The entity's shared vendor id column is added before the calc when the row
                // belongs to a vendor.
                if (vendor > 0)
                    pEntity.addField(getVendorIdField(pEntity));
                pEntity.addField(calc);
                
                // Registers the calc with the base dictionary's parsed calculations in addition to
                // the entity.
                addParsedCalc(calc);
                
                return calc;
            }
        }
        catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
        finally{
            WmSqlUtil.closeResultSet(rs);
        }
        
        return null;
    }



    /**
     * An aggregation type counts as absent when null, empty or the text NULL in any case; absent
     * types use the default-aggregator query. Any null outcome becomes WmFieldNotFoundException,
     * so callers never receive null.
     */
    public WmCalcField findKPIField(WmEntity pEntity, String pFieldName, String pAggrType)
        throws WmDictionaryException
    {	
        WmCalcField ret = null;
    	
        if (isParsed()){
	    if (pAggrType != null && !pAggrType.equalsIgnoreCase("NULL") && !pAggrType.equals(""))
		ret = findPreparsedKpiFieldAggr(pEntity, pFieldName, pAggrType);
	    else
		ret = findPreparsedKpiField(pEntity, pFieldName);
        }
        else
          ret = findKPIFieldUnchecked(pEntity, pFieldName);
        
        if (ret == null)
          throw new WmFieldNotFoundException(pEntity, pFieldName);
        else
          return ret;
    }
    
    /**
     * Reads the row whose expression matches the field's own aggregator and builds a plain
     * WmCalcField with that aggregator. The calc is handed to addParsedCalc but, unlike the
     * aggregated variant, not added to the entity; a vendor row still adds the vendor id field.
     * The statement is prepared once and kept until clearConnection.
     */
    public WmCalcField findPreparsedKpiField(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
        ResultSet rs = null;
        try {
            if (_kpiCachePreparsedSelect == null){
                _kpiCachePreparsedSelect = _connection.prepareStatement(KQI_CACHE_PARSED_SELECT);
            }
            
            _kpiCachePreparsedSelect.setInt(1, pEntity.entityId());
            _kpiCachePreparsedSelect.setString(2, pFieldName);
            
            rs = _kpiCachePreparsedSelect.executeQuery();
            
            if (rs.next()){
                // c.vendor_id, c.expression, df.datatype, df.field_aggregator, df.field_id
                int column = 1;
                int vendor = rs.getInt(column++);
                String calcSource = rs.getString(column++);
                String dataType = rs.getString(column++);
		String entityAggregator = rs.getString(column++);
                int fieldId = rs.getInt(column++);
                
                WmCalcField calc = new WmCalcField(pFieldName, pEntity, calcSource, AggregationType.make(entityAggregator),
                                                        vendor);
                calc.setFieldId(fieldId);
                calc.setDataType(dataType);
                if (vendor > 0)
                    pEntity.addField(getVendorIdField(pEntity));
                addParsedCalc(calc);
                
                return calc;
            }
        }
        catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
        finally{
            WmSqlUtil.closeResultSet(rs);
        }
        
        return null;
    }
    
    /**
     * Non-preparsed path: checks the entity first, then the raw KPI cache by exact name. Returns
     * null when the cache has no row, and SQL errors become not-found.
     */
    public WmCalcField findKPIFieldUnchecked(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
        WmCalcField ret = (WmCalcField)pEntity.findField(pFieldName);
        if (ret != null)
            return ret;
        
        try {
            return getKPIField(pEntity, pFieldName);
        }
        catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
    }

    /**
     * Finds a calc by an external field uuid instead of a name, joining through the field mapping
     * table and skipping cache names containing .daily., .weekly. or .monthly.; the field name
     * comes from the row. Only the first row is used, and null means no match.
     */
    public WmCalcField getKPIFieldGivenID(WmEntity pEntity, String tpFieldID)
        throws SQLException, WmDictionaryException
    {
        // Prepared anew on each call and closed in the finally block.
        _kpiCacheExactFieldIDSelect = null;
        if (_kpiCacheExactFieldIDSelect == null){
    	_kpiCacheExactFieldIDSelect = _connection.prepareStatement(KQI_CACHE_SQL_EXACT_FIELDID);
        }
        
        ResultSet rs = null;
        
        try {
            _kpiCacheExactFieldIDSelect.setInt(1, pEntity.entityId());
            _kpiCacheExactFieldIDSelect.setString(2, tpFieldID);
            
            rs = _kpiCacheExactFieldIDSelect.executeQuery();
            if (!rs.next()){
                return null;
            }
        
            int column = 1;
            int vendor = rs.getInt(column++);
            String calcSource = rs.getString(column++);
            String fieldType = rs.getString(column++);
            String dataType = rs.getString(column++);
        String entityAggregator = rs.getString(column++);
            String fieldName = rs.getString(column++);
            int fieldId = rs.getInt(column++);
    
            // Create an appropriate WmCalcField                
            WmCalcField calc = "U".equals(fieldType) 
                            ? new WmUDCField(fieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendor)
                            : new WmCalcField(fieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendor);
            
            calc.setFieldId(fieldId);
            calc.setDataType(dataType);

                
            // If there is no vendor, we can add this calc to the fields 
            // collection as is.
            if (vendor == 0)
            {
                addField(pEntity, calc);
                return calc;
            }
        
            // There is a vendor, and so we need to group together all
            // the calculations for all the vendors, with an appropriate
            // group field
            addCalc(calc);
            // Even a single vendor row is wrapped in a group bound to the entity's vendor id
            // field; the group and that vendor field go onto the entity, while the inner calc goes
            // to addCalc.
            WmGroupField field = new WmGroupField(fieldName, 
                                getVendorIdField(pEntity), 
                                new WmCalcField[] { calc });
                            
                            pEntity.addField(field);
                            pEntity.addField(field.getVendorField());
                            return field;
        }
        finally{
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_kpiCacheExactFieldIDSelect);
        }
    }

    
    /**
     * Name-based counterpart of getKPIFieldGivenID with its own local statement, matched
     * case-insensitively on the cache field name. Returns null when no row matches; only the first
     * row is read even if several rows share the name.
     */
    public WmCalcField getKPIField(WmEntity pEntity, String pFieldName)
        throws SQLException, WmDictionaryException
    {
        PreparedStatement kpiCacheExactSelect = _connection.prepareStatement(KQI_CACHE_SQL_EXACT);
        
        ResultSet rs = null;
        
        try {
            kpiCacheExactSelect.setInt(1, pEntity.entityId());
            kpiCacheExactSelect.setString(2, pFieldName);
            
            rs = kpiCacheExactSelect.executeQuery();
            if (!rs.next()){
                return null;
            }
        
            int column = 1;
            int vendor = rs.getInt(column++);
            String calcSource = rs.getString(column++);
            String fieldType = rs.getString(column++);
            String dataType = rs.getString(column++);
	    String entityAggregator = rs.getString(column++);
            int fieldId = rs.getInt(column++);
    
            // Create an appropriate WmCalcField                
            WmCalcField calc = "U".equals(fieldType) 
                            ? new WmUDCField(pFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendor)
                            : new WmCalcField(pFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendor);
            
            calc.setFieldId(fieldId);
            calc.setDataType(dataType);

                
            // If there is no vendor, we can add this calc to the fields 
            // collection as is.
            if (vendor == 0)
            {
                addField(pEntity, calc);
                return calc;
            }
        
            // There is a vendor, and so we need to group together all
            // the calculations for all the vendors, with an appropriate
            // group field
            addCalc(calc);
            WmGroupField field = new WmGroupField(pFieldName, 
                                getVendorIdField(pEntity), 
                                new WmCalcField[] { calc });
                            
                            pEntity.addField(field);
                            pEntity.addField(field.getVendorField());
                            return field;
        }
        finally{
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(kpiCacheExactSelect);
        }
    }
    
    /**
     * Aliases are cached per entity. Names shorter than 10 characters are used as is; longer ones
     * become E plus the number of aliases already cached, e.g. a 12-character name with two
     * entities already aliased becomes E2.
     */
    public String getEntityAlias(WmEntity pEntity)
    {
        String alias = (String)entityAliasMap.get(pEntity);
        if (alias != null)
            return alias;
        
        alias = pEntity.entityName();
        if (alias.length() >= 10)
        {
            alias = "E" + entityAliasMap.size();
            
            if (_logger.isDebugEnabled())
                _logger.debug("Using " + alias + " as entity alias for " + pEntity.entityName());
        }
        entityAliasMap.put(pEntity, alias);
        return alias;        
    }

    /**
     * Uppercases first, so the cache key and the alias are both uppercase, e.g. revenue maps to
     * REVENUE. Names of 500 characters or more become FN plus the current cache size.
     */
    public String getFieldnameAlias(String pFieldname)
    {
        pFieldname = pFieldname.toUpperCase();
        
        String alias = (String)fieldnameAliasMap.get(pFieldname);
        if (alias != null)
            return alias;
        
        alias = pFieldname;
        if (alias.length() >= 500)
        {
            alias = "FN" + fieldnameAliasMap.size();
            
            if (_logger.isDebugEnabled())
                _logger.debug("Using " + alias + " as fieldname alias for " + pFieldname);
        }
        fieldnameAliasMap.put(pFieldname, alias);
        return alias;        
    }
    
    /**
     * One vendor id field per entity, created on first use and reused, so every group field of an
     * entity shares it. Its column name is the entity alias plus _vendor_id, e.g. E2_vendor_id.
     */
    public WmVendorIdField getVendorIdField(WmEntity pEntity)
    {
        WmVendorIdField vendorField = (WmVendorIdField)entityVendorMap.get(pEntity);
        if (vendorField != null)
            return vendorField;
        
        vendorField = new WmVendorIdField(pEntity, getEntityAlias(pEntity) + "_vendor_id");
        entityVendorMap.put(pEntity, vendorField);
        return vendorField;
    }

    /**
     * Group counterpart of findKPIField without the entity check; delegates with no aggregation
     * type.
     */
    public WmCalcField findKPIGroupField(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
    	return findKPIGroupField(pEntity, pFieldName, null);
    }
    
    /**
     * Same dispatch as the three-argument findKPIField, except that the unparsed branch builds
     * vendor group fields.
     */
    public WmCalcField findKPIGroupField(WmEntity pEntity, String pFieldName, String pAggrType)
        throws WmDictionaryException
    {
        WmCalcField ret = null;
        
        if (isParsed()){
	    if (pAggrType != null && !pAggrType.equalsIgnoreCase("NULL") && !pAggrType.equals(""))
		ret = findPreparsedKpiFieldAggr(pEntity, pFieldName, pAggrType);
	    else
		ret = findPreparsedKpiField(pEntity, pFieldName);
        }
        else
          ret = findKPIGroupFieldUnchecked(pEntity, pFieldName);
        
        if (ret == null)
          throw new WmFieldNotFoundException(pEntity, pFieldName);
        else
          return ret;
    }

    /**
     * Returns a field already on the entity, otherwise builds the group field from the cache; a
     * null query result passes straight through.
     */
    public WmCalcField findKPIGroupFieldUnchecked(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
        WmCalcField ret = (WmCalcField)pEntity.findField(pFieldName);
        if (ret != null)
            return ret;
        
        try {
            return getKPIGroupField(pEntity, pFieldName);
        }
        catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
    }

    /**
     * Skips the entity check and always queries the cache, building a new field even when the
     * entity already holds one under this name.
     */
    public WmCalcField findKPIGroupFieldForVerifyReportField(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
        try {
            return getKPIGroupField(pEntity, pFieldName);
        }
        catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
    }
    
    /**
     * Builds a field from every cache row whose vendor-neutral name matches: rows for vendors
     * outside the filter are skipped and vendor-0 rows are always kept. Rows come ordered by
     * vendor id with NULL ids last, and getInt reads a NULL id as 0.
     */
    public WmCalcField getKPIGroupField(WmEntity pEntity, String pFieldName)
        throws SQLException, WmDictionaryException 
    {
        // Prepared anew on each call and closed in the finally block.
        _kpiCacheSelect = null;
        if (_kpiCacheSelect == null){
            _kpiCacheSelect = _connection.prepareStatement(KQI_CACHE_SQL);
        }
        
        int[] vendors = null;
        // With no filter, vendors stays null and every row is kept.
        if (vendorFilter != null)
            vendors = vendorFilter.getEntityVendors(pEntity.entityId());
        
        int vendorsFound = 0;
        
        int vnIndex = -1;
        
        ResultSet rs = null;
        
        try {
            
            _kpiCacheSelect.setInt(1, pEntity.entityId());
            _kpiCacheSelect.setString(2, pFieldName);
            
            ArrayList fields = new ArrayList();
            
            rs = _kpiCacheSelect.executeQuery();
            while (rs.next()){
                String fieldName = rs.getString(1);
                int vendorId = rs.getInt(2);
                int fieldId = rs.getInt(7); 
                
                if (vendorId == 0)
                {
                    // Remembers where the vendor-neutral row lands in fields so it can be dropped
                    // later; a later vendor-0 row overwrites the index.
                    vnIndex = fields.size();
                }
                else if (vendors != null)
                {
                    boolean found = false;
                    for (int i = 0; i < vendors.length; ++i)
                        if (vendors[i] == vendorId)
                        {
                            found = true;
                            ++vendorsFound;
                            break;
                        }
                    // Vendor rows not in the filter are left out; vendorsFound counts the rows
                    // that matched.
                    if (!found)
                        continue;
                }
                
                String calcSource = rs.getString(3);
                String fieldType = rs.getString(4);                
                String dataType = rs.getString(5);
		String entityAggregator = rs.getString(6);
                
                // Create an appropriate WmCalcField                
                WmCalcField f = "U".equals(fieldType) 
                            ? new WmUDCField(pFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendorId)
                            : new WmCalcField(pFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendorId);
				f.setFieldId(fieldId);
				f.setDataType(dataType);
                fields.add(f);
            }
            
            if (fields.size() == 0)
                return null;
                
            // When every filtered vendor has a row, the vendor-neutral fallback is removed.
            // Example: filter {3,5} and rows 3, 5 and 0 give fields f3, f5, f0; vendorsFound is 2,
            // so f0 at index 2 goes and a group of f3 and f5 remains. With filter {3,5,7} the
            // fallback stays.
            if (vendors != null && vendorsFound == vendors.length)
            {
                if (vnIndex >= 0)
                    fields.remove(vnIndex);
            }

            // If there is no vendor, we can add this calc to the fields 
            // collection as is.
            if (fields.size() == 1)
            {
                // A lone vendor-neutral field is returned plain; a lone vendor field is still
                // grouped below.
                WmCalcField field = (WmCalcField)fields.get(0);
                if (field.getVendor() == 0){
                    addField(pEntity, field);
                    return field;
                }
            }
            
            // There is a vendor, and so we need to group together all
            // the calculations for all the vendors, with an appropriate
            // group field
            WmCalcField[] calcs = new WmCalcField[fields.size()];
            fields.toArray(calcs);

            // Every calc is registered with addCalc before the group wraps them.
            for (int i = 0; i < calcs.length; ++i)
                addCalc(calcs[i]);
            
            WmGroupField field = new WmGroupField(pFieldName, 
                                getVendorIdField(pEntity), 
                                calcs);
            pEntity.addField(field);
            pEntity.addField(field.getVendorField());
            return field;
        }
        finally {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_kpiCacheSelect);
        }
    }
    
    
    /**
     * Exposes the filter's vendor ids for the entity, or null when no filter is set.
     */
    public int[] getVendorFilter(WmEntity pEntity)
    {
        if (vendorFilter == null)
            return null;
        return vendorFilter.getEntityVendors(pEntity.entityId());
    }

    /**
     * Data-availability fields are cached on the entity under the current KPI type name from
     * getKPIContext(), not under pFieldName, so one cached field answers any name while that type
     * is current. A missing row becomes not-found.
     */
    public WmCalcField findDAKPIField(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
        String kpiFieldName = getKPIContext().getKPITypeName();
        WmCalcField ret = (WmCalcField)pEntity.findField(kpiFieldName);
        if (ret != null)
            return ret;
        
        try{
            ret = getDAKPIField(pEntity, pFieldName);
            if (ret == null)
                throw new WmFieldNotFoundException(pEntity, pFieldName);
            else
                return ret;
        }
            catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
    }
    /**
     * Like findDAKPIField but built from the grouped query; a null result is returned here rather
     * than thrown.
     */
    public WmCalcField findDAKPIGroupField(WmEntity pEntity, String pFieldName)
        throws WmDictionaryException
    {
        String kpiFieldName = getKPIContext().getKPITypeName();
        WmCalcField ret = (WmCalcField)pEntity.findField(kpiFieldName);
        if (ret != null)
            return ret;
        
        try{
            ret = getDAKPIGroupField(pEntity, pFieldName);
            return ret;
        }
        catch (SQLException ex){
            _logger.error(ex);
            throw new WmFieldNotFoundException(pEntity, pFieldName);
        }
    }
    

    /**
     * Builds the data-availability calc from the first exact-name cache row, names it after the
     * current KPI type, registers it with addDAField and adds the vendor id field for vendor rows.
     * Returns null when no row matches.
     */
    public WmCalcField getDAKPIField(WmEntity pEntity, String pFieldName)
        throws SQLException, WmDictionaryException
    {
        _kpiCacheExactSelect = null;
        if (_kpiCacheExactSelect == null){
            _kpiCacheExactSelect = _connection.prepareStatement(KQI_CACHE_SQL_EXACT);
        }
        
        ResultSet rs = null;
	String kpiFieldName = getKPIContext().getKPITypeName();
        
        try {
            _kpiCacheExactSelect.setInt(1, pEntity.entityId());
            _kpiCacheExactSelect.setString(2, pFieldName);
            
            rs = _kpiCacheExactSelect.executeQuery();
            if (!rs.next()){
                return null;
            }

        int column = 1;
            int vendor = rs.getInt(column++);
            String calcSource = rs.getString(column++);
            String fieldType = rs.getString(column++);
            String dataType = rs.getString(column++);
        String entityAggregator = rs.getString(column++);
            int fieldId = rs.getInt(column++);
    
            // Create an appropriate WmCalcField                
            WmCalcField calc = "U".equals(fieldType) 
                            ? new WmUDCField(kpiFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendor)
                            : new WmCalcField(kpiFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendor);
            
            calc.setFieldId(fieldId);
        
            addDAField(pEntity, calc);
            if (vendor != 0)
                pEntity.addField(getVendorIdField(pEntity));
            return calc;
        }
        finally{
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_kpiCacheExactSelect);
        }
    }
    
    /**
     * Wraps getCalendarKPIField so that any failure, parse errors included, is logged and reported
     * as the field not being found; results land in tableNodesArray rather than being returned.
     */
    public void findCalendarKPIField(WmEntity pEntity, String pFieldName, 
                                        List tableNodesArray,boolean groupKpi)
        throws WmDictionaryException
	{	
	    try {
                getCalendarKPIField(pEntity, pFieldName, 
                                tableNodesArray, groupKpi);
	    }
	    catch(Exception ex) {
	        _logger.error(ex);
	        throw new WmFieldNotFoundException(pEntity, pFieldName);
	    }
	
	}
		
	/**
	 * Parses a KPI expression and collects the tables behind it into tableNodesArray. With
	 * groupKpi the cache is matched on the vendor-neutral name and expression and type sit in
	 * columns 3 and 4; otherwise the exact-name query puts them in columns 2 and 3. Only the first
	 * row is used, and a missing row adds nothing.
	 */
	public void getCalendarKPIField(WmEntity pEntity, String pFieldName,
                                        List tableNodesArray,boolean groupKpi)
		throws SQLException, WmDictionaryException, Exception
	{

	  // Only the statement for the chosen query is prepared; both fields are closed in the finally
	  // block.
	  if (groupKpi) {
	    _kpiCacheSelect = null;
	    if (_kpiCacheSelect == null){	    
	      _kpiCacheSelect = _connection.prepareStatement(KQI_CACHE_SQL);
	    }
	  }
	  else{
	    _kpiCacheExactSelect = null;
	    if (_kpiCacheExactSelect == null){	 
	      _kpiCacheExactSelect = _connection.prepareStatement(KQI_CACHE_SQL_EXACT);
	    }
	  }
	  
          ResultSet rs = null;
	  WmExpNode node = null;
	  boolean udc = false;
	  String calcSource = null;
	  String fieldType = null;
	  try {
	    if (groupKpi) {
	      _kpiCacheSelect.setInt(1, pEntity.entityId());
	      _kpiCacheSelect.setString(2, pFieldName);
	      
	      rs = _kpiCacheSelect.executeQuery();
	    }
	    else{
	      _kpiCacheExactSelect.setInt(1, pEntity.entityId());
	      _kpiCacheExactSelect.setString(2, pFieldName);
	      
	      rs = _kpiCacheExactSelect.executeQuery();
	    }
	    
	    if (!rs.next()){
	      return;
	    }
	    if (groupKpi) {
	      calcSource = rs.getString(3);
	      fieldType = rs.getString(4);  
	    }
	    else{
	      calcSource = rs.getString(2);
	      fieldType = rs.getString(3);  
	    }
	    
	    // Fields of type U are parsed as user-defined calculations.
	    if ("U".equals(fieldType)) 
	      udc = true;
	    
	    node = _factory.parse(pEntity, calcSource , udc);
	  }
	  finally{
	    WmSqlUtil.closeResultSet(rs);
	    WmSqlUtil.closeStatement(_kpiCacheSelect);
	    WmSqlUtil.closeStatement(_kpiCacheExactSelect);
	  }
	  
          // Runs after the finally block so this call's statements are closed before the recursive
          // walk resets and prepares the same fields again.
          addToTableList(node, pEntity, tableNodesArray);
	   
	}

        /**
         * Walks the direct children of a parsed expression. A child written {*name} is another KPI
         * and recurses through getCalendarKPIField with the group query, e.g. {*margin} recurses
         * on margin; any other child goes to getKPIInfo. The recursion ends at expressions with no
         * {* children.
         */
        public void addToTableList(WmExpNode expNode, WmEntity pEntity, 
	                           List tableNodesArray)
		throws SQLException, Exception
	{	
	  WmExpStack stack = new WmExpStack(this, pEntity);
	  List nodesList = expNode.getChildren();
	  for (int index = 0; index < nodesList.size(); index++)  {
	    String fieldName = ((WmExpNode)nodesList.get(index)).getNodeName(stack);
	    // A child naming another entity switches pEntity for that child and for every later child
	    // in the loop.
	    if (nodesList.get(index) instanceof WmUDCIdentifierAttrNode){
	      String entityName = ((WmUDCIdentifierAttrNode)nodesList.get(index)).
	        getIdentifier().getEntity();
	      pEntity = findEntity(entityName); 
	    }
	    if (fieldName.startsWith("{*")) {
	      fieldName = fieldName.substring(2, fieldName.length()-1);
              getCalendarKPIField(pEntity, fieldName, tableNodesArray, true);
	    }  
	    else {
		getKPIInfo(pEntity, fieldName, tableNodesArray);
	    }
	  }
	}


	/**
	 * tableNodesArray holds one list per table and vendor, laid out as table name, vendor id, then
	 * uuids. The first list containing both gets the uuid unless already present; otherwise a new
	 * list is appended. Example: empty, then (T1,u1,7) gives [[T1,7,u1]]; (T1,u2,7) makes it
	 * [[T1,7,u1,u2]]; (T1,u3,8) appends [T1,8,u3].
	 */
	public void addToTableNodeArray(String tablename, String uuid, 
	                       List tableNodesArray, Integer vendorId)
	{
	  int tableNodesSize = 0;
	  boolean tableInList = false;

	  tableNodesSize = tableNodesArray.size();
	  Iterator iter = tableNodesArray.iterator();
          while (iter.hasNext()) {
	    List list = (List)iter.next();
	    if (list.contains(tablename)) {
	      if (list.contains(vendorId)) {
		tableInList = true;
		if (!list.contains(uuid)) {
		  list.add(uuid);
		}
		break;
	      }
	    }
	  }

	  if (!tableInList) {
	    tableNodesArray.add(new ArrayList());
            tableNodesSize = tableNodesArray.size();
	    ((List)tableNodesArray.get(tableNodesSize-1)).add(tablename);
	    ((List)tableNodesArray.get(tableNodesSize-1)).add(vendorId); 
	    ((List)tableNodesArray.get(tableNodesSize-1)).add(uuid);
	  }

	}

        /**
         * Resolves one non-KPI child to its table and column and records it with
         * addToTableNodeArray. A {^name} child is first replaced by the expression text of the
         * exact cache row for name when one exists; names that then do not start with a brace are
         * logged and ignored.
         */
        public void getKPIInfo(WmEntity pEntity, String fieldName,
                           List tableNodesArray)
                throws SQLException, Exception
	{


	  if(fieldName.startsWith("{^")) {
	    // Strips the two-character prefix and the closing brace: {^x} becomes x.
	    String newFieldName = fieldName.substring(2, fieldName.length()-1);
	    _fieldSelect1 = null;
	    if (_fieldSelect1 == null){
	      _fieldSelect1 = _connection.prepareStatement(KQI_CACHE_SQL_EXACT);
	    }
	
	    ResultSet rs = null;
	
	    try {
	      _fieldSelect1.setInt(1, pEntity.entityId());
	      _fieldSelect1.setString(2, newFieldName);
	
	      rs = _fieldSelect1.executeQuery();
	      if (rs.next()){
	          fieldName = rs.getString(2);
	      }
	    }
	    finally{
	      WmSqlUtil.closeResultSet(rs);
	      WmSqlUtil.closeStatement(_fieldSelect1);
	    }
	  }

	  // Only braced names refer to dictionary fields at this point.
	  if (!fieldName.startsWith("{")) {	
	    if (_logger.isInfoEnabled())
	      _logger.info("CalendarImpl.addToTableList()"
	              +"Data Availability can not be calculated for: "
	              +fieldName);
	    return;
	  } 

	  // Drops both braces: {rev} becomes rev.
	  String newFieldName = fieldName.substring(1, fieldName.length()-1);

	  _uuidSelect = null;
	  if (_uuidSelect == null){
	      _uuidSelect = _connection.prepareStatement(UUID_SELECT_SQL);
	  }
	
	  ResultSet rs = null;
	  
	  try{
	    // Matched case-insensitively on entity name and field name; the outer join keeps fields
	    // without a table row, giving a null table name.
	    _uuidSelect.setString(1, pEntity.entityName());
	    _uuidSelect.setString(2, newFieldName);
	    
	    rs = _uuidSelect.executeQuery();      
	    if (rs.next()) {
	      int columnIndex = 1;
	                       // The field id column is read only to advance the index; the table
	                       // column text is what gets recorded as the uuid.
	                       rs.getInt(columnIndex++);
	                String uuid = rs.getString(columnIndex++);
	                String tableName= rs.getString(columnIndex++);
			int    vendorId = rs.getInt(columnIndex++);
	      
	      addToTableNodeArray(tableName, uuid, tableNodesArray, new Integer(vendorId));
	    }
	  }
	    finally{
	      WmSqlUtil.closeResultSet(rs);
	      WmSqlUtil.closeStatement(_uuidSelect);
	    }
	  }
	  
    /**
     * Group variant of getDAKPIField with the same vendor filtering and fallback removal as
     * getKPIGroupField, but every calc is named after the current KPI type, uses aggregator S
     * whatever the row says, and is registered through addDAField or addDACalc.
     */
    public WmCalcField getDAKPIGroupField(WmEntity pEntity, String pFieldName)
        throws SQLException, WmDictionaryException 
    {
        _kpiCacheSelect = null;
        if (_kpiCacheSelect == null){
            _kpiCacheSelect = _connection.prepareStatement(KQI_CACHE_SQL);
        }
        
        int[] vendors = null;
        if (vendorFilter != null)
            vendors = vendorFilter.getEntityVendors(pEntity.entityId());
        
        int vendorsFound = 0;
        
        int vnIndex = -1;
        
        ResultSet rs = null;
	String kpiFieldName = getKPIContext().getKPITypeName();
        
        try {
            
            _kpiCacheSelect.setInt(1, pEntity.entityId());
            _kpiCacheSelect.setString(2, pFieldName);
            
            ArrayList fields = new ArrayList();
            
            rs = _kpiCacheSelect.executeQuery();
            while (rs.next()){
                String fieldName = rs.getString(1);
                int vendorId = rs.getInt(2);
                int fieldId = rs.getInt(7);
                
                if (vendorId == 0)
                {
                    vnIndex = fields.size();
                }
                else if (vendors != null)
                {
                    boolean found = false;
                    for (int i = 0; i < vendors.length; ++i)
                        if (vendors[i] == vendorId)
                        {
                            found = true;
                            ++vendorsFound;
                            break;
                        }
                    if (!found)
                        continue;
                }
                
                String calcSource = rs.getString(3);
                String fieldType = rs.getString(4);                
                String dataType = rs.getString(5);
		String entityAggregator = rs.getString(6);
		// The aggregator read from the row is overwritten, so all data-availability calcs built
		// here share the S aggregation.
		entityAggregator = "S";
                
                // Create an appropriate WmCalcField                
                WmCalcField f = "U".equals(fieldType) 
                            ? new WmUDCField(kpiFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendorId)
                            : new WmCalcField(kpiFieldName, pEntity, calcSource, AggregationType.make(entityAggregator), vendorId);
				f.setFieldId(fieldId);
                fields.add(f);
            }
            
            if (fields.size() == 0)
                return null;
                
            if (vendors != null && vendorsFound == vendors.length)
            {
                if (vnIndex >= 0)
                    fields.remove(vnIndex);
            }

            // If there is no vendor, we can add this calc to the fields 
            // collection as is.
            if (fields.size() == 1)
            {
                WmCalcField field = (WmCalcField)fields.get(0);
                if (field.getVendor() == 0){
                    addDAField(pEntity, field);
                    return field;
                }
            }
            
            // There is a vendor, and so we need to group together all
            // the calculations for all the vendors, with an appropriate
            // group field
            WmCalcField[] calcs = new WmCalcField[fields.size()];
            fields.toArray(calcs);

            for (int i = 0; i < calcs.length; ++i)
                addDACalc(calcs[i]);
            
            WmGroupField field = new WmGroupField(kpiFieldName, 
                                getVendorIdField(pEntity), 
                                calcs);
            pEntity.addField(field);
            pEntity.addField(field.getVendorField());
            return field;
        }
        finally {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_kpiCacheSelect);
        } 
    }
    
    
    /**
     * groupType picks the vendor-neutral name lookup, otherwise the exact-name lookup; both return
     * null when no cache row matches.
     */
    public KPIContext getKPIContext(WmEntity pEntity, String pFieldName,  boolean groupType) 
        throws SQLException, WmDictionaryException
    {
      if(groupType) {
	return getUDCKPIContext(pEntity, pFieldName);
      }
      else {
	return getPEGKPIContext(pEntity, pFieldName);
      }
    }

    /**
     * Builds the context from the first grouped row, taking the name from column 1 and passing the
     * other six columns in query order; for vendor variants the row with the lowest vendor id
     * comes first.
     */
    public KPIContext getUDCKPIContext(WmEntity pEntity, String pFieldName)
        throws SQLException, WmDictionaryException
    {
        _kpiCacheSelect = null;
        if (_kpiCacheSelect == null){
            _kpiCacheSelect = _connection.prepareStatement(KQI_CACHE_SQL);
        }
        ResultSet resultSet = null;
        GenericKPIContext kpiContext = null;
        try {
            _kpiCacheSelect.setInt(1, pEntity.entityId());
            _kpiCacheSelect.setString(2, pFieldName);
            
            resultSet = _kpiCacheSelect.executeQuery();
            if (resultSet.next()){
            	
               kpiContext = new GenericKPIContext(resultSet.getString(1),
                                                  resultSet.getInt(2),
                                                  resultSet.getString(3),
                                                  resultSet.getString(4),
                                                  resultSet.getString(5),
                                                  resultSet.getString(6),
						  resultSet.getInt(7));
            } 
        }
        finally{
            WmSqlUtil.closeResultSet(resultSet);
            WmSqlUtil.closeStatement(_kpiCacheSelect);
        }
        
        return kpiContext;
    }
    
    /**
     * Uses pFieldName as the context name because the exact query has no name column; its six
     * columns line up with the grouped query's columns 2 to 7, so both contexts receive the same
     * values in the same order.
     */
    public KPIContext getPEGKPIContext(WmEntity pEntity, String pFieldName)
        throws SQLException, WmDictionaryException {
        _kpiCacheExactSelect = null;
        if (_kpiCacheExactSelect == null){
            _kpiCacheExactSelect = _connection.prepareStatement(KQI_CACHE_SQL_EXACT);
        }
        ResultSet resultSet = null;
        GenericKPIContext kpiContext = null;
        try {
            _kpiCacheExactSelect.setInt(1, pEntity.entityId());
            _kpiCacheExactSelect.setString(2, pFieldName);
            
            resultSet = _kpiCacheExactSelect.executeQuery();
            if (resultSet.next()){
            	
               kpiContext = new GenericKPIContext(pFieldName,
                                                  resultSet.getInt(1),
                                                  resultSet.getString(2),
                                                  resultSet.getString(3),
                                                  resultSet.getString(4),
                                                  resultSet.getString(5),
                                                  resultSet.getInt(6));
            } 
        }
        finally{
            WmSqlUtil.closeResultSet(resultSet);
            WmSqlUtil.closeStatement(_kpiCacheExactSelect);
        }	
	return kpiContext;
   }
    
        
    /**
     * True when the KPI is a user-defined calculation whose parsed expression is itself a
     * data-availability KPI or block, or has a {*name} child that is one, checked recursively
     * through the grouped lookup. Non-U fields and missing KPIs give false, and the first true
     * result ends the scan.
     */
    public boolean hasDataAvailability(WmEntity pEntity, String pFieldName,boolean pGroupType) 
        throws WmDictionaryException
    {
        
        boolean dataAvailability = false;
            
        try {
            WmExpNode node = null;
            WmExpNode childNode = null;
            KPIContext kpiContext = getKPIContext(pEntity, pFieldName, pGroupType);
	    if (kpiContext != null && kpiContext.getFieldType().equals("U")){
                node = _factory.parse(pEntity, kpiContext.getCalcsource(), true);
                
                if (!(node instanceof WmExpDataAvailKPI) && !(node instanceof WmExpDataAvailBlock)){
                    List nodes = node.getChildren();
                    WmExpStack stack = new WmExpStack(this, pEntity);
                    for (int index = 0; index < nodes.size(); ++index){                
                        childNode = (WmExpNode)nodes.get(index); 
                        String nodeName = childNode.getNodeName(stack);
                        // Only {*name} children are followed, e.g. {*margin} is checked as margin;
                        // other children leave the previous false value in place.
                        if (nodeName.startsWith("{*")) {
		          nodeName = nodeName.substring(2, nodeName.length()-1);
                          dataAvailability = hasDataAvailability(pEntity, nodeName, true);
		        }  
                        if (dataAvailability)
                            return dataAvailability;
                    }
                }
                else
                    dataAvailability = true;
            }
           }
            catch (SQLException ex){
                throw new WmInvalidDictionaryException(ex);
        }
        
         return dataAvailability;
    }
    
       
  
    /**
     * Set by the constructor or setConnection and nulled by clearConnection; every lookup prepares
     * its statements on it.
     */
    protected Connection _connection;
    /**
     * Built by initialize and kept in step with the connection by setConnection and
     * clearConnection.
     */
    WmProspectFunctionTable _functionTable;
    /**
     * Change time captured by initialize; null when no user calculation had a changed value at
     * that point.
     */
    Date _lastUDCUpdate;
    
    protected WmVendorFilter vendorFilter = null;
    

    /**
     * Closed and reset by clearConnection along with the other statement fields.
     */
    PreparedStatement _entitySelect;
    
    PreparedStatement _fieldSelect;
    PreparedStatement _entityRelationSelect;
    PreparedStatement _entityRelationKeysSelect;
    PreparedStatement _entityKeySelect;
    PreparedStatement _dictFunctionSelect;
    PreparedStatement _udcChangedSelect;
    /**
     * Shared by several lookups that each reset, prepare and close it within one call, so it holds
     * no open statement between calls.
     */
    protected PreparedStatement _kpiCacheSelect;
    protected PreparedStatement _kpiCacheExactSelect;
    // These are here for the parsed KPI tables.
    private PreparedStatement _kpiCachePreparsedSelect;
    /**
     * Unlike the other statements, this and _kpiCachePreparsedSelect are prepared once and reused
     * until clearConnection.
     */
    private PreparedStatement _kpiCachePreparsedSelectAggr;
    protected PreparedStatement _kpiCacheExactFieldIDSelect;
    
    /**
     * Caches for entity aliases, vendor id fields and uppercase field name aliases; entries are
     * only added in this class, and the alias counters depend on the map sizes.
     */
    private final HashMap entityAliasMap = new HashMap();
    private final HashMap entityVendorMap = new HashMap();
    private final HashMap fieldnameAliasMap = new HashMap();
    
    PreparedStatement _entitySelect1;
    
    PreparedStatement _fieldSelect1;

    /**
     * Reset, prepared and closed within each getKPIInfo call.
     */
    PreparedStatement _uuidSelect;

    /**
     * Uses Oracle (+) outer-join syntax on the table id, so a field without a dict table still
     * matches with a null table name. getKPIInfo reads its columns by position.
     */
    private static final String UUID_SELECT_SQL =
            "SELECT df.field_id, df.table_column, t.table_name, df.vendor_id\n" +
            "  FROM wmn_entity e, wmd_dict_field df, wmd_dict_table t " +
                    "WHERE UPPER(e.entity_name) = UPPER(?) \n" +
            "   AND UPPER(df.field_name) = UPPER(?) \n" +
            "   AND df.entity_id = e.entity_id\n" +
            "   AND df.table_id = t.table_id(+)\n";
            
    
    /**
     * Matches the entity name exactly, without the UPPER comparison used by the other queries.
     */
    private static final String ENTITY_ID_SQL_SELECT =
            "SELECT entity_id FROM wmn_entity WHERE entity_name = ?\n";
    
    /**
     * Matches on vn_field_name, so it returns one row per vendor variant of a field, ordered by
     * vendor id with NULL ids last. getKPIGroupField, getDAKPIGroupField, getCalendarKPIField and
     * getUDCKPIContext read its seven columns by position, so their order must stay as is.
     */
    protected static final String KQI_CACHE_SQL = 
            "SELECT c.field_name, c.vendor_id, c.expression, df.field_type, df.datatype, df.field_aggregator, df.field_id\n" +
            "FROM wmd_kpi_cache c, wmd_field_def df \n" +
            "WHERE c.entity_id = ? AND UPPER(c.vn_field_name) = UPPER(?) AND c.field_id = df.field_id\n" +
            "ORDER BY c.vendor_id NULLS LAST";

    /**
     * Matches one cache name case-insensitively; its six columns are read by position in
     * getKPIField, getDAKPIField, getPEGKPIContext, getCalendarKPIField and getKPIInfo.
     */
    protected static final String KQI_CACHE_SQL_EXACT = 
            "SELECT c.vendor_id, c.expression, df.field_type, df.datatype, df.field_aggregator, df.field_id\n" +
            "FROM wmd_kpi_cache c, wmd_field_def df \n" +
            "WHERE c.entity_id = ? AND UPPER(c.field_name) = UPPER(?) AND c.field_id = df.field_id";
    
    /**
     * Maps an external field uuid to the cache row through the mapping table; the name filters
     * leave out the period-specific variants.
     */
    protected static final String KQI_CACHE_SQL_EXACT_FIELDID =
            "SELECT c.vendor_id, c.expression, df.field_type, df.datatype, df.field_aggregator, c.field_name , df.field_id " +
            "FROM wmd_kpi_cache c, wmd_field_def df, vmm_tp_field_mapping m " +
            "WHERE c.entity_id = ? AND UPPER(m.uuid)  = UPPER(?) AND m.field_id = df.field_id AND c.field_id = df.field_id " +
            "   AND c.field_name not like '%.daily.%' AND c.field_name not like '%.weekly.%' AND c.field_name not like '%.monthly.%' ";
    
    // These are the queries for the parsed KPI tables.
    protected static final String KQI_CACHE_PARSED_SELECT =
            "SELECT c.vendor_id, e.expression, df.datatype, df.field_aggregator, df.field_id\n" +
            "FROM wmd_kpi_cache c, wmd_field_def df, wmd_kpi_cache_expr e \n" +
            "WHERE c.entity_id = ? AND UPPER(c.field_name) = UPPER(?) AND c.field_id = df.field_id AND c.field_id = e.field_id AND e.aggr_type = df.field_aggregator";

    /**
     * Same join as the default parsed query but with the expression's aggregation type bound as a
     * parameter, and with field_id before field_aggregator.
     */
    protected static final String KQI_CACHE_PARSED_SELECT_AGGR =
            "SELECT c.vendor_id, e.expression, df.datatype, df.field_id, df.field_aggregator\n" +
            "FROM wmd_kpi_cache c, wmd_field_def df, wmd_kpi_cache_expr e \n" +
            "WHERE c.entity_id = ? AND UPPER(c.field_name) = UPPER(?) AND c.field_id = df.field_id AND c.field_id = e.field_id AND e.aggr_type = ?";

}

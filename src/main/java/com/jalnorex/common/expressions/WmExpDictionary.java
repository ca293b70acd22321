/*
 * Declares the lookup contract behind expression parsing: resolving entities by name or id; plain,
 * KPI and KPI-group fields with an optional aggregation type; block and table timing for date
 * ranges; vendor ids and aliases; and links between entities. Implementations also carry state
 * through setter and getter pairs for a KPI context, a report definition context and a JDBC
 * connection, with clearConnection alongside. Most lookups declare WmDictionaryException, so
 * callers must handle a failed resolution.
 */
package com.jalnorex.common.expressions;

import com.jalnorex.common.expressions.kpi.KPIContext;
import com.jalnorex.common.expressions.kpi.ReportDefinitionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * An WmExpDictionary keeps track of the entities and fields known to the
 * expression parser and resolves a field or an entity from its name.
 */

public interface WmExpDictionary {

	// special "SuperEntity" name
	static public final String SuperEntityName = "SuperEntity";

	// Vendor dependendant fields
	static public final String VENDOR_NEUTRAL_VENDOR = "Neutral";
	static public final String VENDOR_NEUTRAL_SHORT_NAME = "VNL";
	/**
	 * Single-character type codes; TYPE_UNKNOWN is the char with value 0, which differs from every
	 * letter code here.
	 */
	static public final char TYPE_NC_FIELD = 'P';
	static public final char TYPE_VN_KPI = 'N';
	static public final char TYPE_VS_KPI = 'S';
	static public final char TYPE_EXPR = 'E';
	static public final char TYPE_VENDOR = 'V';
	static public final char TYPE_UNKNOWN = 0;
	static public final int VENDOR_NEUTRAL_VENDOR_ID = 0;

	// magic "technology" field names
	static public final String TECH_FIELD_STR = "Technology";
	static public final String TECH_FIELD_INT = "tech_id";
	
	static public final String DYNAMIC_REHOMINGS_COUNT_FIELD_NAME = "rehomings_count";
	
	WmEntity findEntity( String entityName ) throws WmDictionaryException;
	/**
	 * Unlike findEntity, declares no checked exception, so a failed lookup cannot surface as
	 * WmDictionaryException here.
	 */
	WmEntity findEntityUnchecked( String entityName );
	/**
	 * Fields can be looked up either by entity name or by an already resolved WmEntity.
	 */
	WmField findField( String entity, String name ) throws WmDictionaryException;
	WmField findField( WmEntity e, String name ) throws WmDictionaryException;
	/**
	 * Overloads taking an aggrType look up the KPI computed with that aggregation type.
	 */
	WmCalcField findKPIField( WmEntity KPIEntity, String name ) throws WmDictionaryException;
	WmCalcField findKPIField( WmEntity KPIEntity, String name, String aggrType ) throws WmDictionaryException;
	WmCalcField findKPIGroupField( WmEntity KPIEntity, String name) throws WmDictionaryException;
	WmCalcField findKPIGroupField( WmEntity KPIEntity, String name,  String aggrType) throws WmDictionaryException;
	WmCalcField findDAKPIField( WmEntity KPIEntity, String name) throws WmDictionaryException;
	WmCalcField findDAKPIGroupField( WmEntity KPIEntity, String name) throws WmDictionaryException;
	/**
	 * Unlike the other KPI lookups it returns nothing and instead takes a caller-supplied List,
	 * foundFields.
	 */
	void findCalendarKPIField( WmEntity KPIEntity, String name, List foundFields, boolean burstDimensions) throws WmDictionaryException;
	
	
	String getBlockName( String tableName ) throws WmDictionaryException;
	/**
	 * Block ids can come from a field name or a block name; getBlockInterval likewise takes either
	 * a block name or a block id.
	 */
	int getBlockIdFromFieldName(String fieldName) throws WmDictionaryException;
	int getBlockIdFromBlockName(String blockName) throws WmDictionaryException;
	int getTableInterval( String tableName, Date date1, Date date2 ) throws WmDictionaryException;
	int getFrequencyId( int tableInterval ) throws WmDictionaryException;
	List getTableNamesFromBlock( String blockName ) throws WmDictionaryException;
	int getBlockInterval( String blockName, Date date1, Date date2 ) throws WmDictionaryException;
	int getBlockInterval (int blockId, Date date1, Date date2) throws WmDictionaryException;
	
	// method to add/query KPI info
	void setKPIContext(KPIContext kpiContext );
	KPIContext getKPIContext();

	/**
	 * This overload also declares SQLException, unlike the no-argument getter, and takes a top
	 * entity, a dialect string and an englishAliases flag.
	 */
	KPIContext getKPIContext(WmEntity topEntity, String dialect, boolean englishAliases) throws SQLException, WmDictionaryException;

	// method to add/query Report Definition info
	void setReportDefinitionContext(ReportDefinitionContext reportDefinitionContext );
	ReportDefinitionContext getReportDefinitionContext();

	/**
	 * Takes the same three arguments as the KPIContext overload above.
	 */
	boolean hasDataAvailability(WmEntity topEntity, String dialect, boolean englishAliases) throws WmDictionaryException;

	/**
	 * These Unchecked field and KPI variants, unlike findEntityUnchecked, still declare
	 * WmDictionaryException.
	 */
	WmField findFieldUnchecked( String entityName, String name ) throws WmDictionaryException;
	WmField findFieldUnchecked( WmEntity e, String name ) throws WmDictionaryException;
	WmCalcField findKPIFieldUnchecked( WmEntity e, String KPIName ) throws WmDictionaryException;
	WmCalcField findKPIGroupFieldUnchecked( WmEntity KPIEntity, String name ) throws WmDictionaryException;
	WmCalcField findKPIGroupFieldForVerifyReportField (WmEntity KPIEntity, String name) throws WmDictionaryException;

	/**
	 * Builds an expression node from a function name and a raw Vector of arguments; quoteOn comes
	 * from the caller and no checked exception is declared.
	 */
	WmExpNode makeFunction( String name, Vector args, boolean quoteOn );

	WmEntity findRelatedEntity ( WmEntity entity, String fieldName) throws WmDictionaryException;

	// maps an internal entity id to its entity instance
	WmEntity entityFromId( int entityId ) throws WmDictionaryException;

	// method to get dictionary debug info
	String dictionaryName();

	// check to see if user added fields have changed
	boolean userCalcsAreFresh() throws WmDictionaryException;

	// Performance instrumentation
	double averageFieldAccessTime();
	double averageFieldDBAccessTime();
	double fieldCacheHitRatio();
	long fieldCacheSize();

	void setConnection(Connection connection);
	Connection getConnection();
	int findVendorId(String vendorName) throws WmDictionaryException;
	int[] getVendorFilter(WmEntity entity);
	String getEntityAlias(WmEntity entity);
	String getFieldnameAlias(String fieldName);
	WmVendorIdField getVendorIdField(WmEntity entity);
	
	boolean getHierarchyMode();

	/**
	 * isEntityAbove gives one EntityConnection for a pair of entities, while buildBridge returns
	 * an array of them linking master to snippet.
	 */
	EntityConnection isEntityAbove(WmEntity e1, WmEntity e2) throws WmDictionaryException;
	EntityConnection[] buildBridge(WmEntity master, WmEntity snippet) throws WmDictionaryException;
	String getEntityIdentifier(String entityShortName) throws WmDictionaryException;

	void clearConnection();

}

/*
 * Holds the state its subclasses share, namely name, owning entity, aggregation type, field id and
 * data type, and gives default answers for the rest of WmField. By default a field is protected,
 * not calculated and not a time series. It reports -1 for frequency and interval and null for its
 * block, and maps to a column named after the field in its entity's table. Its analyze hooks do
 * nothing or return the field itself, while write and warp return null.
 */
package com.jalnorex.common.expressions;

abstract class WmFieldBase
    implements WmField {

	String _fieldName;
	WmEntity _entity;
	AggregationType _aggregationType;
	private String dataType;
	
	/**
	 * Stays 0 until setFieldId is called.
	 */
	int fieldId;
	
	
	public WmFieldBase( String name, WmEntity entity, AggregationType aggregationType ) {
		_fieldName = name;
		_entity = entity;
		_aggregationType = aggregationType;
	}
	public String fieldName() {
		return _fieldName;
	}
	
	public WmEntity entity() {
		return _entity;
	}
	
	public int hashCode() {
		// Upper-casing the name matches the case-insensitive equals, so "Cell" and "CELL" on one
		// entity hash alike; name and entity must be non-null here and in equals.
		return _entity.hashCode()+37*_fieldName.toUpperCase().hashCode();
	}
	
	public boolean equals( Object other ) {
		if( !( other instanceof WmField ) )
			return false;
		WmField that = (WmField)other;
		// Any WmField with the same name ignoring case and an equal entity counts as equal;
		// aggregation type, field id and data type play no part.
		return _fieldName.equalsIgnoreCase( that.fieldName() ) && _entity.equals( that.entity());
	}
	
	public String entityName() {
		return _entity.entityName();
	}
	
	public String descriptiveString() {
		return _entity.entityName()+"."+fieldName();
	}
	
	public boolean isTimeSeries() {
		return false;
	}
	
	public AggregationType aggregationType() {
		return _aggregationType;
	}
	
	public AggregationType emitsAggrType() { return null; }
	
	public String sqlExpression() {
		return "";
	}
	
	public String tableColumn() {
		return _fieldName;
	}
	
	public int frequencyId() {
		return -1;
	}
	
	public int interval() {
		return -1;
	}
	
	public String blockName() {
		return null;
	}
	
	public String tableName() {
		return _entity.getEntTable();
	}
	
	public boolean isCalc() {
		return false;
	}
	
	public boolean isProtected() {
		return true;
	}
	
	
	public void analyze( WmExpStack stackEntry ) throws WmDictionaryException {
	}
	
	// analyze for data availability only
	public WmField analyzeDA( WmExpStack stackEntry ) throws WmDictionaryException {
		return this;
	}
	
	// called to analyze for data availability only, return the WmField
	public WmField analyzeDataAvailability(WmExpStack stackEntry ) throws WmDictionaryException {
		return this;
	}
	
	
	public WmExpWriterNode write(WmExpWriter w) throws Exception {
		return null;
	}
	
	public WmExpNode warp( WmExpNode aggrFunction, WmExpIdentifier fieldDrivingAggrFn, WmExpNode scaler ) throws Exception {
		return null;
	}
	
	
	/**
	 * @return the this.fieldId
	 */
	public int getFieldId () {
		return fieldId;
	}
	
	/**
	 * @param fieldId Field ID
	 * to set
	 */
	public void setFieldId ( int fieldId ) {
		this.fieldId = fieldId;
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	public void setAggregationType(AggregationType aggregationType) {
		this._aggregationType = aggregationType;
	}

	
}

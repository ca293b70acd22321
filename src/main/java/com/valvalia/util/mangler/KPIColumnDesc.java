package com.valvalia.util.mangler;

/**
 * Class holding column and source column names, together with an alias and
 * the name of the entity the column belongs to.
 */
public class KPIColumnDesc
{
    private String sourceName = null;
    private String alias = null;
    private String fullName = null;
    private String entityName = null;
    
    /**
     * Once set, only the alias is frozen; the other names stay writable.
     */
    boolean fixed = false;

    /**
     * Getter of field alias
     * 
     * @return Returns the alias.
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Setter of field alias
     * The value is ignored once this descriptor is fixed.
     * @param alias The alias to set.
     */
    public void setAlias(String alias)
    {
        if (!isFixed()){
            this.alias = alias;
        }
    }

    /**
     * Getter of field fullName
     * 
     * @return Returns the fullName.
     */
    public String getFullName()
    {
        return fullName;
    }

    /**
     * Setter of field fullName
     * 
     * @param fullName
     *            The fullName to set.
     */
    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    /**
     * Getter of field sourceName
     * 
     * @return Returns the sourceName.
     */
    public String getSourceName()
    {
        return sourceName;
    }

    /**
     * Setter of field sourceName
     * 
     * @param sourceName
     *            The sourceName to set.
     */
    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    /**
     * Getter of field entityName
     * 
     * @return Returns the entityName.
     */
    public String getEntityName()
    {
        return entityName;
    }

    /**
     * Setter of field entityName
     * 
     * @param entityName
     *            The entityName to set.
     */
    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }
    
    
    /**
     * Accessor fixed
     * @return Returns the fixed.
     */
    public boolean isFixed()
    {
        return fixed;
    }

    /**
     * Modifier fixed
     * @param fixed The fixed to set.
     */
    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
    }

    /**
     * Generate a fully qualified name <EntityName>.<ColumnName>
     * 
     * @return fully qualified name if the name is present
     */
    public String getFullyQualifiedName()
    {

        // Without a full name, the result is null, even when an entity name is present.
        if (fullName != null)
        {
            final StringBuffer columnName = new StringBuffer();
            // Gives "entity.column" when an entity is known, or "column" on its own when it is
            // not.
            columnName.append((entityName != null) ? entityName + "." : "");
            columnName.append(fullName);
            return columnName.toString();
        }
        return fullName;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof KPIColumnDesc))
        {
            return false;
        }
        KPIColumnDesc desc = (KPIColumnDesc) obj;
        // Descriptors are equal when their aliases match, a null alias only another null one
        if (this.alias == null ? desc.alias == null : this.alias.equals(desc.alias))
        {
            return true;
        }
        return false;
    }

    public int hashCode()
    {
        return alias == null ? 0 : alias.hashCode();
    }
}

/*
 * Exercises WmProspectDictionary over a test database built from the kpi and functions schemas and
 * KPI data. KPI fields are found by name, by name with an aggregation, or by id; they are parsed
 * from their stored source and registered on the entity, so a repeated lookup returns the same
 * object and cell.findField sees it. Group KPIs become nested CASE expressions over the vendor id
 * column, ending in the plain calculation or, under a WmVendorFilter, in NULL. Further tests cover
 * KPI contexts, data availability, calendar tables, aliases, hierarchy mode, freshness of user
 * calculations, and reading functions through a replaced connection.
 */
package com.jalnorex.common.expressions.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpFactory;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmGroupField;
import com.jalnorex.common.expressions.exception.WmFieldNotFoundException;
import com.jalnorex.common.expressions.kpi.GenericKPIContext;
import com.jalnorex.common.expressions.kpi.KPIContext;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import standin.TestDatabase;

public class WmProspectDictionaryTest
{
    private Connection connection;
    private WmProspectDictionary dictionary;
    private WmEntity cell;

    @Before
    public void load() throws Exception
    {
        connection = TestDatabase.create("/schema/kpi.sql", "/schema/functions.sql", "/kpi-data.sql");
        dictionary = new WmProspectDictionary(connection);
        cell = dictionary.findEntity("Cell");
    }

    /**
     * analyze is called on the field and its return value is dropped, and then the field itself is
     * written, unlike the expression tests, which write the node analyze returns.
     */
    private static String sql(WmField field, WmProspectDictionary dictionary, WmEntity entity) throws Exception
    {
        field.analyze(new WmExpStack(dictionary, entity));
        return field.write(new WmExpWriter()).toString();
    }

    @Test
    public void kpisParseAnalyzeAndWriteEndToEnd() throws Exception
    {
        // Both {^drop_rate} and {*drop_rate} expand to the drop_rate calculation over
        // CELL_STATS.DROPS * 100.
        WmExpNode node = new WmExpFactory(dictionary).parse(cell, "{^drop_rate} * 2 > {*drop_rate}", false);
        assertEquals("(((CELL_STATS.DROPS * 100) * 2) > (CELL_STATS.DROPS * 100))",
                     node.analyze(new WmExpStack(dictionary, cell)).write(new WmExpWriter()).toString());
        // Carrier names a relation whose target entity is RadioCarrier.
        assertEquals("RadioCarrier", dictionary.findRelatedEntity(cell, "Carrier").entityName());
    }

    @Test
    public void functionsAreReadThroughTheConnectionSetLast() throws Exception
    {
        // The connection is detached before it is closed; ln and sqrt are added only to the new
        // database, so the parse succeeds only if signatures are read through the connection set
        // last.
        dictionary.clearConnection();
        connection.close();
        Connection other = TestDatabase.create("/schema/kpi.sql", "/schema/functions.sql", "/kpi-data.sql");
        try (Statement statement = other.createStatement())
        {
            statement.execute("INSERT INTO wm_function_signature VALUES ('ln', 'NUMBER', 1, 0, 'F')");
            statement.execute("INSERT INTO wm_function_signature VALUES ('sqrt', 'NUMBER', 1, 0, 'F')");
        }
        dictionary.setConnection(other);
        WmExpNode node = new WmExpFactory(dictionary).parse(cell, "ln({calls}) > sqrt({drops})", false);
        assertEquals("(LN(CELL_STATS.CALLS) > SQRT(CELL_STATS.DROPS))",
                     node.analyze(new WmExpStack(dictionary, cell)).write(new WmExpWriter()).toString());
    }

    @Test
    public void findsPreparsedKpisByTheirOwnOrAGivenAggregation() throws Exception
    {
        // Lookup by name ignores case: DROP_RATE finds the KPI with id 100 and its own sum
        // aggregation.
        WmCalcField own = dictionary.findKPIField(cell, "DROP_RATE");
        assertEquals("DROP_RATE", own.fieldName());
        assertSame(AggregationType.sum, own.aggregationType());
        assertEquals(100, own.getFieldId());
        assertEquals("(CELL_STATS.DROPS * 100)", sql(own, dictionary, cell));

        // When an aggregation is given, %%max is appended to the field name and a different
        // calculation is used, DROPS * 1000; repeating the lookup returns the same object.
        WmCalcField max = dictionary.findKPIField(cell, "drop_rate", "max");
        assertEquals("drop_rate%%max", max.fieldName());
        assertSame(AggregationType.max, max.aggregationType());
        assertEquals("(CELL_STATS.DROPS * 1000)", sql(max, dictionary, cell));
        assertSame(max, dictionary.findKPIField(cell, "drop_rate", "max"));

        // The lookup by id returns the drop_rate field that is registered on the entity.
        WmCalcField byId = dictionary.getKPIFieldGivenID(cell, "UUID-100");
        assertEquals("drop_rate", byId.fieldName());
        assertSame(byId, cell.findField("drop_rate"));
    }

    @Test
    public void groupsTheVendorsCalculationsAsTheFilterSays() throws Exception
    {
        WmField all = dictionary.findKPIGroupFieldUnchecked(cell, "g");
        assertTrue(all instanceof WmGroupField);
        // With no filter, one CASE branch is written for each of vendors 3 and 5, and the
        // innermost else falls back to the plain CALLS calculation.
        assertEquals("CASE WHEN (CELL_DIM.Cell_vendor_id = 3) THEN (CELL_STATS.CALLS * 3) ELSE "
                     + "CASE WHEN (CELL_DIM.Cell_vendor_id = 5) THEN (CELL_STATS.CALLS * 5) ELSE CELL_STATS.CALLS END END",
                     sql(all, dictionary, cell));
        assertSame(dictionary.getVendorIdField(cell), cell.findField("Cell_vendor_id"));

        // A second dictionary on the same connection, with a filter returning vendors 3 and 5,
        // writes the same branches but NULL in the final else.
        WmProspectDictionary filtered = new WmProspectDictionary(connection);
        filtered.setVendorFilter(new WmVendorFilter()
        {
            public int[] getEntityVendors(int entityId)
            {
                return new int[] { 3, 5 };
            }
        });
        WmEntity filteredCell = filtered.findEntity("Cell");
        assertEquals("CASE WHEN (CELL_DIM.Cell_vendor_id = 3) THEN (CELL_STATS.CALLS * 3) ELSE "
                     + "CASE WHEN (CELL_DIM.Cell_vendor_id = 5) THEN (CELL_STATS.CALLS * 5) ELSE NULL END END",
                     sql(filtered.findKPIGroupFieldUnchecked(filteredCell, "g"), filtered, filteredCell));
        assertEquals(Arrays.toString(new int[] { 3, 5 }), Arrays.toString(filtered.getVendorFilter(filteredCell)));
    }

    @Test
    public void kpiContextsDataAvailabilityAndCalendarTables() throws Exception
    {
        // A group context is named with a .v0 suffix, g.v0, while an exact one carries the KPI's
        // source and its field type N.
        KPIContext group = dictionary.getKPIContext(cell, "g", true);
        assertEquals("g.v0", group.getKPITypeName());
        KPIContext exact = dictionary.getKPIContext(cell, "drop_rate", false);
        assertEquals("drop_rate", exact.getKPITypeName());
        assertEquals("{drops} * 100", exact.getCalcsource());
        assertEquals("N", exact.getFieldType());

        // setKPIContext supplies the _da context that findDAKPIField turns into a field, which is
        // then registered on the entity.
        dictionary.setKPIContext(new GenericKPIContext("drop_rate_da", 0, null, "N", null, null, 0));
        WmCalcField da = dictionary.findDAKPIField(cell, "drop_rate");
        assertEquals("drop_rate_da", da.fieldName());
        assertSame(da, cell.findField("drop_rate_da"));
        dictionary.setKPIContext(new GenericKPIContext("g_da", 0, null, "N", null, null, 0));
        WmCalcField daGroup = dictionary.findDAKPIGroupField(cell, "g");
        assertEquals("g_da", daGroup.fieldName());
        assertSame(daGroup, cell.findField("g_da"));

        // avail and avail_ref report data availability in the loaded data, and drop_rate does not.
        assertTrue(dictionary.hasDataAvailability(cell, "avail", false));
        assertTrue(dictionary.hasDataAvailability(cell, "avail_ref", false));
        assertFalse(dictionary.hasDataAvailability(cell, "drop_rate", false));

        // Both calls append to one list, and afterwards the expected text shows a single entry
        // listing CELL_STATS with both DROPS and CALLS.
        List tables = new ArrayList();
        dictionary.findCalendarKPIField(cell, "drop_rate", tables, false);
        dictionary.findCalendarKPIField(cell, "g", tables, true);
        assertEquals("[[CELL_STATS, 0, DROPS, CALLS]]", tables.toString());
    }

    @Test
    public void aliasesHierarchyModeAndFreshness() throws Exception
    {
        // The update is checked through a new dictionary built on the connection afterwards, not
        // through the existing instance.
        assertFalse(dictionary.getHierarchyMode());
        try (Statement statement = connection.createStatement())
        {
            statement.execute("UPDATE wmn_hierarchy_type SET hierarchy_type = 'NC'");
        }
        assertTrue(new WmProspectDictionary(connection).getHierarchyMode());

        assertEquals("Cell", dictionary.getEntityAlias(cell));
        // An entity may have an alias different from its name, such as E1 for RadioCarrier, while
        // Cell keeps its own name.
        assertEquals("E1", dictionary.getEntityAlias(dictionary.findEntity("RadioCarrier")));
        assertEquals("RATE", dictionary.getFieldnameAlias("rate"));
        assertEquals("Cell_vendor_id", dictionary.getVendorIdField(cell).fieldName());

        // Adding a row to wmd_udc_def turns userCalcsAreFresh to false on the same instance.
        assertTrue(dictionary.userCalcsAreFresh());
        try (Statement statement = connection.createStatement())
        {
            statement.execute("INSERT INTO wmd_udc_def VALUES (TIMESTAMP '2026-06-01 00:00:00')");
        }
        assertFalse(dictionary.userCalcsAreFresh());
    }

    @Test
    public void unknownKpisAndUnparsableExpressionsFail() throws Exception
    {
        try
        {
            dictionary.findKPIField(cell, "nosuch");
            fail();
        }
        catch (WmFieldNotFoundException ex)
        {
            assertEquals("Field not found: Cell.nosuch", ex.getMessage());
        }
        try
        {
            dictionary.findKPIField(cell, "broken");
            fail();
        }
        catch (WmDictionaryException ex)
        {
            // The KPI named broken has source that cannot be parsed; 9 is the length of '{calls}
            // >', the point where an operand is expected.
            assertEquals("Cannot parse '{calls} >' at 9: operand expected", ex.getMessage());
        }
    }
}

/*
 * Loads WmLiteDictionary from a test database built from the wm and functions schemas and lite
 * data, then checks what it reads: entities with a Cell-to-Site relation, stored fields with
 * table, column, time-series flag, frequency and aggregation, calculated fields that are expanded
 * when written, and functions made from their signatures. The sql helper parses source against
 * Cell, analyzes it through a WmExpStack and writes SQL, so an error from any of these steps
 * reaches the caller. Unknown functions and fields come out as WmDictionaryException with a
 * message that names them.
 */
package com.jalnorex.common.expressions.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDBFunctionNode;
import com.jalnorex.common.expressions.WmExpFactory;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmStoredField;
import com.jalnorex.common.expressions.exception.WmFieldNotFoundException;
import com.jalnorex.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import standin.TestDatabase;

public class WmLiteDictionaryTest
{
    private WmLiteDictionary dictionary;
    private WmEntity cell;

    @Before
    public void load() throws Exception
    {
        // Runs before every test, so each test reads a newly created database through a new
        // dictionary.
        dictionary = new WmLiteDictionary(TestDatabase.create("/schema/wm.sql", "/schema/functions.sql", "/lite-data.sql"));
        cell = dictionary.findEntity("Cell");
    }

    private String sql(String source) throws Exception
    {
        WmExpNode node = new WmExpFactory(dictionary).parse(cell, source, false);
        return node.analyze(new WmExpStack(dictionary, cell)).write(new WmExpWriter()).toString();
    }

    @Test
    public void readsEntitiesFieldsAndRelations() throws Exception
    {
        WmEntity site = dictionary.findEntity("Site");
        assertSame(site, dictionary.findRelatedEntity(cell, "Site"));
        // Cell reaches Site, but the reverse lookup from Site to Cell gives null.
        assertNull(dictionary.findRelatedEntity(site, "Cell"));

        WmStoredField calls = (WmStoredField)dictionary.findField(cell, "calls");
        assertEquals("CELL_STATS", calls.tableName());
        assertEquals("CALLS", calls.tableColumn());
        assertTrue(calls.isTimeSeries());
        assertEquals(7, calls.frequencyId());
        assertSame(calls, dictionary.findField("Cell", "calls"));
        WmStoredField population = (WmStoredField)dictionary.findField(site, "population");
        // Site's population has a different frequency from calls and is aggregated with maxmax.
        assertEquals(3, population.frequencyId());
        assertSame(AggregationType.maxmax, population.aggregationType());

        WmCalcField rate = (WmCalcField)dictionary.findField(cell, "rate");
        assertEquals("{calls} * 100", rate.sqlExpression());
        // {rate} expands to its calculation {calls} * 100 over CELL_STATS.CALLS, and abs is
        // written as ABS.
        assertEquals("(ABS(CELL_STATS.CALLS) > (CELL_STATS.CALLS * 100))", sql("abs({calls}) > {rate}"));

        try
        {
            // population belongs to Site, so looking it up on Cell fails, and the message joins
            // entity and field with a dot.
            dictionary.findField(cell, "population");
            fail();
        }
        catch (WmFieldNotFoundException ex)
        {
            assertEquals("Field not found: Cell.population", ex.getMessage());
        }
        assertNull(dictionary.findFieldUnchecked(cell, "population"));
    }

    @Test
    public void makesFreshFunctionsFromTheirSignatures() throws Exception
    {
        Vector args = new Vector();
        args.add(new WmExpFactory(dictionary).parse(cell, "{calls}", false));
        // makeFunction builds the node from the function's signature and takes the given arguments
        // as its argument list.
        WmExpNode abs = dictionary.makeFunction("abs", args, false);
        assertTrue(abs instanceof WmExpDBFunctionNode);
        assertEquals("abs({calls})", abs.expressionString());
        // Each call returns a new node, and a null argument list prints as abs().
        assertNotSame(abs, dictionary.makeFunction("abs", args, false));
        assertEquals("abs()", dictionary.makeFunction("abs", null, false).expressionString());
        // vsum comes back as an entity aggregation instead of a database function, and an unknown
        // name gives null instead of an exception.
        assertTrue(dictionary.makeFunction("vsum", args, false) instanceof WmEntityAggregationFunctionNode);
        assertNull(dictionary.makeFunction("nosuch", args, false));
        // Two arguments to abs fail validation, and the first element of the result names the
        // function.
        assertEquals(new WmExpFactory(dictionary).parse(cell, "abs(1, 2)", false).validateArguments(true, null)[0], "abs");
    }

    @Test
    public void unknownFunctionsAndFieldsAreNamed() throws Exception
    {
        // Each case pairs a source with the message sql must throw; passing the source to fail
        // names the case that did not throw.
        String[][] cases = { { "nosuch({calls})", "Unknown function: nosuch" }, { "{nosuch} > 1", "Field not found: Cell.nosuch" } };
        for (int i = 0; i < cases.length; ++i)
        {
            try
            {
                sql(cases[i][0]);
                fail(cases[i][0]);
            }
            catch (WmDictionaryException ex)
            {
                assertEquals(cases[i][1], ex.getMessage());
            }
        }
    }
}

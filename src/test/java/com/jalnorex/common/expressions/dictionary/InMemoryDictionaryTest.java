/*
 * Checks the two in-memory dictionaries. MockDictionary numbers entities from 1 in the order
 * given, relates Cell and Site both ways, and supplies stored fields with TAB_ table names, COL_
 * column names and sum aggregation; mockField adds a calculated field, and the cache counters are
 * read after the lookups. ParseOnlyDictionary matches entity names without regard to case, numbers
 * them from 0 as they are requested, and answers related-entity lookups for unknown names. An
 * unknown entity makes findEntity throw WmEntityNotFoundException, while findEntityUnchecked
 * returns null.
 */
package com.jalnorex.common.expressions.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmStoredField;
import com.jalnorex.common.expressions.WmUDCField;
import com.jalnorex.common.expressions.exception.WmEntityNotFoundException;

import org.junit.Test;

public class InMemoryDictionaryTest
{
    @Test
    public void mockDictionaryMakesEntitiesFieldsAndRelations() throws Exception
    {
        MockDictionary dictionary = new MockDictionary(new String[] { "Cell", "Site" });
        WmEntity cell = dictionary.findEntity("Cell");
        WmEntity site = dictionary.findEntity("Site");
        assertEquals(1, cell.entityId());
        assertEquals(2, site.entityId());
        assertSame(site, dictionary.findRelatedEntity(cell, "Site"));
        assertSame(cell, dictionary.findRelatedEntity(site, "Cell"));
        assertSame(site, dictionary.entityFromId(2));

        WmStoredField calls = (WmStoredField)dictionary.findField(cell, "calls");
        assertEquals("TAB_CELL", calls.tableName());
        assertEquals("COL_CALLS", calls.tableColumn());
        assertSame(AggregationType.sum, calls.aggregationType());
        // Looking a field up by entity name returns the same object as looking it up by entity.
        assertSame(calls, dictionary.findField("Cell", "calls"));

        dictionary.mockField("Cell", "rate", "{calls} * 100");
        WmField rate = dictionary.findField(cell, "rate");
        assertTrue(rate instanceof WmUDCField);
        assertEquals("{calls} * 100", ((WmUDCField)rate).sqlExpression());

        // Three field lookups ran, calls by entity, calls by name and rate, and the expected ratio
        // 1.0 / 3 fits one cache hit among them, with two distinct fields held.
        assertEquals(1.0 / 3, dictionary.fieldCacheHitRatio(), 1e-9);
        assertEquals(2, dictionary.fieldCacheSize());
        assertTrue(dictionary.averageFieldAccessTime() > 0);
        assertTrue(dictionary.averageFieldDBAccessTime() > 0);
    }

    @Test
    public void parseOnlyDictionaryMakesWhatItIsAskedFor() throws Exception
    {
        ParseOnlyDictionary dictionary = new ParseOnlyDictionary();
        WmEntity cell = dictionary.findEntity("Cell");
        // CELL finds the Cell entity made a line earlier, and ids follow request order, Cell 0 and
        // then Site 1; the unchecked lookup does not make Other.
        assertSame(cell, dictionary.findEntity("CELL"));
        assertEquals(0, cell.entityId());
        assertEquals(1, dictionary.findEntity("Site").entityId());
        assertNull(dictionary.findEntityUnchecked("Other"));

        WmField calls = dictionary.findField(cell, "calls");
        assertSame(calls, dictionary.findField("cell", "calls"));
        // A name that is a field, calls, gives no related entity, while the unknown name Other
        // yields an entity of that name.
        assertNull(dictionary.findRelatedEntity(cell, "calls"));
        assertEquals("Other", dictionary.findRelatedEntity(cell, "Other").entityName());
        try
        {
            dictionary.getBlockName("T");
            fail();
        }
        catch (WmDictionaryException expected)
        {
        }
    }

    @Test
    public void anUnknownEntityIsNotFound()
    {
        MockDictionary dictionary = new MockDictionary(new String[] { "Cell" });
        try
        {
            dictionary.findEntity("Site");
            fail();
        }
        catch (WmDictionaryException ex)
        {
            // The message joins Entity not found: and the name as given.
            assertTrue(ex instanceof WmEntityNotFoundException);
            assertEquals("Entity not found: Site", ex.getMessage());
        }
        assertNull(dictionary.findEntityUnchecked("Site"));
    }
}

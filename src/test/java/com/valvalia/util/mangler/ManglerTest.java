/*
 * Tests Mangler directly. mangle shortens a name to a maximum length and keeps names unique within
 * a context, where the context name ignores case; the KPI helpers build prefixed names and look up
 * names already issued; and generateViewColumns writes select items, giving entity-prefixed names
 * to columns that share an alias. Persistence through DefaultSQLPersister restores issued names,
 * so a new Mangler does not hand them out again. The column helper builds a descriptor from
 * entity, full name, source and alias.
 */
package com.valvalia.util.mangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import standin.TestDatabase;

public class ManglerTest
{
    private static KPIColumnDesc column(String entity, String fullName, String source, String alias)
    {
        KPIColumnDesc column = new KPIColumnDesc();
        column.setEntityName(entity);
        column.setFullName(fullName);
        column.setSourceName(source);
        column.setAlias(alias);
        return column;
    }

    @Test
    public void namesAreUniqueWithinAContext()
    {
        Mangler mangler = new Mangler(false, false, false);
        // Total Revenue is upper-cased with an underscore and cut to 8 characters, TOTAL_RE; the
        // same name in another case and context case returns it again, while Total Returns, which
        // cuts to the same text, gets TOTAL__1, the suffix replacing trailing characters to stay
        // within 8.
        assertEquals("TOTAL_RE", mangler.mangle("ctx", "Total Revenue", 8));
        assertEquals("TOTAL_RE", mangler.mangle("CTX", "total revenue", 8));
        assertEquals("TOTAL__1", mangler.mangle("ctx", "Total Returns", 8));
        // Each context has its own names, so other can hand out TOTAL_RE again.
        assertEquals("TOTAL_RE", mangler.mangle("other", "Total Returns", 8));
        // With a DefaultSmasher the name is compacted instead of cut, giving TOTAL_RV.
        assertEquals("TOTAL_RV", new Mangler(new DefaultSmasher(false, false), false, false, false).mangle("c", "Total Revenue", 8));

        assertEquals("NOK_BSC_TRAFFIC", mangler.getOracleNameFromFullKPIName("Nokia.BSC.Traffic", "ctx"));
        // getOracleNameFromKPIName keeps only the last part, and this case expects Drop_PC from
        // _Drop_%.
        assertEquals("Drop_PC", mangler.getOracleNameFromKPIName("Nokia.BSC._Drop_%", "ctx"));
        assertEquals("NOK_BSC_TRAFFIC", mangler.findKPI("ctx", "Nokia.BSC.Traffic"));
        // findKPI returns the mangled name only for a name issued in the context; otherwise it
        // gives the last part, Traffic, or in an unknown context the upper-cased name cut to 30
        // characters.
        assertEquals("Traffic", mangler.findKPI("ctx", "Ericsson.BSC.Traffic"));
        assertEquals("A_NAME_THAT_IS_LONGER_THAN_THI", mangler.findKPI("none", "A_name_that_is_longer_than_thirty_characters"));

        // A LinkedHashMap keeps the written items in key order; DROPS is shared by Cell and Site,
        // so each gets an entity-prefixed name, while CALLS stays as it is, and whitespace is
        // collapsed before comparing.
        Map columns = new LinkedHashMap();
        columns.put("CALLS", new ArrayList(Arrays.asList(column("Cell", "Nokia.calls", "c.calls", "CALLS"))));
        columns.put("DROPS", new ArrayList(Arrays.asList(column("Cell", "Nokia.drops", "c.nd", "DROPS"),
                                                         column("Site", "Nokia.drops", "s.nd", "DROPS"))));
        assertEquals("c.calls CALLS, c.nd CEL_NOKIA_DROPS, s.nd SIT_NOKIA_DROPS",
                     mangler.generateViewColumns(columns, "view").replaceAll("\\s+", " "));
    }

    @Test
    public void aSingleDotNameGetsAnEmptyBranch()
    {
        Mangler mangler = new Mangler(false, false, false);
        // A name with a single dot gets an empty branch, which is written as A between the prefix
        // and the name.
        assertEquals("HUA_A_TRAFFIC", mangler.getOracleNameFromFullKPIName("Huawei.Traffic", "sales"));

        Map columns = new LinkedHashMap();
        columns.put("LOAD", new ArrayList(Arrays.asList(column("Cell", "load", "c.load", "LOAD"),
                                                        column("Site", "load", "s.load", "LOAD"))));
        // contains is used because the order of the two items is not asserted.
        String view = mangler.generateViewColumns(columns, "view").replaceAll("\\s+", " ");
        assertTrue(view.contains("c.load CEL_A_LOAD") && view.contains("s.load SIT_A_LOAD"));
    }

    @Test
    public void aRepeatedColumnTakesAnIndexSuffixInTheView()
    {
        Map columns = new LinkedHashMap();
        columns.put("DROPS", new ArrayList(Arrays.asList(column("Cell", "Nokia.drops", "c.nd", "DROPS"),
                                                         column("Cell", "Nokia.drops", "c.nd2", "DROPS"))));
        String view = new Mangler(false, false, false).generateViewColumns(columns, "view").replaceAll("\\s+", " ");
        // The same entity and name twice give the second item an _1 suffix.
        assertTrue(view, view.contains("c.nd CEL_NOKIA_DROPS") && view.contains("c.nd2 CEL_NOKIA_DROPS_1"));
    }

    @Test
    public void descriptorsWithOneAliasAreOneHashKey()
    {
        // Descriptors with the same alias are expected to be equal and to hash alike even when
        // entity, name and source differ, and a null alias does not equal X.
        assertEquals(1, new HashSet(Arrays.asList(column("Cell", "a", "c.a", "X"), column("Site", "b", "s.b", "X"))).size());
        assertFalse(column("Cell", "a", "c.a", null).equals(column("Cell", "a", "c.a", "X")));
    }

    @Test
    public void persistedNamesComeBackAndAreNotHandedOutAgain() throws Exception
    {
        ManglingPersister persister = new DefaultSQLPersister(TestDatabase.create("/schema/mangler.sql"));
        Mangler first = new Mangler(false, false, false);
        first.mangle("ctx", "Total Revenue", 8);
        first.mangle("ctx", "Total Returns", 8);
        // Updates are saved for the one context and then through the overload without a context.
        first.saveUpdates("ctx", persister);
        first.saveUpdates(persister);

        Mangler second = new Mangler(false, false, false);
        second.load("ctx", persister);
        // load restores both names, so Total Returns gets back TOTAL__1, and a new colliding name
        // takes the next free suffix, TOTAL__2.
        assertEquals(2, second.size("ctx"));
        assertEquals("TOTAL__1", second.mangle("ctx", "Total Returns", 8));
        assertEquals("TOTAL__2", second.mangle("ctx", "Total Remainder", 8));

        // Clearing removes the stored names, so a fresh Mangler loads none for ctx.
        second.clearPersistence("ctx", persister);
        Mangler third = new Mangler(false, false, false);
        third.load("ctx", persister);
        assertEquals(0, third.size("ctx"));
    }
}

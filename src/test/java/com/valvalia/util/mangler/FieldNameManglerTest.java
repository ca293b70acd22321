/*
 * Drives FieldNameMangler, which turns the full names of KPI columns into aliases within a context
 * and can persist them in the mangler schema. The columns helper builds descriptors from entity
 * and full-name pairs, and aliases joins the resulting aliases with spaces, printing null for a
 * descriptor that got none. The tests cover collisions, compacting of long names, saving and
 * reloading into a new instance, clearing a context, and the empty context.
 */
package com.valvalia.util.mangler;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;
import standin.TestDatabase;

public class FieldNameManglerTest
{
    private Connection connection;
    private FieldNameMangler mangler;

    @Before
    public void load() throws Exception
    {
        // Runs before every test, so each test starts on a new database and mangler.
        connection = TestDatabase.create("/schema/mangler.sql", "/mangler-data.sql");
        mangler = new FieldNameMangler(connection, true, false, false);
    }

    private static KPIColumnDesc[] columns(String... entityAndFullNames)
    {
        // Arguments are read in pairs, and integer division drops an odd trailing argument.
        KPIColumnDesc[] columns = new KPIColumnDesc[entityAndFullNames.length / 2];
        for (int i = 0; i < columns.length; ++i)
        {
            columns[i] = new KPIColumnDesc();
            columns[i].setEntityName(entityAndFullNames[2 * i]);
            columns[i].setFullName(entityAndFullNames[2 * i + 1]);
        }
        return columns;
    }

    private static String aliases(KPIColumnDesc[] columns)
    {
        StringBuffer s = new StringBuffer();
        // StringBuffer.append prints a null alias as the word null.
        for (int i = 0; i < columns.length; ++i)
            s.append(i == 0 ? "" : " ").append(columns[i].getAlias());
        return s.toString();
    }

    @Test
    public void collisionsAreResolvedByVendorThenBySuffix()
    {
        // The two calls names come from different vendors, so each alias gets its vendor's prefix,
        // while drops is unique and stays bare.
        KPIColumnDesc[] byVendor = columns("Cell", "Nokia.BSC.calls", "Cell", "Ericsson.BSC.calls", "Cell", "Nokia.BSC.drops");
        mangler.generateKPIColumnAliases(byVendor, "report");
        assertEquals("NOK_CALLS ERI_CALLS DROPS", aliases(byVendor));

        // Here the collisions are settled by suffix: the first keeps CALLS, and the later ones get
        // _1 and _2 in order.
        KPIColumnDesc[] bySuffix = columns("Cell", "X.calls", "Cell", "Y.calls", "Cell", "Z.calls");
        mangler.generateKPIColumnAliases(bySuffix, "report");
        assertEquals("CALLS CALLS_1 CALLS_2", aliases(bySuffix));
    }

    @Test
    public void aLongNameIsCompactedWithTheCommonAbbreviations()
    {
        // Spaces and the hyphen become underscores, letters are upper-cased, Successful shrinks to
        // SUCC, and the vendor part is dropped because nothing collides.
        KPIColumnDesc[] columns = columns("Cell", "Nokia.BSC.Successful Call Attempts-Per Hour");
        mangler.generateKPIColumnAliases(columns, "report");
        assertEquals("SUCC_CALL_ATTEMPTS_PER_HOUR", aliases(columns));
    }

    @Test
    public void savedAliasesComeBackInANewInstance() throws Exception
    {
        mangler.generateKPIColumnAliases(columns("Cell", "Nokia.BSC.calls", "Cell", "Ericsson.BSC.calls"), "report");
        // save writes the context's aliases, so a new instance on the same connection can read
        // them.
        mangler.save("report");

        FieldNameMangler reloaded = new FieldNameMangler(connection, true, false, false);
        KPIColumnDesc[] asked = columns("Cell", "Ericsson.BSC.calls", "Cell", "Nokia.BSC.calls", "Site", "Nokia.BSC.calls");
        reloaded.getColumnAliases(asked, "report");
        // Only Cell entries were saved, so the Site descriptor with the same full name gets no
        // alias.
        assertEquals("ERI_CALLS NOK_CALLS null", aliases(asked));
        assertEquals(2, reloaded.getCurrentMappings("report").size());
        assertEquals("NOK_CALLS", reloaded.getColumnAlias(asked[1], "report"));

        // After clearPersistence, a new instance finds no mappings for the context.
        reloaded.clearPersistence("report");
        FieldNameMangler cleared = new FieldNameMangler(connection, true, false, false);
        assertEquals(0, cleared.getCurrentMappings("report").size());
    }

    @Test
    public void anEmptyContextIsReadBackFromWhereItIsSaved() throws Exception
    {
        // The empty string works as an ordinary context: it is saved, and both its aliases come
        // back.
        mangler.generateKPIColumnAliases(columns("Cell", "Nokia.BSC.calls", "Cell", "Ericsson.BSC.calls"), "");
        mangler.save("");

        FieldNameMangler reloaded = new FieldNameMangler(connection, true, false, false);
        KPIColumnDesc[] asked = columns("Cell", "Nokia.BSC.calls");
        reloaded.getColumnAliases(asked, "");
        assertEquals("NOK_CALLS", aliases(asked));
        assertEquals("NOK_CALLS", reloaded.getColumnAlias(asked[0], ""));
        assertEquals(2, reloaded.getCurrentMappings("").size());
    }
}

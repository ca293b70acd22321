/*
 * Drives the expression language end to end against a MockDictionary with the entities Cell and
 * Site. Sources are parsed in the context of Cell, analyzed on a stack for Cell, and written to
 * SQL text that is compared exactly. The cases cover precedence, how truth values and other values
 * are tested, identifier forms in calculations, inline expansion of a calculated field, and parse
 * error messages.
 */
package com.jalnorex.common.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnorex.common.expressions.dictionary.MockDictionary;
import com.jalnorex.common.expressions.udc.WmUDCIdentifierAttrNode;

import java.util.List;

import org.junit.Test;

public class ExpressionLanguageTest
{
    private final MockDictionary dictionary = new MockDictionary(new String[] { "Cell", "Site" });

    private WmExpNode parse(String source, boolean udc) throws Exception
    {
        return new WmExpFactory(dictionary).parse(dictionary.findEntity("Cell"), source, udc);
    }

    private String sql(String source) throws Exception
    {
        // sql always analyzes before writing; parse alone is used where only the tree or the parse
        // error matters.
        WmExpNode node = parse(source, false).analyze(new WmExpStack(dictionary, dictionary.findEntity("Cell")));
        return node.write(new WmExpWriter()).toString();
    }

    @Test
    public void compilesAnExpressionToSql() throws Exception
    {
        assertEquals("((TAB_CELL.COL_CALLS > 10) AND (NOT (TAB_CELL.COL_DROPS <> '0')))",
                     sql("{calls} > 10 && !{drops}"));
    }

    @Test
    public void precedenceAndParentheses() throws Exception
    {
        // && binds tighter than ||, and = binds tighter than &&, so this groups as a OR (b AND (c
        // = 1)).
        assertEquals("(TAB_CELL.COL_A OR (TAB_CELL.COL_B AND (TAB_CELL.COL_C = 1)))", sql("{a} || {b} && {c} = 1"));
        assertEquals("((TAB_CELL.COL_A OR TAB_CELL.COL_B) AND (TAB_CELL.COL_C <> 'x'))", sql("({a} || {b}) && {c} != 'x'"));
        assertEquals("((TAB_CELL.COL_A * 2) < MOD(TAB_CELL.COL_B, 3))", sql("{a}*2 < {b} % 3"));
        // * and % share one level and group left to right, so a * b % 3 becomes MOD(a * b, 3).
        // Parentheses change that in the next case.
        assertEquals("MOD((TAB_CELL.COL_A * TAB_CELL.COL_B), 3)", sql("{a} * {b} % 3"));
        assertEquals("(TAB_CELL.COL_A * MOD(TAB_CELL.COL_B, 3))", sql("{a} * ({b} % 3)"));
        // ?: groups to the right, so the second conditional becomes the ELSE of the first.
        assertEquals("CASE WHEN (TAB_CELL.COL_A >= 1) THEN 1 ELSE CASE WHEN (TAB_CELL.COL_B <= 2) THEN 2 ELSE 3 END END",
                     sql("{a} >= 1 ? 1 : {b} <= 2 ? 2 : 3"));
    }

    @Test
    public void onlyATestThatIsNoTruthValueIsComparedWithZero() throws Exception
    {
        assertEquals("(NOT (TAB_CELL.COL_A > 1))", sql("!({a} > 1)"));
        // An operand that is no truth value is compared with '0' before NOT or ?: applies. A
        // comparison, isnull or NOT result is used as is.
        assertEquals("(NOT (NOT (TAB_CELL.COL_A <> '0')))", sql("!!{a}"));
        assertEquals("(NOT (TAB_CELL.COL_A IS NULL))", sql("!isnull({a})"));
        assertEquals("CASE WHEN (TAB_CELL.COL_A IS NULL) THEN 0 ELSE TAB_CELL.COL_A END", sql("isnull({a}) ? 0 : {a}"));
        assertEquals("CASE WHEN ((TAB_CELL.COL_A * 2) <> '0') THEN 'y' ELSE 'n' END", sql("{a} * 2 ? 'y' : \"n\""));
        assertEquals("CASE WHEN (COALESCE(TAB_CELL.COL_A, 0) <> '0') THEN 1 ELSE 0 END", sql("coalesce({a}, 0) ? 1 : 0"));
    }

    @Test
    public void identifierForms() throws Exception
    {
        assertEquals("(TAB_SITE.COL_CALLS > TAB_CELL.COL_CALLS)", sql("{Site.calls} > {calls}"));
        // Nosite is no entity of the dictionary, so the whole text stays a column name of Cell.
        assertEquals("TAB_CELL.COL_NOSITE.CALLS", sql("{Nosite.calls}"));

        // Parsed as a user-defined calculation, the tree's children are the four operands in
        // source order, and the three identifiers are WmUDCIdentifierAttrNode leaves.
        List children = parse("{Site.calls} > {^kpi} ? {*group} : 1", true).getChildren();
        assertEquals(4, children.size());
        WmExpStack stack = new WmExpStack(dictionary, dictionary.findEntity("Cell"));
        String[] names = { "{calls}", "{^kpi}", "{*group}", "1" };
        // Only the three identifiers are checked for their entity: Site.calls carries Site, while
        // the ^ and * forms carry the current entity, Cell.
        String[] entities = { "Site", "Cell", "Cell" };
        for (int i = 0; i < names.length; ++i)
            assertEquals(names[i], ((WmExpNode)children.get(i)).getNodeName(stack));
        for (int i = 0; i < entities.length; ++i)
            assertEquals(entities[i], ((WmUDCIdentifierAttrNode)children.get(i)).getIdentifier().getEntity());

        try
        {
            // Outside a calculation, {^kpi} is looked up as an ordinary field of Cell and fails
            // there.
            sql("{^kpi} > 1");
            fail();
        }
        catch (WmDictionaryException ex)
        {
            assertEquals("Field not found: Cell.kpi", ex.getMessage());
        }
    }

    @Test
    public void aCalculationIsWrittenInline() throws Exception
    {
        // rate is expanded inline: its expression takes the place of {rate} in the SQL, inside
        // parentheses.
        dictionary.mockField("Cell", "rate", "{calls} * 100");
        assertEquals("CASE WHEN ((TAB_CELL.COL_CALLS * 100) >= 3) THEN MOD(TAB_CELL.COL_CALLS, 7) ELSE 0 END",
                     sql("{rate} >= 3 ? {calls} % 7 : 0"));
    }

    @Test
    public void aSourceThatDoesNotParseNamesTheFault() throws Exception
    {
        String[][] cases = {
            { "{calls} >", "operand expected" },
            { "({calls} > 1", "')' expected" },
            { "{calls", "'}' expected" },
            { "{calls} ? 1", "':' expected" },
            { "{calls} 2", "unexpected '2'" },
            { "1.2.3", "bad number '1.2.3'" },
            { "'open", "unterminated string" },
            { "{a} & {b}", "unexpected '&'" },
        };
        for (int i = 0; i < cases.length; ++i)
        {
            try
            {
                parse(cases[i][0], false);
                fail(cases[i][0]);
            }
            catch (WmDictionaryException ex)
            {
                // Each message starts by quoting the source and ends with the specific fault.
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("Cannot parse '" + cases[i][0] + "'"));
                assertTrue(ex.getMessage(), ex.getMessage().endsWith(cases[i][1]));
            }
        }
    }
}

/*
 * Exercises the rewriting operations of expression trees against a MockDictionary that holds Cell
 * and Site: ternary simplification and merging, warping operands under an entity aggregation,
 * argument-count validation, and printing plus aggregator pushing on parsed trees. Trees are built
 * in two stages: parse binds the raw tree to the Cell entity, and analyzed also resolves its
 * identifiers through a WmExpStack. The sql helper renders a tree with a fresh WmExpWriter, and
 * here it is only given analyzed trees, so identifiers come out as the mock's TAB_ and COL_ names.
 * JUnit 4 makes a new instance for each test, so the dictionary and cell fields are fresh every
 * time.
 */
package com.jalnorex.common.expressions.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDBFunctionNode;
import com.jalnorex.common.expressions.WmExpFactory;
import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpNodeType;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.dictionary.MockDictionary;
import com.jalnorex.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.jalnorex.common.expressions.function.aggregation.WmExpAggregationFactory;
import com.jalnorex.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ExpressionTransformTest
{
    private final MockDictionary dictionary = new MockDictionary(new String[] { "Cell", "Site" });
    private final WmEntity cell = dictionary.findEntityUnchecked("Cell");

    private WmExpNode parse(String source) throws Exception
    {
        return new WmExpFactory(dictionary).parse(cell, source, false);
    }

    private WmExpNode analyzed(String source) throws Exception
    {
        // The tests write the node that analyze returns, never the parsed node it was called on.
        return parse(source).analyze(new WmExpStack(dictionary, cell));
    }

    private static String sql(WmExpNode node) throws Exception
    {
        return node.write(new WmExpWriter()).toString();
    }

    @Test
    public void conditionalsWithAlikeBranchesOrSharedTestsSimplify() throws Exception
    {
        // When both branches are equal the ternary collapses to one branch, even when it is nested
        // under %; with differing branches, as in the third case, the tree stays and printing only
        // adds parentheses and spacing.
        assertEquals("{b} * 2", parse("{a} > 1 ? {b} * 2 : {b}*2").optimize().expressionString());
        assertEquals("{b} % 3", parse("({a} ? {b} : {b}) % 3").optimize().expressionString());
        assertEquals("({a} > 1) ? isnull({b}) : ({c} * 2)", parse("{a} > 1 ? isnull({b}) : {c} * 2").expressionString());

        // reduce merges ternaries that share a test when each has a zero on opposite sides, so {c}
        // ? 0 : {x} and {c} ? {y} : 0.0 become {c} ? {y} : {x}; 0.0 counts as zero here.
        Vector merged = WmExpTernaryNode.reduce(new Vector(Arrays.asList(parse("{c} ? 0 : {x}"), parse("{c} ? {y} : 0.0"))));
        assertEquals(1, merged.size());
        assertEquals("{c} ? {y} : {x}", ((WmExpNode)merged.get(0)).expressionString());

        // Here the merged branches are both {x}, so the result reduces further to the bare {x}.
        Vector same = WmExpTernaryNode.reduce(new Vector(Arrays.asList(parse("{c} ? 0 : {x}"), parse("{c} ? {x} : 0"))));
        assertEquals("{x}", ((WmExpNode)same.get(0)).expressionString());

        // Nothing merges: the first pair has different tests, and the string '0' in the third is
        // not taken as zero, so three nodes remain and the {d} one stays second.
        Vector apart = WmExpTernaryNode.reduce(new Vector(Arrays.asList(parse("{c} ? 0 : {x}"), parse("{d} ? {y} : 0"),
                                                                        parse("{c} ? {y} : '0'"))));
        assertEquals(3, apart.size());
        assertEquals("{d} ? {y} : 0", ((WmExpNode)apart.get(1)).expressionString());
    }

    @Test
    public void warpingPutsEachOperandUnderTheAggregation() throws Exception
    {
        WmExpNode vsum = WmExpAggregationFactory.make("vsum", WmExpNodeType.NUMBER);
        WmExpIdentifier relation = (WmExpIdentifier)parse("{Site.cells}");
        WmExpNode scaler = analyzed("{cells}");

        // warp receives the aggregation, the Site-to-cells relation and a scaler; each field
        // operand goes under VSUM, and the constant 10 is multiplied by the scaler inside its own
        // VSUM, giving VSUM((10 * TAB_CELL.COL_CELLS)).
        assertEquals("(VSUM(TAB_CELL.COL_CALLS) > VSUM((10 * TAB_CELL.COL_CELLS)))",
                     sql(analyzed("{calls} > 10").warp(vsum, relation, scaler)));
        // A ternary used as a number becomes a CASE whose test is aggregated too, and a bare
        // operand used as a condition is written as a comparison with '0'.
        assertEquals("(VSUM(CASE WHEN (VSUM(TAB_CELL.COL_A) <> '0') THEN 1 ELSE 0 END) > 0)",
                     sql(analyzed("({a} ? 1 : 0) > 0").warp(vsum, relation, scaler)));
        assertEquals("(NOT (MOD(VSUM(TAB_CELL.COL_CALLS), 7) <> '0'))",
                     sql(analyzed("!({calls} % 7)").warp(vsum, relation, scaler)));
        // With a null relation no aggregation is added, and the modulo is written over the plain
        // column.
        assertEquals("MOD(TAB_CELL.COL_CALLS, 7)", sql(analyzed("{calls} % 7").warp(vsum, null, scaler)));
        assertEquals("VSUM(CASE WHEN (VSUM(TAB_CELL.COL_A) IS NULL) THEN 1 ELSE 0 END)",
                     sql(analyzed("isnull({a}) ? 1 : 0").warp(vsum, relation, scaler)));

        // warp and pushTimeAggregator run only on a clone, and the checks that follow expect the
        // original tree and the scaler to print exactly as before, so neither call may alter its
        // inputs.
        WmExpNode original = analyzed("({calls} > 10 && {drops} > 2) ? {x} : 0");
        String before = sql(original);
        WmExpNode scaledTwice = analyzed("({cells} * 2) * 3");
        WmExpNode max = WmExpAggregationFactory.make("max", WmExpNodeType.NUMBER);
        ((WmExpNode)original.clone()).warp(vsum, relation, scaledTwice).pushTimeAggregator(null, (WmTimeAggregationFunctionNode)max);
        assertEquals(before, sql(original));
        assertEquals("({cells} * 2) * 3", scaledTwice.expressionString());
    }

    @Test
    public void functionArgumentsAreCounted() throws Exception
    {
        // validateArguments returns null when every call in the tree is within its bounds, and
        // otherwise an array of the function name and a message such as too many arguments: 2, at
        // most 1.
        assertNull(parse("{a} > 1 ? isnull({a}) : coalesce({a}, 1, 2)").validateArguments(true, null));
        assertArrayEquals(new String[] { "isnull", "too many arguments: 2, at most 1" },
                          parse("isnull({a}, {b}) * 2").validateArguments(true, null));
        assertArrayEquals(new String[] { "isnull", "too few arguments: 0, at least 1" },
                          parse("{a} ? isnull() : 0").validateArguments(true, null));

        // With the bounds this constructor is given, three arguments pass and four exceed the
        // reported maximum of 3.
        WmExpDBFunctionNode substr = new WmExpDBFunctionNode("substr", WmExpNodeType.STRING, 2, 1);
        substr.setArgList(new Vector(Arrays.asList(parse("'abc'"), parse("1"), parse("2"))));
        assertNull(substr.validateArguments(true, null));
        substr.setArgList(new Vector(Arrays.asList(parse("'abc'"), parse("1"), parse("2"), parse("3"))));
        assertArrayEquals(new String[] { "substr", "too many arguments: 4, at most 3" }, substr.validateArguments(true, null));
    }

    @Test
    public void theParsedFormPrintsAndTakesAggregators() throws Exception
    {
        // printParsedExpression normalises spacing without adding parentheses, and printing the
        // reparsed text gives the same string, so the printed form round-trips.
        WmExpNode node = parse("{a} > 1 ? isnull({b}) : {c}*2");
        String printed = node.printParsedExpression(null);
        assertEquals("{a} > 1 ? isnull({b}) : {c} * 2", printed);
        assertEquals(printed, parse(printed).printParsedExpression(null));
        // Strings keep their own quote style, so an apostrophe inside double quotes survives a
        // parse and print.
        String quoted = parse("coalesce({a}, \"it's\", 'x')").expressionString();
        assertEquals("coalesce({a}, \"it's\", 'x')", quoted);
        assertEquals(quoted, parse(quoted).expressionString());
        assertSame(node, node.prepareCache(null));

        // pushEntityAggregator wraps each field in vsum but leaves the constants 1 and 0 bare.
        WmEntityAggregationFunctionNode vsum = (WmEntityAggregationFunctionNode)WmExpAggregationFactory.make("vsum", WmExpNodeType.NUMBER);
        assertEquals("vsum({a}) > 1 ? vsum({b}) : 0",
                     parse("{a} > 1 ? {b} : 0").pushEntityAggregator(null, vsum).printParsedExpression(null));
        // The time aggregator goes under the negation, and printing then puts parentheses around
        // the negated operand of *.
        WmTimeAggregationFunctionNode sum = (WmTimeAggregationFunctionNode)WmExpAggregationFactory.make("sum", WmExpNodeType.NUMBER);
        assertEquals("(! sum({a})) * 2", parse("!{a} * 2").pushTimeAggregator(null, sum).printParsedExpression(null));
    }
}

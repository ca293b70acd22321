/*
 * Turns expression pieces into SQL text. Each method takes operand nodes that are already written
 * and returns a new node whose text joins them, so a tree is written from the leaves up as its
 * nodes call these methods and pass their results on.
 */
package com.jalnorex.common.expressions;

/**
 * Writes expression nodes as standard SQL. Every operator is put in parentheses, so the text
 * keeps the tree's grouping.
 */
public class WmExpWriter
{
    private WmExpWriterNode binary(WmExpWriterNode l, String op, WmExpWriterNode r)
    {
        // The operator sits between the operands, with single spaces, inside parentheses. For
        // example, AND(a, EQ(b, c)) gives "(a AND (b = c))", so the SQL groups the same way as the
        // tree.
        return new WmExpWriterNode("(" + l + " " + op + " " + r + ")");
    }

    public WmExpWriterNode AND(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "AND", r); }

    public WmExpWriterNode OR(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "OR", r); }

    public WmExpWriterNode EQ(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "=", r); }

    public WmExpWriterNode NE(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "<>", r); }

    public WmExpWriterNode GE(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, ">=", r); }

    public WmExpWriterNode GT(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, ">", r); }

    public WmExpWriterNode LE(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "<=", r); }

    public WmExpWriterNode LT(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "<", r); }

    public WmExpWriterNode multiply(WmExpWriterNode l, WmExpWriterNode r) { return binary(l, "*", r); }

    public WmExpWriterNode mod(WmExpWriterNode l, WmExpWriterNode r)
    {
        // Modulo is written in function form, e.g. MOD(x, 3), not as an infix operator.
        return new WmExpWriterNode("MOD(" + l + ", " + r + ")");
    }

    public WmExpWriterNode NOT(WmExpWriterNode n)
    {
        return new WmExpWriterNode("(NOT " + n + ")");
    }

    public WmExpWriterNode ternary(WmExpWriterNode test, WmExpWriterNode p1, WmExpWriterNode p2)
    {
        // CASE ... END marks its own start and end, so no parentheses are added around it.
        return new WmExpWriterNode("CASE WHEN " + test + " THEN " + p1 + " ELSE " + p2 + " END");
    }

    public WmExpWriterNode isNull(WmExpWriterNode n)
    {
        return new WmExpWriterNode("(" + n + " IS NULL)");
    }

    public WmExpWriterNode function(String name, WmExpWriterNode[] args)
    {
        // The name is upper-cased, and the arguments are joined with ", ". Zero arguments give
        // "NAME()".
        StringBuffer s = new StringBuffer(name.toUpperCase()).append('(');
        for (int i = 0; i < args.length; ++i)
            s.append(i == 0 ? "" : ", ").append(args[i]);
        return new WmExpWriterNode(s.append(')').toString());
    }

    /**
     * A column of a table; without a table, the column alone.
     */
    public WmExpWriterNode column(String table, String column)
    {
        // For example, column("T", "C") gives T.C, and column(null, "C") gives C.
        return new WmExpWriterNode(table == null ? column : table + "." + column);
    }

    public WmExpWriterNode number(String text)
    {
        // The text is passed through exactly as it is given, with no check or reformatting.
        return new WmExpWriterNode(text);
    }

    /**
     * A quoted SQL string; a quote inside is doubled.
     */
    public WmExpWriterNode string(String value)
    {
        // For example, O'Brien becomes 'O''Brien'.
        return new WmExpWriterNode("'" + value.replace("'", "''") + "'");
    }

    public WmExpWriterNode NULL()
    {
        return new WmExpWriterNode("NULL");
    }
}

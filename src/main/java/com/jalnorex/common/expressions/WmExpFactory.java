/*
 * Parses expression text into a WmExpNode tree by recursive descent. parse makes a new Parser per
 * call, which holds the source, the entity, the udc flag and a cursor. Each precedence level reads
 * its operands from the next tighter level and loops over its own operators, so binary operators
 * group to the left; the ternary recurses to the right. accept skips whitespace and then consumes
 * a literal token, and every error reports the cursor position. Function calls and relation names
 * go to the factory's dictionary.
 */
package com.jalnorex.common.expressions;

import com.jalnorex.common.expressions.basic.WmExpAndNode;
import com.jalnorex.common.expressions.basic.WmExpEqualityNode;
import com.jalnorex.common.expressions.basic.WmExpGENode;
import com.jalnorex.common.expressions.basic.WmExpGTNode;
import com.jalnorex.common.expressions.basic.WmExpInequalityNode;
import com.jalnorex.common.expressions.basic.WmExpLENode;
import com.jalnorex.common.expressions.basic.WmExpLTNode;
import com.jalnorex.common.expressions.basic.WmExpLiteralAttrNode;
import com.jalnorex.common.expressions.basic.WmExpModuloNode;
import com.jalnorex.common.expressions.basic.WmExpMultiplicationNode;
import com.jalnorex.common.expressions.basic.WmExpNotNode;
import com.jalnorex.common.expressions.basic.WmExpOrNode;
import com.jalnorex.common.expressions.basic.WmExpStringAttr;
import com.jalnorex.common.expressions.basic.WmExpTernaryNode;
import com.jalnorex.common.expressions.udc.WmUDCIdentifierAttrNode;

import java.util.Vector;

/**
 * Parses expression source into a tree of nodes. From the loosest binding to the tightest:
 * <pre>
 *   test ? a : b
 *   a || b
 *   a &amp;&amp; b
 *   a = b, a != b
 *   a &lt; b, a &lt;= b, a &gt; b, a &gt;= b
 *   a * b, a % b
 *   !a
 * </pre>
 * Operands are numbers, quoted strings ('...' or "..."), identifiers in braces (see
 * WmExpIdentifier), function calls name(arg, ...) that the dictionary makes, and expressions in
 * parentheses.
 */
public class WmExpFactory
{
    /**
     * Shared by every Parser this factory makes; asked to build function calls and to find the
     * entity a relation prefix leads to.
     */
    private final WmExpDictionary _dictionary;

    public WmExpFactory(WmExpDictionary dictionary)
    {
        _dictionary = dictionary;
    }

    /**
     * Parses source on entity; with udc true, each identifier is wrapped in a
     * WmUDCIdentifierAttrNode.
     */
    public WmExpNode parse(WmEntity entity, String source, boolean udc) throws WmDictionaryException
    {
        // Each call gets its own Parser, so separate parses never share a cursor.
        return new Parser(entity, source, udc).parse();
    }

    private class Parser
    {
        private final WmEntity _entity;
        private final String _source;
        private final boolean _udc;
        /**
         * Index of the next unread character. It only moves forward, and error messages report it.
         */
        private int _pos = 0;

        Parser(WmEntity entity, String source, boolean udc)
        {
            _entity = entity;
            _source = source;
            _udc = udc;
        }

        WmExpNode parse() throws WmDictionaryException
        {
            // After the top-level expression, leftover text means parsing stopped early. For "1
            // 2", the 1 is read, no operator matches at the 2, and parsing fails at position 2
            // with "unexpected '2'".
            WmExpNode node = ternary();
            skipSpaces();
            if (_pos < _source.length())
                throw error("unexpected '" + _source.charAt(_pos) + "'");
            return node;
        }

        private WmDictionaryException error(String what)
        {
            return new WmDictionaryException("Cannot parse '" + _source + "' at " + _pos + ": " + what);
        }

        private void skipSpaces()
        {
            while (_pos < _source.length() && Character.isWhitespace(_source.charAt(_pos)))
                ++_pos;
        }

        private boolean accept(String token)
        {
            skipSpaces();
            // The token is compared as a prefix of the remaining text, so a short operator also
            // matches the start of a longer one. Callers must therefore try the longer token
            // first.
            if (!_source.startsWith(token, _pos))
                return false;
            _pos += token.length();
            return true;
        }

        private void expect(String token) throws WmDictionaryException
        {
            if (!accept(token))
                throw error("'" + token + "' expected");
        }

        private WmExpNode ternary() throws WmDictionaryException
        {
            // The test is read at the || level, so a test that is itself a ternary needs
            // parentheses.
            WmExpNode test = or();
            if (!accept("?"))
                return test;
            // Both branches recurse, so "a ? b : c ? d : e" groups as a ? b : (c ? d : e).
            WmExpNode p1 = ternary();
            expect(":");
            return new WmExpTernaryNode(test, p1, ternary());
        }

        private WmExpNode or() throws WmDictionaryException
        {
            WmExpNode node = and();
            // The loop builds a left-deep tree: "a || b || c" becomes Or(Or(a, b), c).
            while (accept("||"))
                node = new WmExpOrNode(node, and());
            return node;
        }

        private WmExpNode and() throws WmDictionaryException
        {
            WmExpNode node = equality();
            while (accept("&&"))
                node = new WmExpAndNode(node, equality());
            return node;
        }

        private WmExpNode equality() throws WmDictionaryException
        {
            WmExpNode node = relational();
            while (true)
            {
                if (accept("!="))
                    node = new WmExpInequalityNode(node, relational());
                else if (accept("="))
                    node = new WmExpEqualityNode(node, relational());
                else
                    return node;
            }
        }

        private WmExpNode relational() throws WmDictionaryException
        {
            WmExpNode node = multiplicative();
            while (true)
            {
                // "<=" and ">=" are tried before "<" and ">". Otherwise "a <= b" would take "<"
                // and then fail at "= b".
                if (accept("<="))
                    node = new WmExpLENode(node, multiplicative());
                else if (accept("<"))
                    node = new WmExpLTNode(node, multiplicative());
                else if (accept(">="))
                    node = new WmExpGENode(node, multiplicative());
                else if (accept(">"))
                    node = new WmExpGTNode(node, multiplicative());
                else
                    return node;
            }
        }

        private WmExpNode multiplicative() throws WmDictionaryException
        {
            WmExpNode node = unary();
            while (true)
            {
                if (accept("*"))
                    node = new WmExpMultiplicationNode(node, unary());
                else if (accept("%"))
                    node = new WmExpModuloNode(node, unary());
                else
                    return node;
            }
        }

        private WmExpNode unary() throws WmDictionaryException
        {
            // The recursion nests repeated '!': "!!a" gives two Not nodes. The Not binds tighter
            // than '*', so "!a * b" is (!a) * b.
            if (accept("!"))
                return new WmExpNotNode(unary());
            return operand();
        }

        private WmExpNode operand() throws WmDictionaryException
        {
            if (accept("("))
            {
                // Inside parentheses the grammar restarts at its loosest level.
                WmExpNode node = ternary();
                expect(")");
                return node;
            }
            if (accept("{"))
                return identifier();
            // The accept calls above have already skipped spaces, so _pos is at a visible
            // character or at the end.
            if (_pos >= _source.length())
                throw error("operand expected");
            char c = _source.charAt(_pos);
            if (c == '\'' || c == '"')
            {
                // There are no escapes; the string ends at the next matching quote. The other
                // quote may appear inside, so "it's" reads as it's, without its quotes.
                int end = _source.indexOf(c, _pos + 1);
                if (end < 0)
                    throw error("unterminated string");
                String value = _source.substring(_pos + 1, end);
                _pos = end + 1;
                return new WmExpLiteralAttrNode(new WmExpStringAttr(value));
            }
            if (Character.isDigit(c))
            {
                // scan takes digits and dots. "1.5" passes, "1.2.3" fails because its first and
                // last dot differ (1 and 3), and "3." fails. A number must start with a digit, so
                // ".5" is rejected as "unexpected '.'". The value stays text.
                String number = scan("0123456789.");
                if (number.indexOf('.') != number.lastIndexOf('.') || number.endsWith("."))
                    throw error("bad number '" + number + "'");
                return new WmExpLiteralAttrNode(number);
            }
            // A name must be followed by "(". A bare word such as "abc" fails in function's
            // expect.
            if (Character.isLetter(c) || c == '_')
                return function(scan(null));
            throw error("unexpected '" + c + "'");
        }

        /**
         * Reads the longest run of the given characters, or of letters, digits and '_' when
         * chars is null.
         */
        private String scan(String chars)
        {
            int start = _pos;
            while (_pos < _source.length())
            {
                char c = _source.charAt(_pos);
                // With chars null, the run is letters, digits and '_'; otherwise it is only the
                // given characters.
                if (chars == null ? !(Character.isLetterOrDigit(c) || c == '_') : chars.indexOf(c) < 0)
                    break;
                ++_pos;
            }
            return _source.substring(start, _pos);
        }

        private WmExpNode function(String name) throws WmDictionaryException
        {
            expect("(");
            Vector args = new Vector();
            // "f()" gives an empty argument list. A trailing comma, as in "f(a,)", fails at ')' in
            // operand.
            if (!accept(")"))
            {
                do
                    args.add(ternary());
                while (accept(","));
                expect(")");
            }
            // The dictionary gets the parsed arguments and the udc flag. A null result means the
            // name is not a known function.
            WmExpNode function = _dictionary.makeFunction(name, args, _udc);
            if (function == null)
                throw new WmDictionaryException("Unknown function: " + name);
            return function;
        }

        /**
         * The text up to '}'. A prefix ^ or * makes a KPI or KPI group; otherwise a part before
         * the first '.' that names a relation of the entity makes a field of the related entity.
         */
        private WmExpNode identifier() throws WmDictionaryException
        {
            // The identifier ends at the first '}', so braces cannot nest.
            int end = _source.indexOf('}', _pos);
            if (end < 0)
                throw error("'}' expected");
            String text = _source.substring(_pos, end).trim();
            _pos = end + 1;
            if (text.length() == 0)
                throw error("empty identifier");
            char kind = text.charAt(0);
            WmEntity entity = _entity;
            String relation = null;
            // A KPI or KPI group keeps everything after the prefix as its name. "{^Rel.x}" is the
            // KPI "Rel.x", with no relation.
            if (kind == WmExpIdentifier.KPI || kind == WmExpIdentifier.KPI_GROUP)
                text = text.substring(1);
            else
            {
                kind = WmExpIdentifier.FIELD;
                int dot = text.indexOf('.');
                // dot > 0 means a leading dot is never a relation. If no relation has the prefix's
                // name, the whole text, dots included, stays a field name on this entity.
                // "{Orders.total}" with a relation Orders becomes field "total" on the related
                // entity.
                WmEntity related = dot > 0 ? _dictionary.findRelatedEntity(_entity, text.substring(0, dot)) : null;
                if (related != null)
                {
                    entity = related;
                    relation = text.substring(0, dot);
                    text = text.substring(dot + 1);
                }
            }
            // The identifier carries the related entity's name whenever a relation was found.
            WmExpIdentifier identifier = new WmExpIdentifier(entity.entityName(), relation, kind, text);
            // When parsing for udc, each identifier is wrapped in a WmUDCIdentifierAttrNode.
            return _udc ? (WmExpNode)new WmUDCIdentifierAttrNode(identifier) : identifier;
        }
    }
}

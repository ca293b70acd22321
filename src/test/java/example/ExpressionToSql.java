package example;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpFactory;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.dictionary.MockDictionary;

/**
 * Parses an expression on the Cell entity of an in-memory dictionary, analyzes it and prints
 * the SQL it writes.
 */
public class ExpressionToSql
{
    public static void main(String[] args) throws Exception
    {
        MockDictionary dictionary = new MockDictionary(new String[] { "Cell", "Site" });
        WmEntity cell = dictionary.findEntity("Cell");
        String source = args.length > 0 ? args[0] : "{calls} > 10 && !{drops}";
        WmExpNode node = new WmExpFactory(dictionary).parse(cell, source, false);
        // analyze returns the node to use, so its result replaces the parsed node before the SQL
        // is written.
        node = node.analyze(new WmExpStack(dictionary, cell));
        System.out.println(source);
        System.out.println(node.write(new WmExpWriter()));
    }
}

package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle server, for the tests: a java.sql.Connection over an in-memory H2
 * database in Oracle mode. H2 does not read Oracle's outer join marker, so each statement
 * prepared through it has its "x = y (+)" conditions turned into a LEFT JOIN of the table whose
 * column carries the (+); everything else goes to H2 unchanged.
 */
public final class OracleStandIn
{
    private static final Pattern QUERY = Pattern.compile(
        "(?is)(.*?\\bFROM\\s+)(.*?)\\s+WHERE\\s+(.*?)(\\s+ORDER\\s+BY\\s+.*)?");

    private OracleStandIn() {}

    /**
     * A connection to the in-memory database of that name, which lives as long as the JVM.
     */
    public static Connection open(String name) throws SQLException
    {
        final Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        InvocationHandler handler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                // Only prepareStatement is rewritten here. SQL passed to Statement.execute or
                // prepareCall reaches H2 with its (+) intact, whereas Oracle reads the marker in
                // any statement.
                if (method.getName().equals("prepareStatement"))
                    args[0] = rewrite((String)args[0]);
                try
                {
                    return method.invoke(h2, args);
                }
                catch (InvocationTargetException ex)
                {
                    throw ex.getCause();
                }
            }
        };
        return (Connection)Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
                                                  new Class[] { Connection.class }, handler);
    }

    /**
     * The statement with its outer join conditions made LEFT JOINs: the tables without (+) are
     * cross joined in their order, each outer table follows with its conditions as the ON clause.
     */
    static String rewrite(String sql)
    {
        Matcher m = QUERY.matcher(sql);
        if (sql.indexOf("(+)") < 0 || !m.matches())
            return sql;
        Map tables = new LinkedHashMap();
        String[] from = m.group(2).split(",");
        for (int i = 0; i < from.length; ++i)
        {
            String[] parts = from[i].trim().split("\\s+");
            tables.put(parts[parts.length - 1], parts[0]);
        }
        Map joins = new LinkedHashMap();
        List where = new ArrayList();
        String[] conditions = m.group(3).split("(?i)\\s+AND\\s+");
        for (int i = 0; i < conditions.length; ++i)
        {
            String condition = conditions[i].trim();
            int marker = condition.indexOf("(+)");
            if (marker < 0)
            {
                where.add(condition);
                continue;
            }
            int equals = condition.indexOf('=');
            String outerSide = (marker > equals ? condition.substring(equals + 1, marker) : condition.substring(0, marker)).trim();
            String alias = outerSide.substring(0, outerSide.indexOf('.'));
            String on = condition.replace("(+)", "").trim();
            joins.put(alias, joins.containsKey(alias) ? joins.get(alias) + " AND " + on : on);
        }
        StringBuffer s = new StringBuffer(m.group(1));
        String separator = "";
        for (Object alias : tables.keySet())
        {
            if (joins.containsKey(alias))
                continue;
            s.append(separator).append(tables.get(alias)).append(' ').append(alias);
            separator = " CROSS JOIN ";
        }
        for (Object alias : joins.keySet())
            s.append(" LEFT JOIN ").append(tables.get(alias)).append(' ').append(alias).append(" ON ").append(joins.get(alias));
        if (!where.isEmpty())
            s.append(" WHERE ").append(String.join(" AND ", where));
        return s.append(m.group(4) == null ? "" : m.group(4)).toString();
    }
}

package standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A fresh database behind the Oracle stand-in, with the given classpath scripts run on it.
 */
public final class TestDatabase
{
    private static int count = 0;

    private TestDatabase() {}

    public static synchronized Connection create(String... scripts) throws SQLException
    {
        // The synchronized counter gives each call its own database name, so tests never share
        // tables in these JVM-long databases.
        Connection connection = OracleStandIn.open("test" + ++count);
        try (Statement statement = connection.createStatement())
        {
            for (String script : scripts)
                statement.execute("RUNSCRIPT FROM 'classpath:" + script + "'");
        }
        return connection;
    }
}

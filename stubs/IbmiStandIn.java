import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/** IBM i stand-in for tests and tries (no IBM i here): takes jdbc:as400: URLs and hands each
 *  connection, with the caller's user and password, to the H2 database (DB2 mode) whose JDBC
 *  URL the system property ibmi.h2 gives. H2 checks the password and runs the SQL. */
public class IbmiStandIn implements Driver {
    static {
        try { DriverManager.registerDriver(new IbmiStandIn()); } catch (SQLException e) { throw new ExceptionInInitializerError(e); }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? DriverManager.getConnection(System.getProperty("ibmi.h2"), info) : null;
    }
    public boolean acceptsURL(String url) { return url != null && url.startsWith("jdbc:as400:"); }
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() { return Logger.getLogger("IbmiStandIn"); }
}

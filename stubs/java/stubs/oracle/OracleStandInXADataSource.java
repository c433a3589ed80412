/*
 * Stand-in for the Oracle database, for tests and local runs only.
 *
 * An XA data source that hands all work to an H2 database (run it in MODE=Oracle) and answers as
 * Oracle: the database meta data says product "Oracle" with 30-character table and column names,
 * and the multi-row "INSERT ALL INTO t (...) VALUES (...) INTO t ... SELECT 1 FROM DUAL"
 * statements are run as the single inserts they stand for. As in Oracle, TO_DATE('<text>', '<format>')
 * accepts a text that leaves out the time fields at the end of the format (e.g. '2000-01-02' for
 * 'YYYY-MM-DD HH24:MI:SS'): the format is cut to the fields the text gives, which H2 needs. Set
 * it as xaDataSourceClassName of a data source in DBSetting.properties; the system property
 * stubs.oracle.url, when set, replaces the configured URL.
 */
package stubs.oracle;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;

public class OracleStandInXADataSource implements XADataSource {

    /** System property that, when set, replaces the configured URL. */
    public static final String URL_PROPERTY = "stubs.oracle.url";

    private static final String PRODUCT_NAME = "Oracle";
    private static final int MAX_NAME_LENGTH = 30;

    private static final Pattern INSERT_ALL = Pattern.compile(
            "^\\s*INSERT\\s+ALL\\s+(INTO\\b.*?)\\s*SELECT\\s+\\S+\\s+FROM\\s+DUAL\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern TO_DATE = Pattern.compile(
            "\\bTO_DATE\\(\\s*'((?:[^']|'')*)'\\s*,\\s*'((?:[^']|'')*)'\\s*\\)", Pattern.CASE_INSENSITIVE);

    /** A field of a date format (HH24 and HH12 with their digits) or a quoted text in it. */
    private static final Pattern FORMAT_FIELD = Pattern.compile("\"[^\"]*\"|[A-Za-z]+[0-9]*");

    /** A field of a date text: a run of digits or of letters. */
    private static final Pattern TEXT_FIELD = Pattern.compile("[0-9]+|[A-Za-z]+");

    /** The time fields of a format that a date text may leave out at its end. */
    private static final Pattern TIME_FIELD = Pattern.compile("\"[^\"]*\"|HH|HH12|HH24|MI|SS|FF[1-9]?|AM|PM",
            Pattern.CASE_INSENSITIVE);

    private final JdbcDataSource h2 = new JdbcDataSource();

    public void setURL(String url) {
        h2.setURL(url);
    }

    public String getURL() {
        return h2.getURL();
    }

    public void setUser(String user) {
        h2.setUser(user);
    }

    public String getUser() {
        return h2.getUser();
    }

    public void setPassword(String password) {
        h2.setPassword(password);
    }

    @Override
    public XAConnection getXAConnection() throws SQLException {
        applyUrlProperty();
        return wrap(XAConnection.class, h2.getXAConnection());
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        applyUrlProperty();
        return wrap(XAConnection.class, h2.getXAConnection(user, password));
    }

    private void applyUrlProperty() {
        String url = System.getProperty(URL_PROPERTY);
        if (url != null && url.length() > 0) {
            h2.setURL(url);
        }
    }

    @Override
    public PrintWriter getLogWriter() {
        return h2.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        h2.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        h2.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return h2.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() {
        return h2.getParentLogger();
    }

    /**
     * Rewrites an Oracle multi-table insert into the single inserts it stands for, joined by ';'
     * (H2 runs them as one command list, with the bind parameters in the same order), after cutting
     * the TO_DATE formats (cutDateFormats). Other SQL is returned unchanged.
     */
    static String rewrite(String sql) {
        sql = cutDateFormats(sql);
        // Only an INSERT ALL that ends in SELECT and one token FROM DUAL is split. Oracle also
        // allows WHEN clauses and other subqueries, and those reach H2 unchanged.
        Matcher m = INSERT_ALL.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        String intos = m.group(1);
        StringBuilder out = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < intos.length(); i++) {
            char c = intos.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && i > start && intos.regionMatches(true, i, "INTO", 0, 4)
                    && !Character.isJavaIdentifierPart(intos.charAt(i - 1))
                    && (i + 4 == intos.length() || !Character.isJavaIdentifierPart(intos.charAt(i + 4)))) {
                out.append("INSERT ").append(intos, start, i).append(";\n");
                start = i;
            }
        }
        return out.append("INSERT ").append(intos.substring(start)).toString();
    }

    /**
     * Cuts the format of each TO_DATE of two literals to the fields its text gives, where the text
     * leaves out only time fields at the end of the format. Other SQL is returned unchanged.
     */
    static String cutDateFormats(String sql) {
        // Only a TO_DATE of two quoted literals is changed. A bind parameter or a third NLS
        // argument, which Oracle accepts, is left as written.
        Matcher m = TO_DATE.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String format = m.group(2);
            int given = 0;
            for (Matcher text = TEXT_FIELD.matcher(m.group(1)); text.find();) {
                given++;
            }
            Matcher field = FORMAT_FIELD.matcher(format);
            int fields = 0;
            int end = 0;
            boolean timeOnly = true;
            for (; field.find(); fields++) {
                if (fields < given) {
                    end = field.end();
                } else {
                    timeOnly &= TIME_FIELD.matcher(field.group()).matches();
                }
            }
            if (given > 0 && given < fields && timeOnly) {
                String cut = "TO_DATE('" + m.group(1) + "', '" + format.substring(0, end) + "')";
                m.appendReplacement(out, Matcher.quoteReplacement(cut));
            }
        }
        return m.appendTail(out).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, Object target) {
        if (target == null) {
            return null;
        }
        return (T) Proxy.newProxyInstance(OracleStandInXADataSource.class.getClassLoader(),
                new Class<?>[] {type}, new StandIn(target));
    }

    /** Passes calls on to the H2 object, changing only what makes it answer as Oracle. */
    private static final class StandIn implements InvocationHandler {

        private final Object target;

        StandIn(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if (target instanceof DatabaseMetaData) {
                // Only the product name and the two name lengths answer as Oracle here. The
                // product version, driver name and all other meta data still come from H2.
                if ("getDatabaseProductName".equals(name)) {
                    return PRODUCT_NAME;
                }
                if ("getMaxTableNameLength".equals(name) || "getMaxColumnNameLength".equals(name)) {
                    return MAX_NAME_LENGTH;
                }
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || "addBatch".equals(name)
                            || "nativeSQL".equals(name))) {
                args[0] = rewrite((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (target instanceof XAConnection && "getConnection".equals(name)) {
                return wrap(Connection.class, result);
            }
            if (target instanceof Connection) {
                if ("getMetaData".equals(name)) {
                    return wrap(DatabaseMetaData.class, result);
                }
                if ("createStatement".equals(name)) {
                    return wrap(Statement.class, result);
                }
            }
            return result;
        }
    }
}

package com.ralnoro.rio;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.Workspace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingStatement;

/**
 * Stand-in for the vendor workspace server's JDBC connection: a connection to the workspace's H2
 * database that rewrites the workspace SQL dialect the callers send into H2's (see rewrite).
 */
public class MVAConnection extends DelegatingConnection<Connection> {

    public MVAConnection(IDataService dataService, Properties properties) throws SQLException {
        super(((Workspace.DataService) dataService).open());
    }

    private static final Pattern DOUBLE_QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern NAME_LITERAL = Pattern.compile("'((?:[^']|'')*)'[nN]\\b");
    private static final Pattern PAGE = Pattern.compile("\\(\\s*firstobs\\s*=\\s*(\\d+)\\s+obs\\s*=\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_AS = Pattern.compile("^\\s*create\\s+table\\s+(\\S+)\\s+as\\s+select\\b", Pattern.CASE_INSENSITIVE);

    /**
     * The workspace dialect in H2's: a hex literal 'ab01'x becomes X'ab01', a string "abc" 'abc', a
     * name literal 'My col'n the identifier "MY COL", mean(x) a double avg(x), a format= on a column is
     * dropped, the alias values is quoted, and a data set option (firstobs=f obs=o) becomes a
     * LIMIT and OFFSET at the end of the statement.
     */
    static String rewrite(String sql) {
        sql = sql.replaceAll("'([0-9A-Fa-f]*)'[xX]\\b", "X'$1'");
        Matcher strings = DOUBLE_QUOTED.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (strings.find()) {
            strings.appendReplacement(out, Matcher.quoteReplacement("'" + strings.group(1).replace("'", "''") + "'"));
        }
        sql = strings.appendTail(out).toString();
        Matcher names = NAME_LITERAL.matcher(sql);
        out = new StringBuffer();
        while (names.find()) {
            names.appendReplacement(out, Matcher.quoteReplacement("\"" + names.group(1).replace("''", "'").toUpperCase() + "\""));
        }
        sql = names.appendTail(out).toString();
        sql = sql.replaceAll("(?i)\\bmean\\(([^)]*)\\)", "cast(avg($1) as double)").replaceAll("(?i)\\s+format=\\S+", "");
        if (sql.matches("(?is).*\\bas\\s+values\\b.*")) {
            sql = sql.replaceAll("(?i)\\b(as|by)\\s+values\\b", "$1 \"VALUES\"");
        }
        Matcher page = PAGE.matcher(sql);
        if (page.find()) {
            long first = Long.parseLong(page.group(1));
            long last = Long.parseLong(page.group(2));
            sql = page.replaceFirst("") + " LIMIT " + Math.max(0, last - first + 1) + " OFFSET " + (first - 1);
        }
        return sql;
    }

    @Override
    public Statement createStatement() throws SQLException {
        return new DelegatingStatement(this, getDelegate().createStatement()) {
            @Override
            public ResultSet executeQuery(String sql) throws SQLException {
                return super.executeQuery(rewrite(sql));
            }

            @Override
            public int executeUpdate(String sql) throws SQLException {
                return super.executeUpdate(rewrite(sql));
            }

            @Override
            public boolean execute(String sql) throws SQLException {
                return super.execute(rewrite(sql));
            }
        };
    }

    /** A create table ... as select replaces the table, as the workspace does. */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        String h2 = rewrite(sql);
        Matcher create = CREATE_AS.matcher(h2);
        if (create.find()) {
            try (Statement drop = getDelegate().createStatement()) {
                drop.execute("drop table if exists " + create.group(1));
            }
        }
        return super.prepareStatement(h2);
    }
}

package com.ralnoro.rio;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.Workspace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingStatement;

/**
 * Stand-in for the vendor workspace server's JDBC connection: a connection to the workspace's H2
 * database that rewrites the workspace SQL dialect the callers send into H2's: the hex literal
 * 'ab01'x becomes X'ab01'.
 */
public class MVAConnection extends DelegatingConnection<Connection> {

    public MVAConnection(IDataService dataService, Properties properties) throws SQLException {
        super(((Workspace.DataService) dataService).open());
    }

    static String rewrite(String sql) {
        return sql.replaceAll("'([0-9A-Fa-f]*)'[xX]\\b", "X'$1'");
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return super.nativeSQL(rewrite(sql));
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

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return super.prepareStatement(rewrite(sql));
    }
}

package com.ralnoro.iom.SAS;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the vendor workspace server: a workspace whose data live in one H2 database, the
 * file named by the setting workspace.database (default target/workspace), each libref a schema.
 */
public class Workspace implements IWorkspace {
    private final String _url;
    private final DataService _dataService = new DataService();

    public Workspace() {
        _url = "jdbc:h2:" + new File(System.getProperty("workspace.database", "target/workspace")).getAbsolutePath();
    }

    public IDataService DataService() {
        return _dataService;
    }

    /**
     * The data service of the workspace: a libref is a schema of the database.
     */
    public class DataService implements IDataService {

        public void AssignLibref(String name, String engine, String path, String options) {
            try (Connection connection = open(); Statement statement = connection.createStatement()) {
                statement.execute("create schema if not exists \"" + name.toUpperCase() + "\"");
            } catch (SQLException e) {
                throw new IllegalStateException("The libref " + name + " cannot be assigned: " + e.getMessage(), e);
            }
        }

        /**
         * @return a new connection to the database of the workspace
         */
        public Connection open() throws SQLException {
            return DriverManager.getConnection(_url, "", "");
        }
    }
}

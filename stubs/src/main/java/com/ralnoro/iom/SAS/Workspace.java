package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.StringHolder;

/**
 * Stand-in for the vendor workspace server: a workspace whose data live in one H2 database, the
 * file named by the setting workspace.database (default target/workspace), each libref a schema.
 * The schema DICTIONARY holds the views TABLES and COLUMNS that describe the librefs' members.
 * Files and folders are those of this machine; system options are accepted, not applied.
 */
public class Workspace implements IWorkspace {
    private final String _url;
    private final DataService _dataService = new DataService();
    private final Set<String> _librefs = new TreeSet<String>();
    private static final Set<String> DESCRIBED = ConcurrentHashMap.newKeySet();

    public Workspace() {
        _url = "jdbc:h2:" + new File(System.getProperty("workspace.database", "target/workspace")).getAbsolutePath();
    }

    public IDataService DataService() {
        return _dataService;
    }

    public IFileService FileService() {
        return new IFileService() {
            public void MakeDirectory(String parent, String name) {
                new File(parent, name).mkdirs();
            }

            public IFileref AssignFileref(String name, String engine, final String path, String options, StringHolder fullName) {
                fullName.value = new File(path).getAbsolutePath();
                return new IFileref() {
                    // The mode is ignored: each stream opens the file for writing and truncates
                    // it, unlike the workspace server, where the mode decides how the stream is
                    // opened.
                    public IBinaryStream OpenBinaryStream(StreamOpenMode mode) {
                        try {
                            final OutputStream out = new FileOutputStream(path);
                            return new IBinaryStream() {
                                public void Write(byte[] bytes) {
                                    try {
                                        out.write(bytes);
                                    } catch (IOException e) {
                                        throw new UncheckedIOException(e);
                                    }
                                }

                                public void Close() {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        throw new UncheckedIOException(e);
                                    }
                                }
                            };
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                };
            }

            /** Filerefs are not kept: each names its file only for the stream opened on it. */
            public void DeassignFileref(String name) {
            }
        };
    }

    public IUtilities Utilities() {
        return new IUtilities() {
            public IOptionService OptionService() {
                return new IOptionService() {
                    // The holders are never filled, so the caller sees no option as failed, unlike
                    // the workspace server, which reports the options it could not set.
                    public void SetOptions(String[] names, String[] values, LongSeqHolder errorIndexes, SetErrorSeqHolder errors,
                            StringSeqHolder messages) {
                    }
                };
            }
        };
    }

    /**
     * The data service of the workspace: a libref is a schema of the database.
     */
    public class DataService implements IDataService {

        /**
         * The engine, path and options are ignored: the libref is only an upper-case schema of the
         * one database, unlike the workspace server, where the engine and path name the library's
         * storage.
         */
        public void AssignLibref(String name, String engine, String path, String options) {
            try (Connection connection = open(); Statement statement = connection.createStatement()) {
                statement.execute("create schema if not exists \"" + name.toUpperCase() + "\"");
                _librefs.add(name.toUpperCase());
            } catch (SQLException e) {
                throw new IllegalStateException("The libref " + name + " cannot be assigned: " + e.getMessage(), e);
            }
        }

        public void DeassignLibref(String name) {
            _librefs.remove(name.toUpperCase());
        }

        public void ListLibrefs(StringSeqHolder names) {
            names.value = _librefs.toArray(new String[0]);
        }

        /**
         * @return a new connection to the database of the workspace
         */
        public Connection open() throws SQLException {
            Connection connection = DriverManager.getConnection(_url, "", "");
            if (DESCRIBED.add(_url)) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("create schema if not exists DICTIONARY");
                    statement.execute("create or replace view DICTIONARY.TABLES as select TABLE_SCHEMA as LIBNAME,"
                            + " TABLE_NAME as MEMNAME, case when TABLE_TYPE = 'VIEW' then 'VIEW' else 'DATA' end as MEMTYPE,"
                            + " coalesce(REMARKS, '') as MEMLABEL, cast(0 as bigint) as NOBS, '' as CRDATE, '' as MODATE,"
                            + " 'utf-8' as ENCODING from INFORMATION_SCHEMA.TABLES");
                    statement.execute("create or replace view DICTIONARY.COLUMNS as select c.TABLE_SCHEMA as LIBNAME,"
                            + " c.TABLE_NAME as MEMNAME, case when t.TABLE_TYPE = 'VIEW' then 'VIEW' else 'DATA' end as MEMTYPE,"
                            + " c.COLUMN_NAME as NAME, case when c.DATA_TYPE like 'CHAR%' then 'char' else 'num' end as TYPE,"
                            + " coalesce(c.CHARACTER_MAXIMUM_LENGTH, 8) as LENGTH, coalesce(c.REMARKS, '') as LABEL,"
                            + " '' as FORMAT, '' as INFORMAT, '' as IDXUSAGE,"
                            + " case when c.IS_NULLABLE = 'NO' then 'yes' else 'no' end as NOTNULL, 0 as SORTEDBY,"
                            + " c.ORDINAL_POSITION as VARNUM, 0 as NPOS, coalesce(c.NUMERIC_PRECISION, 0) as PRECISION,"
                            + " coalesce(c.NUMERIC_SCALE, 0) as SCALE, 'yes' as TRANSCODE, c.DATA_TYPE as XTYPE"
                            + " from INFORMATION_SCHEMA.COLUMNS c join INFORMATION_SCHEMA.TABLES t"
                            + " on t.TABLE_SCHEMA = c.TABLE_SCHEMA and t.TABLE_NAME = c.TABLE_NAME order by c.ORDINAL_POSITION");
                }
            }
            return connection;
        }
    }
}

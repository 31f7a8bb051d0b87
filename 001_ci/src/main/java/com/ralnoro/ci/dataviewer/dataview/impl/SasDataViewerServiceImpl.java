/*
 * Serves a data viewer over SAS IOM workspace sessions: it starts and ends sessions, prepares a
 * per-session scratch library, and answers metadata, row-page and column-statistics requests by
 * running SQL through an MVAConnection on the workspace's data service. Each data request first
 * goes through setupMember, which checks the session state and turns a "sas:", "work:" or "sdd:"
 * reference into a libref, member name and member type, assigning librefs or streaming a file as
 * it goes. The sorted or non-DATA path of getRowData and the "sdd:" path rely on the _SAS_DV_ and
 * REPOSTRY librefs and the _DVMAP_ table that initializeSession creates, and startSession runs
 * initializeSession for that reason. Per-request state travels in a MemberInformation, which
 * callers rewrite as the member's type or location is resolved.
 */
package com.ralnoro.ci.dataviewer.dataview.impl;

import com.ralnoro.ci.dataviewer.dataview.client.AnalysisSpecification;
import com.ralnoro.ci.dataviewer.dataview.client.ColumnFrequency;
import com.ralnoro.ci.dataviewer.dataview.client.ColumnInformation;
import com.ralnoro.ci.dataviewer.dataview.client.ColumnStatistics;
import com.ralnoro.ci.dataviewer.dataview.client.DataAnalysisSpecification;
import com.ralnoro.ci.dataviewer.dataview.client.DataFileInformation;
import com.ralnoro.ci.dataviewer.dataview.client.DataSelectionResults;
import com.ralnoro.ci.dataviewer.dataview.client.DataSelectionSpecification;
import com.ralnoro.ci.dataviewer.dataview.client.DataViewException;
import com.ralnoro.ci.dataviewer.dataview.client.SasDataViewerService;
import com.ralnoro.ci.dataviewer.dataview.client.SortSpecifier;
import com.ralnoro.ci.dataviewer.execution.client.InvalidSasSessionException;
import com.ralnoro.ci.dataviewer.execution.sasworkspace.server.SasWorkspaceManagementService;
import com.ralnoro.ci.dataviewer.execution.server.SASSession;
import com.ralnoro.ci.dataviewer.execution.session.client.ConnectionException;
import com.ralnoro.ci.dataviewer.execution.session.client.Session;
import com.ralnoro.ci.dataviewer.execution.session.client.Session.SessionState;
import com.ralnoro.ci.dataviewer.execution.session.client.Session.SessionType;
import com.ralnoro.ci.dataviewer.execution.session.client.SessionException;
import com.ralnoro.ci.dataviewer.resource.server.FileResourceService;
import com.ralnoro.ci.dataviewer.utils.UriUtils;
import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.rio.MVAConnection;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.StringHolder;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.Assert;

/**
 * The default implementation of <code>{@link com.ralnoro.ci.dataviewer.dataview.client.SasDataViewerService}</code>.
 * <p>
 * This implementation does not require application servers to provide an implementation
 * of the <code>javax.sql.Datasource</code>.
 */

public class SasDataViewerServiceImpl implements SasDataViewerService {

	/**
	 * Used only as the name under which the logger is registered.
	 */
	private static final String CLASS_NAME = SasDataViewerServiceImpl.class.getName();

	protected static final Log logger = LogFactory.getLog(CLASS_NAME);

	/**
	 * Libref and also the subdirectory name, under the SAS work directory, of the scratch library
	 * that holds the _DVMAP_ cache table and the sorted or filtered copies made by getRowData.
	 */
	private static final String DATAVIEW_WORK_LIBREF = "_SAS_DV_";
	/**
	 * Libref and subdirectory, nested inside the _SAS_DV_ folder, into which "sdd:" resources are
	 * streamed; it is also the second entry appended to FMTSEARCH.
	 */
	private static final String DATAVIEW_WORK_REPO_LIBREF = "REPOSTRY";
	/**
	 * Libref that setupMember points at the parent folder of a "work:" resource; it is the first
	 * entry appended to FMTSEARCH.
	 */
	private static final String DATAVIEW_WORK_WORKSPACE_LIBREF = "WRKSPC";

	// Member types used locally
	private static final String MEMBER_TYPE_DATA = "DATA";
	/**
	 * Type given to any workspace or repository file whose extension does not start with SAS7BDAT.
	 */
	private static final String MEMBER_TYPE_VIEW = "VIEW";
	/**
	 * Marks a "sas:" reference that names no type; getDataFileInformation replaces it with the
	 * type found in dictionary.tables when exactly one member matches.
	 */
	private static final String MEMBER_TYPE_AUTO = "AUTO";


	/**
	 * Supplies sessions by identifier, their SAS workspaces, the user workspace path and library
	 * setup; every public method depends on it.
	 */
	private SasWorkspaceManagementService sasWorkspaceManagementService;
	/**
	 * Optional collaborator that is only needed to read "sdd:" resources; setupMember asserts that
	 * it is set before using it.
	 */
	private FileResourceService fileResourceService;
	/**
	 * Resolves the message codes used in the InvalidSasSessionException texts.
	 */
	private MessageSourceAccessor messageSource;


    /**
     * Set the message source.
     *
     * @param messageSource the message source which will be used to get the appropriate
     * locale message for logger or Exception messages.
     */
	@Required
    public void setMessageSource(MessageSource messageSource) {
        // Wrapping the source lets the code ask for a message by code alone, using the accessor's
        // default locale.
        this.messageSource = new MessageSourceAccessor(messageSource);
    }

	/**
     * Set the SAS workspace management service.
     *
     * @param sasWorkspaceManagementService - the workspace management service
     */
    @Required
    public void setSasWorkspaceManagementService(SasWorkspaceManagementService sasWorkspaceManagementService) {
        this.sasWorkspaceManagementService = sasWorkspaceManagementService;
    }

    /**
     * Set the file resource service.
     *
     * @param fileResourceService - the file resource service
     */
    public void setFileResourceService(FileResourceService fileResourceService) {
        // Unlike the other setters this one is not @Required, so a configuration without it still
        // works for "sas:" and "work:" references.
        this.fileResourceService = fileResourceService;
    }

    @Override
    public Session startSession() throws ConnectionException {
        Session session = null;
        try {
            // Sessions are started as INTERACTIVE and named for the data viewer.
            session = sasWorkspaceManagementService.startSession("SASDataViewer", SessionType.INTERACTIVE);
            // Runs the state checks and builds the scratch library; a rejected state or setup
            // failure ends up in the outer catch and becomes a ConnectionException.
            initializeSession(session);

         // Once started, we also need to set the default format search
            SASSession sasSession = sasWorkspaceManagementService.getSASSession(session);
            try {
	            LongSeqHolder lsh = new LongSeqHolder();
	            SetErrorSeqHolder sesh = new SetErrorSeqHolder();
	            StringSeqHolder ssh = new StringSeqHolder();
	            // APPEND adds WRKSPC and then REPOSTRY to the format search path, so format
	            // catalogs stored beside work or repository data sets can be found when formats
	            // are applied.
	            sasSession.getWorkspace().Utilities().OptionService().SetOptions(new String[]{"APPEND"}, new String[]{"(FMTSEARCH=("+DATAVIEW_WORK_WORKSPACE_LIBREF+" "+DATAVIEW_WORK_REPO_LIBREF+"))"}, lsh, sesh, ssh);
	            // A non-empty result sequence is treated as a failure, and the first entry of the
	            // message sequence is logged, or "unknown" when that sequence is empty.
	            if (lsh.value.length > 0) {
	            	logger.error("Error setting FMTSEARCH. "+"Error is " + (ssh.value.length > 0 ? ssh.value[0] : "unknown"));
	            }
	        } catch (Exception ex) {
	        	logger.error("Error setting FMTSEARCH: ", ex);
	        }
        } catch (Exception ex) {
            // Only the localized message is carried into the ConnectionException; the original
            // exception is not attached as its cause.
            throw new ConnectionException(ex.getLocalizedMessage());
        }

        return session;
    }

    @Override
    public Session endSession(Session session) {
        // Stays null when ending the session throws, so callers get null back in that case.
        Session ret = null;
        try {
            try {
                // Failures while removing the scratch librefs are swallowed so that the session is
                // still ended and released.
                cleanupSession(session);
            } catch (Exception ex) {

            }
            // The session object returned by endSession, not the caller's, is the one handed to
            // releaseEndedSession.
            ret = sasWorkspaceManagementService.endSession(session);
            sasWorkspaceManagementService.releaseEndedSession(ret);
        } catch (Exception ex) {
            // Any failure while ending or releasing is logged only; nothing is thrown to the
            // caller.
            logger.error(ex);
        }

        return ret;
    }

    @Override
    public void initializeSession(Session session) throws InvalidSasSessionException {

        // A null session fails here with an IllegalArgumentException from Spring's Assert.
        Assert.notNull(session, "Session to which data is being viewed cannot be null.");

        // The caller's session supplies only its identifier; the state checks below use the
        // managed session found under that identifier.
        Session execSession = sasWorkspaceManagementService.getSession(session.getIdentifier());
        if (execSession == null) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.invalidSession.msg"));
        }
        // An ACTIVE session is refused, as are ENDED and BROKEN ones below; any other state goes
        // on to the setup.
        if (execSession.getState() == SessionState.ACTIVE) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.failedSessionActive.msg"));
        }
        if (execSession.getState() == SessionState.ENDED || execSession.getState() == SessionState.BROKEN) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.failedSessionTerminated.msg"));
        }

        SASSession sasSession = sasWorkspaceManagementService.getSASSession(execSession);

    	String workPath = sasSession.getWorkDir();
    	try {
    		// Before we try to assign a libname to the new work dir, we should check to see if we had previously initialized that directory
    		StringSeqHolder stringSeqHolder = new StringSeqHolder();
    		// Listing the librefs makes the method safe to call again on the same SAS session:
    		// when _SAS_DV_ is already assigned, none of the directories, librefs, table or
    		// options are touched.
    		sasSession.getWorkspace().DataService().ListLibrefs(stringSeqHolder);
    		boolean initialized = false;
    		for (String s: stringSeqHolder.value) {
    			// The comparison ignores case, so a libref listed as "_sas_dv_" also counts as
    			// initialized.
    			if (s.equalsIgnoreCase(DATAVIEW_WORK_LIBREF)) {
    				initialized = true;
    				break;
    			}
    		}
    		if (!initialized) {
    			// For a work directory of /tmp/w this gives /tmp/w/_SAS_DV_ and
    			// /tmp/w/_SAS_DV_/REPOSTRY.
    			String dataViewWorkLibPath = workPath + "/" + DATAVIEW_WORK_LIBREF;
    	    	String dataViewWorkRepoLibPath = dataViewWorkLibPath + "/" + DATAVIEW_WORK_REPO_LIBREF;
    			// Each directory is created before its libref is assigned, and REPOSTRY's
    			// directory can only be created after the _SAS_DV_ directory exists, so the four
    			// steps must run in this order.
    			sasSession.getWorkspace().FileService().MakeDirectory(workPath, DATAVIEW_WORK_LIBREF);
    			sasSession.getWorkspace().DataService().AssignLibref(DATAVIEW_WORK_LIBREF, "", dataViewWorkLibPath, "");
    			sasSession.getWorkspace().FileService().MakeDirectory(dataViewWorkLibPath, DATAVIEW_WORK_REPO_LIBREF);
    			sasSession.getWorkspace().DataService().AssignLibref(DATAVIEW_WORK_REPO_LIBREF, "", dataViewWorkRepoLibPath, "");

    			try {
    				IDataService dataService = sasSession.getWorkspace().DataService();
		            Connection sqlConn = new MVAConnection(dataService, new Properties());
		            // _DVMAP_ holds one row per cached copy: tableid is the session identifier
		            // followed by LIB.MEMBER, and sortAndQuery holds the 32-character MD5 hex of
		            // the where and order clauses.
		            String sqlStatement = "create table " + DATAVIEW_WORK_LIBREF + "._DVMAP_ (tableid char(255), sortAndQuery char(128))";
	            	PreparedStatement ps = sqlConn.prepareStatement(sqlStatement);
	                ps.execute();
    			} catch (Exception e) {
    				// A failure here is only logged; getRowData then fails its cache lookups and
    				// rebuilds the copy on every call.
    				logger.error("Error handling DataView cache table.  Performance is in jeopardy: ", e);
    			}

	            try {
		            LongSeqHolder lsh = new LongSeqHolder();
		            SetErrorSeqHolder sesh = new SetErrorSeqHolder();
		            StringSeqHolder ssh = new StringSeqHolder();
		            // VALIDVARNAME=ANY and VALIDMEMNAME=EXTEND let the quoted 'name'n literals
		            // built throughout this class refer to columns and members whose names hold
		            // spaces or other special characters.
		            sasSession.getWorkspace().Utilities().OptionService().SetOptions(new String[]{"VALIDVARNAME", "VALIDMEMNAME"}, new String[]{"ANY", "EXTEND"}, lsh, sesh, ssh);
		            if (lsh.value.length > 0) {
		            	logger.error("Error setting VALIDVARNAME=ANY and VALIDMEMNAME=EXTEND. "+"Error is " + (ssh.value.length > 0 ? ssh.value[0] : "unknown"));
		            }
		        } catch (Exception ex) {
		        	logger.error("Error setting VALIDVARNAME=ANY and VALIDMEMNAME=EXTEND: ", ex);
		        }

    		}
    	} catch (Exception e) {
    		// Failures in the directory and libref steps land here; the table and option steps
    		// have their own catches and never reach this handler.
    		throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.errorCreatingWorkDir.msg"));
    	}
    }

    @Override
    public void cleanupSession(Session session) throws InvalidSasSessionException, DataViewException {

        Assert.notNull(session, "Session to which data is being viewed cannot be null.");

        // Same lookup and state checks as initializeSession, so an ACTIVE, ENDED or BROKEN session
        // is refused before anything is deassigned.
        Session execSession = sasWorkspaceManagementService.getSession(session.getIdentifier());
        if (execSession == null) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.invalidSession.msg"));
        }
        if (execSession.getState() == SessionState.ACTIVE) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.failedSessionActive.msg"));
        }
        if (execSession.getState() == SessionState.ENDED || execSession.getState() == SessionState.BROKEN) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.failedSessionTerminated.msg"));
        }

        SASSession sasSession = sasWorkspaceManagementService.getSASSession(execSession);

		try {
			// Only the two librefs are removed; the directories and the tables in them are left in
			// the work directory, and any failure is silently ignored.
			sasSession.getWorkspace().DataService().DeassignLibref(DATAVIEW_WORK_LIBREF);
			sasSession.getWorkspace().DataService().DeassignLibref(DATAVIEW_WORK_REPO_LIBREF);
		} catch (Exception e) {
		}
    }

    @Override
    public DataFileInformation getDataFileInformation(Session session, String dataFile) throws InvalidSasSessionException, DataViewException {

    	// The null check keeps this debug line from failing; setupMember then rejects a null
    	// session through its own assertion.
    	if (session != null && logger.isDebugEnabled()) {
            logger.debug("Data viewing invoked for session=" + session.getIdentifier());
        }

    	// Validates the session and resolves the reference before any SQL runs; an unsupported
    	// prefix or a bad state throws from here.
    	MemberInformation memberInfo = setupMember(session, dataFile);

    	// Remains null when the session is not IDLE, so callers receive null rather than an
    	// exception in that case.
    	DataFileInformation dataFileInfo = null;

        if (memberInfo.execSession.getState() == SessionState.IDLE) {

            logger.debug("DataView, getDataFileInformation; session state is IDLE for session=" + session.getIdentifier());

            SASSession sasSession = sasWorkspaceManagementService.getSASSession(memberInfo.execSession);
            IWorkspace workspace = sasSession.getWorkspace();
            IDataService dataService = workspace.DataService();
            Connection sqlConn = null;
            PreparedStatement ps = null;
            ResultSet sqlRslt = null;
            try {
                Properties props = new Properties();
                // The connection is asked to apply column formats, the same setting used by the
                // other query methods.
                props.put("applyFormats", "true");
                sqlConn = new MVAConnection(dataService, props);

                // Before attempting to access the dataFile, be sure to LIBNAME it
                sasWorkspaceManagementService.setupLibrary(sasSession, memberInfo.libName);

                // With no known type the lookup omits the memtype filter and reads memtype back,
                // so the column query below can filter on the real type.
                if (MEMBER_TYPE_AUTO.equals(memberInfo.memberType)) {
                	// Determine the member type, so that future operations can be optimized
                    ps = sqlConn.prepareStatement("select memlabel, nobs, crdate, modate, encoding, memtype from dictionary.tables where libname=? and memname=?");
                    ps.setString(1, memberInfo.libName);
                    ps.setString(2, memberInfo.memberName);
                    sqlRslt = ps.executeQuery();

                    dataFileInfo = new DataFileInformation();

                    int count = 0;
                    String memlabel = null;
                    long nobs = 0;
                    String crdate = null;
                    String modate = null;
                    String encoding = null;
                    String memtype = null;
                    // There should really only be one
                    while (sqlRslt.next()) {
                    	memlabel = sqlRslt.getString("memlabel").trim();
                    	nobs = sqlRslt.getLong("nobs");
                    	crdate = sqlRslt.getString("crdate").trim();
                    	modate = sqlRslt.getString("modate").trim();
                    	encoding = sqlRslt.getString("encoding").trim();
                    	memtype = sqlRslt.getString("memtype").trim();
                    	count++;
                    }
                    sqlRslt.close();
                    // With zero matches, or with several (for example a DATA and a VIEW of the
                    // same name), the label and counts stay unset and memberType stays AUTO, so
                    // the column query below matches no rows.
                    if (count == 1) {
                        dataFileInfo.setLabel(memlabel);
                        dataFileInfo.setRowCount(nobs);
                        dataFileInfo.setDateCreated(crdate);
                        dataFileInfo.setDateModified(modate);
                        dataFileInfo.setEncoding(encoding);
                        // The resolved type replaces AUTO in memberInfo, so the reference and
                        // column query below use it.
                        memberInfo.memberType = memtype;
                    }
                } else {

	                // An explicit type narrows the lookup to that one member; if nothing matches,
	                // the info object is returned with its fields unset.
	                ps = sqlConn.prepareStatement("select memlabel, nobs, crdate, modate, encoding from dictionary.tables where libname=? and memname=? and memtype=?");
	                ps.setString(1, memberInfo.libName);
	                ps.setString(2, memberInfo.memberName);
	                ps.setString(3, memberInfo.memberType);
	                sqlRslt = ps.executeQuery();

	                dataFileInfo = new DataFileInformation();
	                if (sqlRslt.next()) {
	                    dataFileInfo.setLabel(sqlRslt.getString("memlabel").trim());
	                    dataFileInfo.setRowCount(sqlRslt.getLong("nobs"));
	                    dataFileInfo.setDateCreated(sqlRslt.getString("crdate").trim());
	                    dataFileInfo.setDateModified(sqlRslt.getString("modate").trim());
	                    dataFileInfo.setEncoding(sqlRslt.getString("encoding").trim());
	                }
	                sqlRslt.close();
                }

                // Produces a reference such as "SASHELP.CLASS.DATA" from the resolved library,
                // member and type.
                dataFileInfo.setLibMemberReference(memberInfo.libName + '.' + memberInfo.memberName + '.' + memberInfo.memberType);

                // Get all column information associated with this dataset
                ps = sqlConn.prepareStatement("select name, type, length, label, format, informat, idxusage, notnull, sortedby, varnum, npos, precision, scale, transcode, xtype from dictionary.columns where libname=? and memname=? and memtype=?");
                ps.setString(1, memberInfo.libName);
                ps.setString(2, memberInfo.memberName);
                ps.setString(3, memberInfo.memberType);
                sqlRslt = ps.executeQuery();
                List<ColumnInformation> colInfos = new ArrayList<ColumnInformation>();
                while (sqlRslt.next()) {
                    ColumnInformation colInfo = new ColumnInformation();
                    // The name goes through trimStringValue, which tolerates null, while the other
                    // string columns are trimmed directly.
                    colInfo.setName(trimStringValue(sqlRslt.getString("name")));
                    colInfo.setType(sqlRslt.getString("type").trim());
                    colInfo.setLength(sqlRslt.getLong("length"));
                    colInfo.setLabel(sqlRslt.getString("label").trim());
                    colInfo.setFormat(sqlRslt.getString("format").trim());
                    colInfo.setInformat(sqlRslt.getString("informat").trim());
                    colInfo.setIndexUsage(sqlRslt.getString("idxusage").trim());
                    colInfo.setNotNull(sqlRslt.getString("notnull").trim());
                    colInfo.setSortedBy(sqlRslt.getInt("sortedby"));
                    colInfo.setVarNum(sqlRslt.getInt("varnum"));
                    colInfo.setnPos(sqlRslt.getInt("npos"));
                    colInfo.setPrecision(sqlRslt.getInt("precision"));
                    colInfo.setScale(sqlRslt.getInt("scale"));
                    colInfo.setTranscode(sqlRslt.getString("transcode"));
                    colInfo.setxType(sqlRslt.getString("xtype"));

                    colInfos.add(colInfo);
                }
                sqlRslt.close();
                // Columns and a fallback row count are only set when the member has at least one
                // column.
                if (colInfos.size() > 0) {
                    dataFileInfo.setColumnInformation(colInfos);

                    // If the row count is still not populated, count the rows manually
                    if (dataFileInfo.getRowCount() <= 0) {
                        // Single quotes are doubled inside the name literal, so a member O'NEIL
                        // becomes 'O''NEIL'n.
                        ps = sqlConn.prepareStatement("select count(*) from " + memberInfo.libName + ".'" + memberInfo.memberName.replaceAll("'", "''") + "'n");
                        sqlRslt = ps.executeQuery();
                        while (sqlRslt.next()) {
                        	long value = sqlRslt.getLong(1);
                            dataFileInfo.setRowCount(value);
                        }
                        sqlRslt.close();
                    }
                }

            } catch (SQLException e) {
                logger.error("Exception caught", e);
            } catch (SessionException e) {
                logger.error("Exception caught", e);
            } catch (Exception e) {
                logger.error("Exception caught", e);
            } finally {
                // Closing the connection runs whether or not the queries succeeded; a failure to
                // close is logged only.
                if (sqlConn != null) {
                    try {
                        sqlConn.close();
                    } catch (SQLException e) {
                        logger.error("Exception caught", e);
                    }
                }
            }
        }

        return dataFileInfo;
    }

    /**
     * Turns null into an empty string and strips surrounding whitespace, so " F  " becomes "F".
     */
    private String trimStringValue(String string) {
        return StringUtils.trimToEmpty(string);
    }

    @Override
    public DataSelectionResults getRowData(Session session, String dataFile, DataSelectionSpecification selectionSpec) throws InvalidSasSessionException, DataViewException {

    	// Returned empty when the session is not IDLE.
    	DataSelectionResults ret = new DataSelectionResults();

        logger.debug("Data viewing invoked for session=" + session.getIdentifier());

        // Null specs are rejected before the session and member are resolved.
        Assert.notNull(selectionSpec, "selectionSpec cannot be null.");

        MemberInformation memberInfo = setupMember(session, dataFile);

        // With no column names every column is selected.
        String columns = "*";
        if (selectionSpec.getColumnNames() != null && selectionSpec.getColumnNames().length > 0) {
        	columns = "";

        	// Each name becomes a quoted name literal joined by commas, so ["AGE", "B C"] gives
        	// "'AGE'n, 'B C'n".
        	for (String columnName: selectionSpec.getColumnNames()) {
                String columnFormat = "";
                if (columns.length() > 0) {
                    columns += ", ";
                }
                columns += "'" + columnName.replaceAll("'", "''") + "'n";
                if (columnFormat.length() > 0) {
                    columns += (" format=" + columnFormat);
                }
            }
        }

        String pageSpec = "";
        // Paging applies only when startRow is above 0 and endRow is not below it; startRow 11 and
        // endRow 20 give "(firstobs=11 obs=20)", where obs is the last row number, so ten rows
        // come back.
        if (selectionSpec.getStartRow() > 0 && selectionSpec.getEndRow() >= selectionSpec.getStartRow()) {
            pageSpec = "(firstobs=" + selectionSpec.getStartRow() + " obs=" + selectionSpec.getEndRow() + ")";
        }

        // The query text is taken as a raw WHERE condition; null means no filter.
        String queryString = selectionSpec.getQuery();
        if (queryString == null) {
            queryString = "";
        } else {
            queryString = " where " + queryString;
        }

        // Sort specifiers are joined in order, so (AGE, DESC) then (NAME, ASC) gives " ORDER BY
        // 'AGE'n DESC, 'NAME'n ASC".
        String sortRules = "";
        if (selectionSpec.getSortSpecs() != null) {
        	for (SortSpecifier sortSpec: selectionSpec.getSortSpecs()) {
        		if (sortRules.length() == 0) {
        			sortRules = " ORDER BY '" + sortSpec.getColumnName().replaceAll("'", "''") + "'n " + sortSpec.getDirection();
        		} else {
        			sortRules += ", '" + sortSpec.getColumnName().replaceAll("'", "''") + "'n " + sortSpec.getDirection();
        		}
        	}
        }

        String sqlStatement = "";

        // Other states skip the work, leaving ret with no rows.
        if (memberInfo.execSession.getState() == SessionState.IDLE) {

            logger.debug("DataView, getRowData; session state is IDLE for session=" + session.getIdentifier());

            SASSession sasSession = sasWorkspaceManagementService.getSASSession(memberInfo.execSession);
            IWorkspace workspace = sasSession.getWorkspace();
            IDataService dataService = workspace.DataService();
            Connection sqlConn = null;
            PreparedStatement ps = null;
            ResultSet sqlRslt = null;
            ResultSet sqlRsltCache = null;
            try {
                Properties props = new Properties();
                props.put("applyFormats", "true");
                sqlConn = new MVAConnection(dataService, props);

                // Get the total number of rows available which match the selection specification (ignores any paging)
                sqlStatement = "select count(*) from " + memberInfo.libName + ".'" + memberInfo.memberName.replaceAll("'", "''") + "'n" + queryString;
                ps = sqlConn.prepareStatement(sqlStatement);
                sqlRslt = ps.executeQuery();
                while (sqlRslt.next()) {
                	long value = sqlRslt.getLong(1);
            		ret.setAvailableRows(value);
            	}
                sqlRslt.close();


				// With sort rules or a non-DATA member, the actual query runs against a temporary copy in the data view library
				if (sortRules.length() > 0 || !MEMBER_TYPE_DATA.equalsIgnoreCase(memberInfo.memberType)) {

					// The hash covers both clauses, so the same filter with a different sort order
					// produces a different key and a fresh copy.
					String hashedQuerySort = DigestUtils.md5Hex(queryString + sortRules);
					boolean useCachedData = false;

					try {
						// If our sort and query criteria are the same as the last time we used this particular member, we can skip the subsequent steps

		    			sqlStatement = "select sortAndQuery from " + DATAVIEW_WORK_LIBREF + "._DVMAP_ where tableid = \"" + session.getIdentifier() + memberInfo.libName+"."+memberInfo.memberName+"\"";
		    			ps = sqlConn.prepareStatement(sqlStatement);
		    			ps.execute();
		    			sqlRsltCache = ps.executeQuery();
		    			while (sqlRsltCache.next()) {
		    				String cachedQuerySort = sqlRsltCache.getString("sortAndQuery").trim();
		    				// A stored hash equal to the current one means the existing copy
		    				// already reflects this filter and sort.
		    				if (hashedQuerySort.equals(cachedQuerySort)) {
		    					useCachedData = true;
		    					break;
		    				}
		    			}
					} catch (Exception e) {
	    				logger.error("Error handling DataView cache table.  Performance is in jeopardy: ", e);
	    			} finally {
	    				try {
	    					if (ps != null) ps.close();
	    					if (sqlRsltCache != null) sqlRsltCache.close();
	    				} catch (Exception ex) {
	    				}
	    			}

	    			// A refresh request forces the copy to be rebuilt even when the hash matches.
	    			if (!useCachedData || selectionSpec.getRefresh()) {
	    				// The copy is named LIB_MEMBER inside _SAS_DV_, so SASHELP.CLASS becomes
	    				// _SAS_DV_.'SASHELP_CLASS'n, and the where and order clauses are applied
	    				// while copying.
	    				sqlStatement = "create table " + DATAVIEW_WORK_LIBREF + ".'" + (memberInfo.libName + "_" + memberInfo.memberName).replaceAll("'", "''") + "'n as select " + "*" + " from " + memberInfo.libName + ".'" + memberInfo.memberName.replaceAll("'", "''") + "'n" + queryString + sortRules;
	                	ps = sqlConn.prepareStatement(sqlStatement);
	                    ps.execute();

	                    try {
	                    	// Record the use of this data set for use in future select statements
							sqlStatement = "delete from " + DATAVIEW_WORK_LIBREF + "._DVMAP_ where tableid = \"" + session.getIdentifier() + memberInfo.libName+"."+memberInfo.memberName+"\"";
							ps = sqlConn.prepareStatement(sqlStatement);
		                	ps.execute();
	                    	sqlStatement = "insert into " + DATAVIEW_WORK_LIBREF + "._DVMAP_ values (\"" + session.getIdentifier() + memberInfo.libName+"."+memberInfo.memberName + "\", \"" + hashedQuerySort + "\")";
	                    	ps = sqlConn.prepareStatement(sqlStatement);
		                	ps.execute();
	                    } catch (Exception e) {
	        				logger.error("Error handling DataView cache table.  Performance is in jeopardy: ", e);
	        			}

	    			}
        			// the copy is named after library and member, so members of the same name stay apart
        			memberInfo.memberName = memberInfo.libName + "_" + memberInfo.memberName;
        			memberInfo.libName = DATAVIEW_WORK_LIBREF;
				}

                // Execute actual query
                sqlStatement = "select " + columns + " from " + memberInfo.libName + ".'" + memberInfo.memberName.replaceAll("'", "''") + "'n" + pageSpec + queryString;
                ps = sqlConn.prepareStatement(sqlStatement);
                sqlRslt = ps.executeQuery();

                List<String[]> allRowValues = new ArrayList<String[]>();
                while (sqlRslt.next()) {
                	List<String> rowValues = new ArrayList<String>();
                	// Column count comes from the result metadata, so it matches either the named
                	// columns or all columns for "*".
                	ResultSetMetaData md = sqlRslt.getMetaData();
                    int i = 1;
                	while (i <= md.getColumnCount()) {
                		String value = sqlRslt.getString(i);
                		// Values are read as strings and trimmed, with SQL nulls becoming empty
                		// strings.
                		rowValues.add(trimStringValue(value));
                		i++;
                	}
                	allRowValues.add(rowValues.toArray(new String[0]));
                }

                // Rows keep the order in which the result set returned them; returnedRows is the
                // number of rows in this page.
                ret.setRowValues(allRowValues.toArray(new String[0][]));
                ret.setReturnedRows(allRowValues.size());

            } catch (SQLException e) {
            	throw new DataViewException(e.getLocalizedMessage());
            } finally {
                // The connection is closed on every path through the try; a close failure is
                // logged rather than thrown.
                try {
                    if (sqlRslt != null) {
                    	sqlRslt.clearWarnings();
                    }
                    if (sqlConn != null) {
                        sqlConn.close();
                    }
                } catch (SQLException e) {
                    logger.error("Exception caught", e);
                }
            }

        }

        return ret;
    }

    @Override
    public List<ColumnStatistics> getColumnStatistics(final Session    session,
    		                                          final String     dataFile,
                                                      final DataAnalysisSpecification  analysisSpec) throws InvalidSasSessionException, DataViewException {

        // A null spec, a null measure list or an empty measure list is rejected before any session
        // work.
        Assert.notNull(analysisSpec, "analysisSpec cannot be null.");
        List<AnalysisSpecification> columnMeasures = analysisSpec.getColumnMeasures();
        Assert.notNull(columnMeasures, "columnMeasures cannot be null.");
        Assert.notEmpty(columnMeasures, "columnMeasures cannot be empty.");

        // The same raw WHERE convention as getRowData: null means no filter.
        String queryString = analysisSpec.getQuery();
        if (queryString == null) {
        	queryString = "";
        } else {
            queryString = " where " + queryString;
        }

        // Resolves the member after the argument checks, so bad arguments fail before session
        // state is examined.
        MemberInformation memberInfo = setupMember(session, dataFile);

        String sqlStatement = "";
        ArrayList<ColumnStatistics> ret = new ArrayList<ColumnStatistics>();

        // A session in any state other than IDLE yields an empty list.
        if (memberInfo.execSession.getState() == SessionState.IDLE) {

            logger.debug("DataView, getDataFileInformation; session state is IDLE for session=" + session.getIdentifier());

            SASSession sasSession = sasWorkspaceManagementService.getSASSession(memberInfo.execSession);
            IWorkspace workspace = sasSession.getWorkspace();
            IDataService dataService = workspace.DataService();
            Connection sqlConn = null;
            try {
                Properties props = new Properties();
                props.put("applyFormats", "true");
                sqlConn = new MVAConnection(dataService, props);

                // One ColumnStatistics is added per spec, in list order, even when none of its
                // measures are recognized; such an entry has no name set.
                for (AnalysisSpecification columnMeasure :
                     columnMeasures) {

                    ColumnStatistics colStats = new ColumnStatistics();

                    // Frequency of each distinct value of the column
                    if (Arrays.asList(columnMeasure.getAnalysisMeasures()).contains("FREQ")) {
                    	// Counts rows per distinct value, ordered by value; a column SEX holding F
                    	// nine times and M ten times gives entries (F, 9) then (M, 10).
                    	sqlStatement = "select '" + columnMeasure.getColumnName().replaceAll("'", "''") + "'n as values, count(*) as freqs from " + memberInfo.libName + ".'" + memberInfo.memberName.replaceAll("'", "''") + "'n" + queryString + " group by values order by values asc, freqs desc";
                    	PreparedStatement ps = sqlConn.prepareStatement(sqlStatement);
                        ResultSet sqlRslt = ps.executeQuery();

                        colStats.setName(columnMeasure.getColumnName());
                        List<ColumnFrequency> valueFrequences = new ArrayList<ColumnFrequency>();
                        while (sqlRslt.next()) {
                            ColumnFrequency colFreq = new ColumnFrequency();
                            colFreq.setValue(trimStringValue(sqlRslt.getString("values")));
                            colFreq.setFrequency(sqlRslt.getLong("freqs"));
                            valueFrequences.add(colFreq);
                        }
                        sqlRslt.close();
                        colStats.setValueFrequences(valueFrequences);

                    }

                    boolean doMin = Arrays.asList(columnMeasure.getAnalysisMeasures()).contains("MIN");
                    boolean doMax = Arrays.asList(columnMeasure.getAnalysisMeasures()).contains("MAX");
                    boolean doMean = Arrays.asList(columnMeasure.getAnalysisMeasures()).contains("MEAN");

                    // A blank format is treated the same as no format.
                    String format = columnMeasure.getFormat();
                    if (format != null && format.trim().length() == 0) {
                        format = null;
                    }

                    if (doMin || doMax || doMean) {
                        // MIN and MEAN with format 8.2 build "select min('AGE'n) as min
                        // format=8.2, mean('AGE'n) as mean format=8.2 from ...", with commas
                        // inserted only between the chosen parts.
                        sqlStatement = "select ";
                        if (doMin) {
                            sqlStatement += "min('" + columnMeasure.getColumnName().replaceAll("'", "''") + "'n) as min" + (format!=null ? " format=" + format : "");
                        }
                        if (doMax) {
                            if (doMin) {
                                sqlStatement += ", ";
                            }
                            sqlStatement += "max('" + columnMeasure.getColumnName().replaceAll("'", "''") + "'n) as max" + (format!=null ? " format=" + format : "");
                        }
                        if (doMean) {
                            if (doMin || doMax) {
                                sqlStatement += ", ";
                            }
                            sqlStatement += "mean('" + columnMeasure.getColumnName().replaceAll("'", "''") + "'n) as mean" + (format!=null ? " format=" + format : "");
                        }

                        sqlStatement += " from " + memberInfo.libName + ".'" + memberInfo.memberName.replaceAll("'", "''") + "'n" + queryString;

                        PreparedStatement ps = sqlConn.prepareStatement(sqlStatement);
                        ResultSet sqlRslt = ps.executeQuery();

                        colStats.setName(columnMeasure.getColumnName());

                        // The aggregate query has no group by, so it returns a single row; values
                        // are read as trimmed strings.
                        while (sqlRslt.next()) {
                            if (doMin) {
                                colStats.setMinValue(trimStringValue(sqlRslt.getString("min")));
                            }
                            if (doMax) {
                                colStats.setMaxValue(trimStringValue(sqlRslt.getString("max")));
                            }
                            if (doMean) {
                                colStats.setMeanValue(trimStringValue(sqlRslt.getString("mean")));
                            }
                        }
                        sqlRslt.close();
                    }
                    ret.add(colStats);
                }
            } catch (SQLException e) {
            	throw new DataViewException(e.getLocalizedMessage());
            } finally {
                if (sqlConn != null) {
                    try {
                        sqlConn.close();
                    } catch (SQLException e) {
                        logger.error("Exception caught", e);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Validates the session and maps the reference to a libref, member name and member type,
     * creating librefs or copying files so that the member is readable through SQL from this SAS
     * session.
     */
    private MemberInformation setupMember(Session session, String dataFile) throws InvalidSasSessionException, DataViewException {
    	Assert.notNull(session, "Session to which data is being viewed cannot be null.");
        Assert.notNull(dataFile, "dataFile being viewed cannot be null.");

        String libName = null;
    	String memberName = null;
    	String memberType = null;

        // The same lookup and state checks as initializeSession, repeated here because every data
        // request passes through this method.
        Session execSession = sasWorkspaceManagementService.getSession(session.getIdentifier());
        if (execSession == null) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.invalidSession.msg"));
        }
        if (execSession.getState() == SessionState.ACTIVE) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.failedSessionActive.msg"));
        }
        if (execSession.getState() == SessionState.ENDED || execSession.getState() == SessionState.BROKEN) {
            throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.failedSessionTerminated.msg"));
        }

        // If the resource was identified as a sas resource, then we extract the libname and membername from the resourceURI
        if (dataFile.toUpperCase().startsWith("SAS:")) {
        	// Extract the lib.member and type information from the sas-style URI
        	libName = UriUtils.decode(dataFile).toUpperCase().replaceAll("^SAS:/*", "");
        	// Components after the third are ignored; a reference with a single component leaves
        	// memberName null.
        	String[] refComps = libName.split("\\.");
        	// Now, iterate through the available name components and extract the relevant parts
        	for (int i=0; i < refComps.length; i++) {
        		switch (i) {
	        		case 0: libName = refComps[i]; break;
	        		case 1: memberName = refComps[i]; break;
	        		case 2: memberType = refComps[i]; break;
        		}
        	}
        	// sas:LIB.MEM names no type: the type is looked up
        	memberType = (memberType == null) ? MEMBER_TYPE_AUTO : memberType;

        // If the resource was identified as a workspace resource, then we decompose the resourceURI into path, filename components.
        // In order to simplify things, rather than trying to support a more dynamic mechanism in which we jump to the workspace link and work that way,
        // we will create a libref to that path, and then re-use the code for SAS processing to handle the data set.
        } else if (dataFile.toUpperCase().startsWith("WORK:")) {

        	SASSession sasSession = sasWorkspaceManagementService.getSASSession(execSession);

        	// With workspace path /u/ws, "work:/proj/a.sas7bdat" gives /u/ws/proj/a.sas7bdat and,
        	// after the last segment is cut, the folder /u/ws/proj; the path keeps its case while
        	// the member name below is upper-cased.
        	String libPath = sasWorkspaceManagementService.getUserWorkspacePath(execSession);
        	libPath = libPath + "/" + UriUtils.decode(dataFile).replaceAll("^(?i)WORK:/*", "");
        	// Get rid of the last segment (should be the filename)
        	libPath = libPath.substring(0, libPath.lastIndexOf("/"));

        	// Every "work:" member is read through WRKSPC, so each call points that libref at the
        	// folder of the current file.
        	libName = DATAVIEW_WORK_WORKSPACE_LIBREF;

        	// Get the memberName from the URI
        	memberName = UriUtils.decode(dataFile).toUpperCase();
        	// The member name is the last path segment with the text after its last dot removed,
        	// so "a.b.sas7bdat" gives member "A.B" and extension "SAS7BDAT".
        	memberName = memberName.substring(memberName.lastIndexOf("/")+1);
        	String extension = memberName.lastIndexOf(".") >= 0 ? memberName.substring(memberName.lastIndexOf(".")+1) : "";
        	memberName = memberName.lastIndexOf(".") < 0 ? memberName : memberName.substring(0, memberName.lastIndexOf("."));


        	// If the file extension is SAS7BDAT, then we will treat this as a data file
        	// Anything else, we'll treat it as a view
    		memberType = extension.startsWith("SAS7BDAT") ? MEMBER_TYPE_DATA : MEMBER_TYPE_VIEW;

    		// We use the WORK_WORKSPACE_LIBREF libref to expose the parent folder for the data set
    		// INTERESTING NOTE: In order to access a libref, the libref has to be defined from the same
    		// session with which we are dealing, so control flow must take this into account
            try{
                    // The libref must be assigned on this same SAS session, which is why the
                    // session's own workspace is used; a failure becomes
                    // InvalidSasSessionException.
                    sasSession.getWorkspace().DataService().AssignLibref(libName, "", libPath, "");
            } catch (Exception e) {
				throw new InvalidSasSessionException(messageSource.getMessage("DataViewService.errorCreatingWorkDir.msg"));
			}

        // Repository resources are streamed into the data view repository library folder
        } else if (dataFile.toUpperCase().startsWith("SDD:")) {

            // Without a file resource service configured, "sdd:" references fail here with an
            // IllegalArgumentException.
            Assert.notNull(fileResourceService, "The resource " + dataFile + "cannot be used without an appropriate fileResourceService. Your configuration does not support this.");
			SASSession sasSession = sasWorkspaceManagementService.getSASSession(execSession);
            // Stream the data set file into the DATAVIEW_WORK_REPO_LIBREF location, where it is exposed through that libref

            libName = DATAVIEW_WORK_REPO_LIBREF;

        	// Get the memberName from the URI
        	memberName = UriUtils.decode(dataFile).toUpperCase();
        	// Here the member name is cut at the first dot, unlike the "work:" branch, so
        	// "data.sas7bdat" gives member DATA and extension SAS7BDAT.
        	memberName = memberName.substring(memberName.lastIndexOf("/")+1);

        	String extension = memberName.indexOf(".") >= 0 ? memberName.substring(memberName.indexOf(".")+1) : "";
        	memberName = memberName.substring(0, memberName.indexOf("."));

        	// If the file extension is SAS7BDAT, then we will treat this as a data file
        	// Anything else, we'll treat it as a view
    		memberType = extension.startsWith("SAS7BDAT") ? MEMBER_TYPE_DATA : MEMBER_TYPE_VIEW;

    		// This path must match the one built in initializeSession, since the file has to land
    		// in the folder REPOSTRY points to.
    		String workPath = sasSession.getWorkDir();
        	String dataViewWorkLibPath = workPath + "/" + DATAVIEW_WORK_LIBREF;

        	String dataViewWorkRepoLibPath = dataViewWorkLibPath + "/" + DATAVIEW_WORK_REPO_LIBREF;

            try {
                // Copy the repository file into the repository library folder
                sasSession.getWorkspace().FileService().DeassignFileref("REPOSTRM");
                // The file is written under the lower-cased member name with a .sas7bdat extension
                // inside the REPOSTRY folder, where the libref exposes it as member DATA.
                IFileref fileRef = sasSession.getWorkspace().FileService().AssignFileref("REPOSTRM", "", dataViewWorkRepoLibPath + "/" + memberName.toLowerCase() + ".sas7bdat", "", new StringHolder());
                // The binary stream is opened for writing on the target file before the resource
                // stream is read.
                IBinaryStream bstream = fileRef.OpenBinaryStream(StreamOpenMode.StreamOpenModeForWriting);

                // The resource content is read from the file resource service and copied in chunks
                // of up to 256 KiB into the binary stream.
                InputStream repoFileStream = fileResourceService.getStream(dataFile);
                byte[] bytes = new byte[1024*256];
                int numRead = 0;
                while ((numRead = repoFileStream.read(bytes)) > 0) {
                	bytes = Arrays.copyOf(bytes, numRead);
                    bstream.Write(bytes);
                }

                repoFileStream.close();
                bstream.Close();

        	} catch (Exception e) {
				// Any failure while assigning, opening, reading or writing surfaces as a
				// DataViewException that carries the cause's localized message.
				throw new DataViewException("Sorry, dude.  Some crazy stuff happened trying to read your file.  Could have been any number of things.  I'm like, what?!?!  See if this means anything to you:\n\n"+e.getLocalizedMessage()+"\n\nWhatevs, right?");
			}
	    } else {
	    	// We don't know how to handle any other resource references.  Kick the user out.
	    	throw new DataViewException("Only sas library and workspace URI references are supported (e.g. sas://libname.membername, work://path/path/file.sas7bdat)");
	    }

    	logger.debug("LIBNAME.MEMBERNAME == " +  libName + "." + memberName + " as " + memberType);

        // The session returned is the managed one, whose state the query methods check again
        // before running SQL.
        return new MemberInformation(execSession, libName, memberName, memberType);

    }

    /**
     * Mutable holder for one resolved reference; getDataFileInformation may replace memberType,
     * and getRowData may redirect libName and memberName to the cached copy.
     */
    class MemberInformation {
    	/**
    	 * The managed session that passed the state checks, used to reach its SAS workspace.
    	 */
    	public Session execSession;
        public String libName;
        public String memberName;
        /**
         * One of DATA, VIEW or AUTO from this class, or the third component of a "sas:" reference
         * as given.
         */
        public String memberType;
        public String effectiveLibName;
        public String effectiveMemberName;

        public MemberInformation(final Session thisSession, final String thisLibName, final String thisMemberName, final String thisMemberType) {
        	execSession = thisSession;
        	libName = thisLibName;
        	memberName = thisMemberName;
        	memberType = thisMemberType;
        }
    }
}

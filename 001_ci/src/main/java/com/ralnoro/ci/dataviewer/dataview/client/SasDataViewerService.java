/*
 * Declares what a data viewer does with a SAS session: start and end it, initialize it and clean
 * it up, and then read a data file's information, a selection of its rows and per-column
 * statistics. Every method except startSession takes a Session as its first argument. Most of them
 * can report an invalid session or a data view failure.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import com.ralnoro.ci.dataviewer.execution.client.InvalidSasSessionException;
import com.ralnoro.ci.dataviewer.execution.session.client.ConnectionException;
import com.ralnoro.ci.dataviewer.execution.session.client.Session;

import java.util.List;

public interface SasDataViewerService {

    Session startSession() throws ConnectionException;

    Session endSession(Session sessionContext);

    void initializeSession(Session sessionContext) throws InvalidSasSessionException;

    void cleanupSession(Session sessionContext) throws InvalidSasSessionException, DataViewException;

    DataFileInformation getDataFileInformation(Session sessionContext, String datafile)
            throws InvalidSasSessionException, DataViewException;

    DataSelectionResults getRowData(Session sessionContext, String dataFile, DataSelectionSpecification selection)
            throws InvalidSasSessionException, DataViewException;

    List<ColumnStatistics> getColumnStatistics(Session sessionContext, String dataFile, DataAnalysisSpecification specification)
            throws InvalidSasSessionException, DataViewException;

}

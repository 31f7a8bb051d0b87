/*
 * Boots the services from the Spring bootstrap context and builds two ORDERS tables, one in SALES
 * and one in ARCHIVE, through the workspace's JDBC connection. It then uses one viewer session to
 * read table information, fetch pages of rows, filter and sort, and compute column statistics.
 * Finally it ends the session and checks that the ended session is refused.
 */
package com.ralnoro.ci.dataviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.ci.dataviewer.dataview.client.AnalysisSpecification;
import com.ralnoro.ci.dataviewer.dataview.client.ColumnInformation;
import com.ralnoro.ci.dataviewer.dataview.client.ColumnStatistics;
import com.ralnoro.ci.dataviewer.dataview.client.DataAnalysisSpecification;
import com.ralnoro.ci.dataviewer.dataview.client.DataFileInformation;
import com.ralnoro.ci.dataviewer.dataview.client.DataSelectionResults;
import com.ralnoro.ci.dataviewer.dataview.client.DataSelectionSpecification;
import com.ralnoro.ci.dataviewer.dataview.client.SasDataViewerService;
import com.ralnoro.ci.dataviewer.dataview.client.SortSpecifier;
import com.ralnoro.ci.dataviewer.execution.client.InvalidSasSessionException;
import com.ralnoro.ci.dataviewer.execution.session.client.Session;
import com.ralnoro.ci.services.common.BootStrap;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.iom.SAS.Workspace;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The data viewer on tables of a workspace session: their information, pages of rows with a
 * filter and a sort, and column statistics.
 */
class DataViewerTest {

    private static SortSpecifier sort(String column, String direction) {
        SortSpecifier sort = new SortSpecifier();
        sort.setColumnName(column);
        sort.setDirection(direction);
        return sort;
    }

    /**
     * Row numbers start at 1 and both ends are included, so page(3, 4) returns the third and
     * fourth rows. With no sorts, null is sent rather than an empty array.
     */
    private static DataSelectionSpecification page(int first, int last, String query, SortSpecifier... sorts) {
        DataSelectionSpecification spec = new DataSelectionSpecification();
        spec.setStartRow(first);
        spec.setEndRow(last);
        spec.setQuery(query);
        spec.setSortSpecs(sorts.length == 0 ? null : sorts);
        return spec;
    }

    /**
     * Collects one cell from each returned row, as text.
     */
    private static List<String> column(DataSelectionResults results, int index) {
        List<String> values = new ArrayList<>();
        for (String[] row : results.getRowValues()) {
            values.add(row[index]);
        }
        return values;
    }

    @Test
    void aSessionReadsATablePagesSortsAndAnalysesItThenEnds() throws Exception {
        // init must succeed before the viewer can be looked up, because getBeanForInterface
        // returns null while no context is loaded.
        assertNotNull(BootStrap.init("classpath:spring-config/ci-services-bootstrap-context.xml", "classpath:env.properties"));
        SasDataViewerService viewer = (SasDataViewerService) ContextHolder.getBeanForInterface(SasDataViewerService.class);
        try (Connection connection = ((Workspace.DataService) new Workspace().DataService()).open();
                Statement statement = connection.createStatement()) {
            statement.execute("create schema if not exists SALES");
            statement.execute("create schema if not exists ARCHIVE");
            // Dropping and recreating the tables makes every run start from the same rows.
            statement.execute("drop table if exists SALES.ORDERS");
            statement.execute("drop table if exists ARCHIVE.ORDERS");
            statement.execute("create table SALES.ORDERS (ID int not null, REGION varchar(10), AMOUNT double)");
            statement.execute("comment on table SALES.ORDERS is 'Orders of 2024'");
            statement.execute("insert into SALES.ORDERS values (1, 'North', 120), (2, 'South', 80), (3, 'North', 200),"
                    + " (4, 'East', 50), (5, 'South', 300)");
            // Same member name as the SALES table, but both amounts are below 60.
            statement.execute("create table ARCHIVE.ORDERS (ID int, REGION varchar(10), AMOUNT double)");
            statement.execute("insert into ARCHIVE.ORDERS values (9, 'West', 1), (8, 'West', 2)");
        }

        Session session = viewer.startSession();
        DataFileInformation info = viewer.getDataFileInformation(session, "sas:SALES.ORDERS");
        assertEquals("Orders of 2024", info.getLabel());
        assertEquals(5, info.getRowCount());
        // The reference gets ".DATA" added to the library and member name.
        assertEquals("SALES.ORDERS.DATA", info.getLibMemberReference());
        List<String> columns = new ArrayList<>();
        for (ColumnInformation column : info.getColumnInformation()) {
            columns.add(column.getName() + " " + column.getType());
        }
        // The int and double columns both report as num, and the varchar column reports as char.
        assertEquals(List.of("ID num", "REGION char", "AMOUNT num"), columns);

        DataSelectionResults first = viewer.getRowData(session, "sas:SALES.ORDERS", page(1, 2, null));
        // availableRows counts all 5 matching rows, although this page holds only 2.
        assertEquals(5, first.getAvailableRows());
        assertEquals(List.of("1", "2"), column(first, 0));
        assertEquals(List.of("3", "4"), column(viewer.getRowData(session, "sas:SALES.ORDERS", page(3, 4, null)), 0));

        DataSelectionResults sorted = viewer.getRowData(session, "sas:SALES.ORDERS.DATA",
                page(1, 10, "AMOUNT > 60", sort("AMOUNT", "DESC")));
        // The filter AMOUNT > 60 drops ID 4 (amount 50). Sorting the rest by amount descending
        // gives 300 (ID 5), 200 (ID 3), 120 (ID 1) and 80 (ID 2).
        assertEquals(4, sorted.getAvailableRows());
        assertEquals(List.of("5", "3", "1", "2"), column(sorted, 0));
        DataSelectionResults archived = viewer.getRowData(session, "sas:ARCHIVE.ORDERS.DATA",
                page(1, 10, "AMOUNT > 60", sort("AMOUNT", "DESC")));
        // The same filter and sort on ARCHIVE match no rows.
        assertEquals(0, archived.getAvailableRows());
        assertEquals(List.of(), column(archived, 0));
        // Repeating the SALES query after the ARCHIVE one must still give the SALES rows, even
        // though both tables are named ORDERS.
        assertEquals(List.of("5", "3", "1", "2"), column(viewer.getRowData(session, "sas:SALES.ORDERS.DATA",
                page(1, 10, "AMOUNT > 60", sort("AMOUNT", "DESC"))), 0), "the sorted copy of the other library is not used");

        AnalysisSpecification amount = new AnalysisSpecification();
        amount.setColumnName("AMOUNT");
        amount.setAnalysisMeasures(new String[] { "MIN", "MAX", "MEAN" });
        AnalysisSpecification region = new AnalysisSpecification();
        region.setColumnName("REGION");
        region.setAnalysisMeasures(new String[] { "FREQ" });
        DataAnalysisSpecification analysis = new DataAnalysisSpecification();
        analysis.setColumnMeasures(List.of(amount, region));
        // Results come back in the order of the column measures: index 0 is AMOUNT and index 1 is
        // REGION.
        List<ColumnStatistics> statistics = viewer.getColumnStatistics(session, "sas:SALES.ORDERS", analysis);
        assertEquals("50.0", statistics.get(0).getMinValue());
        assertEquals("300.0", statistics.get(0).getMaxValue());
        // (120 + 80 + 200 + 50 + 300) / 5 = 750 / 5 = 150, and the statistics are formatted as
        // doubles.
        assertEquals("150.0", statistics.get(0).getMeanValue());
        List<String> frequencies = new ArrayList<>();
        statistics.get(1).getValueFrequences().forEach(f -> frequencies.add(f.getValue() + "=" + f.getFrequency()));
        // Values are listed in sorted order: North holds IDs 1 and 3, South holds IDs 2 and 5.
        assertEquals(List.of("East=1", "North=2", "South=2"), frequencies);

        Session ended = viewer.endSession(session);
        assertEquals(Session.SessionState.ENDED, ended.getState());
        // The original session object is refused once the session has ended.
        assertThrows(InvalidSasSessionException.class, () -> viewer.getDataFileInformation(session, "sas:SALES.ORDERS"));
    }
}

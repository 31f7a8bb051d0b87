package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;
import java.util.List;

/**
 * The columns to analyse and the rows to analyse them on (a where clause).
 */
public class DataAnalysisSpecification implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<AnalysisSpecification> columnMeasures;
	/**
	 * One where clause for all the column measures above, held as a plain string.
	 */
	private String query;

	public List<AnalysisSpecification> getColumnMeasures() {
		return columnMeasures;
	}

	public void setColumnMeasures(List<AnalysisSpecification> columnMeasures) {
		this.columnMeasures = columnMeasures;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

}

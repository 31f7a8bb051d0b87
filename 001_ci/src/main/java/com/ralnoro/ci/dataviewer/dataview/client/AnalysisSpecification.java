package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;

/**
 * The measures wanted of one column (FREQ, MIN, MAX, MEAN), with the format of its statistics.
 */
public class AnalysisSpecification implements Serializable {
	/**
	 * The measures and the format are held as given; nothing here checks the names against FREQ,
	 * MIN, MAX or MEAN.
	 */
	private static final long serialVersionUID = 1L;

	private String columnName;
	private String[] analysisMeasures;
	private String format;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String[] getAnalysisMeasures() {
		return analysisMeasures;
	}

	public void setAnalysisMeasures(String[] analysisMeasures) {
		this.analysisMeasures = analysisMeasures;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}

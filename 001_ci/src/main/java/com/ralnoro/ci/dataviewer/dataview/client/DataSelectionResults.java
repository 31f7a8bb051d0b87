/*
 * A serializable result of one row selection. It is filled field by field by the code that reads
 * the page.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;

/**
 * A page of rows: the rows that match, and the values of those returned.
 */
public class DataSelectionResults implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * availableRows is a long and returnedRows is an int. All three fields are set independently,
	 * and nothing here checks them against the size of rowValues.
	 */
	private long availableRows;
	private String[][] rowValues;
	private int returnedRows;

	public long getAvailableRows() {
		return availableRows;
	}

	public void setAvailableRows(long availableRows) {
		this.availableRows = availableRows;
	}

	public String[][] getRowValues() {
		return rowValues;
	}

	public void setRowValues(String[][] rowValues) {
		this.rowValues = rowValues;
	}

	public int getReturnedRows() {
		return returnedRows;
	}

	public void setReturnedRows(int returnedRows) {
		this.returnedRows = returnedRows;
	}

}

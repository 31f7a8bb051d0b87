package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;

/**
 * The rows wanted of a data file: columns, a page (first and last row), a where clause and a sort; refresh to sort again.
 */
public class DataSelectionSpecification implements Serializable {
	private static final long serialVersionUID = 1L;

	private String[] columnNames;
	/**
	 * startRow and endRow bound the page; they are plain ints with no check here on their order or
	 * sign.
	 */
	private int startRow;
	private int endRow;
	private String query;
	private SortSpecifier[] sortSpecs;
	/**
	 * False may reuse a sort already made; true asks to sort again.
	 */
	private boolean refresh;

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public SortSpecifier[] getSortSpecs() {
		return sortSpecs;
	}

	public void setSortSpecs(SortSpecifier[] sortSpecs) {
		this.sortSpecs = sortSpecs;
	}

	public boolean getRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

}

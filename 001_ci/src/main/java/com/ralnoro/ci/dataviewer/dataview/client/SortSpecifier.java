/*
 * A serializable pairing of a column name with a sort direction.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;

/**
 * A sort on one column: ASC or DESC.
 */
public class SortSpecifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private String columnName;
	/**
	 * The direction is free text, and nothing here restricts it to ASC or DESC.
	 */
	private String direction;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

}

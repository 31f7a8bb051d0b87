/*
 * A serializable bean that describes one data file, with its columns held as a list of
 * ColumnInformation. Every value is stored and handed back as given, with no checks or copies.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;
import java.util.List;

/**
 * A data file: its label, rows, dates, encoding, reference and columns.
 */
public class DataFileInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label;
	/**
	 * The row count is a long, so counts above Integer.MAX_VALUE fit.
	 */
	private long rowCount;
	/**
	 * Both dates are kept as text in whatever form the setter receives, and nothing here parses or
	 * compares them.
	 */
	private String dateCreated;
	private String dateModified;
	private String encoding;
	private String libMemberReference;
	/**
	 * This is set and returned by reference, and it is null until setColumnInformation is called.
	 */
	private List<ColumnInformation> columnInformation;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getRowCount() {
		return rowCount;
	}

	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getDateModified() {
		return dateModified;
	}

	public void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getLibMemberReference() {
		return libMemberReference;
	}

	public void setLibMemberReference(String libMemberReference) {
		this.libMemberReference = libMemberReference;
	}

	public List<ColumnInformation> getColumnInformation() {
		return columnInformation;
	}

	public void setColumnInformation(List<ColumnInformation> columnInformation) {
		this.columnInformation = columnInformation;
	}

}

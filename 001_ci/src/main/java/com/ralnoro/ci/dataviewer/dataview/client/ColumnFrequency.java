/*
 * A serializable pair of one value and its count. ColumnStatistics keeps a list of these, and the
 * count is a long rather than an int.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;

/**
 * How often one value stands in a column.
 */
public class ColumnFrequency implements Serializable {
	private static final long serialVersionUID = 1L;

	private String value;
	private long frequency;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getFrequency() {
		return frequency;
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
	}

}

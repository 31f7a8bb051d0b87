/*
 * A serializable holder for the computed statistics of one named column. Every field starts as
 * null and is set by whatever code computes the statistics. The frequency list is stored and
 * returned by reference, not copied.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;
import java.util.List;

/**
 * The statistics of one column: its value frequencies, minimum, maximum and mean.
 */
public class ColumnStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * This stays null until setValueFrequences is called, so a reader must allow for null as well
	 * as for an empty list.
	 */
	private List<ColumnFrequency> valueFrequences;
	/**
	 * The minimum, maximum and mean are kept as text. Their formatting is fixed before they are
	 * stored, and nothing here parses or computes them.
	 */
	private String minValue;
	private String maxValue;
	private String meanValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ColumnFrequency> getValueFrequences() {
		return valueFrequences;
	}

	public void setValueFrequences(List<ColumnFrequency> valueFrequences) {
		this.valueFrequences = valueFrequences;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMeanValue() {
		return meanValue;
	}

	public void setMeanValue(String meanValue) {
		this.meanValue = meanValue;
	}

}

/*
 * A serializable bean that describes one column of a data file, and DataFileInformation keeps a
 * list of them. Every field is stored and returned as given, with no checks or conversions, and
 * each field holds its default (null or 0) until its setter is called.
 */
package com.ralnoro.ci.dataviewer.dataview.client;

import java.io.Serializable;

/**
 * A column of a data file, as the workspace describes it.
 */
public class ColumnInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	/**
	 * Length is a long, unlike the int position and size fields below, so a value above
	 * Integer.MAX_VALUE still fits.
	 */
	private long length;
	private String label;
	private String format;
	private String informat;
	private String indexUsage;
	/**
	 * notNull is held as a String rather than a boolean, so a reader must compare text to test it.
	 */
	private String notNull;
	private int sortedBy;
	private int varNum;
	private int nPos;
	private int precision;
	private int scale;
	private String transcode;
	private String xType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getInformat() {
		return informat;
	}

	public void setInformat(String informat) {
		this.informat = informat;
	}

	public String getIndexUsage() {
		return indexUsage;
	}

	public void setIndexUsage(String indexUsage) {
		this.indexUsage = indexUsage;
	}

	public String getNotNull() {
		return notNull;
	}

	public void setNotNull(String notNull) {
		this.notNull = notNull;
	}

	public int getSortedBy() {
		return sortedBy;
	}

	public void setSortedBy(int sortedBy) {
		this.sortedBy = sortedBy;
	}

	public int getVarNum() {
		return varNum;
	}

	public void setVarNum(int varNum) {
		this.varNum = varNum;
	}

	/**
	 * The lower-case n after "get" makes the JavaBeans property name equal the field name nPos. A
	 * getter named getNPos would give the property NPos instead.
	 */
	public int getnPos() {
		return nPos;
	}

	public void setnPos(int nPos) {
		this.nPos = nPos;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getTranscode() {
		return transcode;
	}

	public void setTranscode(String transcode) {
		this.transcode = transcode;
	}

	/**
	 * This uses the same accessor spelling as getnPos, so bean tools name the property xType,
	 * matching the field.
	 */
	public String getxType() {
		return xType;
	}

	public void setxType(String xType) {
		this.xType = xType;
	}

}

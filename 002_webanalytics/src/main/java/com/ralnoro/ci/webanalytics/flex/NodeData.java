/*
 * Holds one node's fields and renders them as a brace-delimited record.
 */
package com.ralnoro.ci.webanalytics.flex;

public class NodeData {
	public int id;
	public String name;
	public String nldType;
	public String type;
	public int weight;
	public String score;

	public NodeData(int id, String name, String nldType, String type, int weight, String score) {
		this.id = id;
		this.name = name;
		this.nldType = nldType;
		this.type = type;
		this.weight = weight;
		this.score = score;
	}
	
	/**
	 * Quotes the string fields but not id or weight, and ends with a comma so consecutive records
	 * can be joined.
	 */
	public String toString() {
		return "{ id:" + id + ", name:\"" + name + "\", nldType:\"" + nldType + "\", type:\"" + type + "\", weight:" + weight + ", score:\"" + score + "\" },";
	}

}

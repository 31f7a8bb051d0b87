/*
 * Holds one link's id, type tag, from and to ids and flow as public fields; toString writes them
 * as an object literal ending in a comma.
 */
package com.ralnoro.ci.webanalytics.flex;

public class LinkData {
	public int id;
	public String nldType;
	public int from;
	public int to;
	public int flow;

	public LinkData(int id, String nldType, int from, int to, int flow) {
		this.id = id;
		this.nldType = nldType;
		this.from = from;
		this.to = to;
		this.flow = flow;
	}
	
	@Override
	public String toString() {
		return "{ id:" + id + ", nldType:\"" + nldType + "\", " +
		           "from:" + from + ", to:" + to + ", flow:" + flow + "},";
	}
}

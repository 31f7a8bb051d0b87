/*
 * Holds one tree node and writes it as an object-literal entry ending in a comma.
 */
package com.ralnoro.ci.webanalytics.flex;

public class PathTreeData
{
	public int id;
	public String name;
	public int parent;
	
	public PathTreeData(int id, String name, int parent)
	{
		this.id = id;
		this.name = name;
		this.parent = parent;
	}
	
	public String toString()
	{
		String name = this.name.replace("\\", "\\\\").replace("\"", "\\\"");
		// A parent of zero or below leaves the parent key out.
		if (parent > 0)
		{
			return "{ id:"+id+", name:\""+name+"\", parent:"+parent+" },";
		}
		else
		{
			return "{ id:"+id+", name:\""+name+"\" },";
		}
	}

}

/*
 * A sorted set whose remove() takes out and returns its first element.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.util.TreeSet;

public class PriorityQueue extends TreeSet
{
	public Object remove()
	{
		Object res = first();
		if(res != null)
		{
			remove(res);
		}
		return res;
	}
}

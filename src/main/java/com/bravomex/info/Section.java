/*
 * A titled group of rows decoded from JSON. The copy constructor keeps, in order, only rows that
 * are not hidden and that pass testConditions against attr, and binds each copied row to the
 * delegate.
 */
package com.bravomex.info;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Section implements Element {
	public String name;
	public List<Row> rows;
	public boolean hidden = false;
	
	private DataProvider.Delegate delegate;
	
	public Section() { }
	
	public Section(Section o, DataProvider.Delegate delegate, Map<String, String> attr) {
		name = o.name;
		hidden = o.hidden;
		this.delegate = delegate;
		
		if (o.rows != null) {
			rows = new LinkedList<Row>();
			for (Row r : o.rows) {
				if (!r.hidden && r.testConditions(attr)) rows.add(new Row(r, delegate));
			}
		}
	}
	
	@JsonIgnoreProperties
	public int getName() {
		return delegate.getStringResource(name);
	}
}

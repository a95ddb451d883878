/*
 * Top of the info tree. The copy constructor keeps, in order, only non-hidden sections whose
 * filtered copy still has at least one row; a source with null sections leaves sections null.
 */
package com.bravomex.info;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Root implements Element {
	public List<Section> sections;
	
	public Root() { }
	
	public Root(Root o, DataProvider.Delegate delegate, Map<String, String> attr) {
		if (o.sections != null) {
			sections = new LinkedList<Section>();
			for (Section s : o.sections) {
				if (!s.hidden) {
					Section s2 = new Section(s, delegate, attr);
					if (s2.rows != null && s2.rows.size() > 0) sections.add(s2);
				}
			}
		}
	}
}

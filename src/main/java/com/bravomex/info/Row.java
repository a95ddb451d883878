/*
 * One info entry decoded from JSON: a content type, a name key, optional display conditions and a
 * parameter map. A filtered copy is bound to the delegate, which then handles its clicks by
 * content type and turns its name and text keys into string resource ids.
 */
package com.bravomex.info;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Row implements Element {
	public static final String TAG = Row.class.getSimpleName();
	
	public String id;
	public String contentType;
	public String name;
	public boolean hidden = false;
	public List<Condition> conditions = null;
	public Map<String, Object> params = null;
	
	private DataProvider.Delegate delegate;
	
	public Row() { }
	
	public Row(Row o, DataProvider.Delegate delegate) {
		this.id = o.id;
		this.contentType = o.contentType;
		this.name = o.name;
		this.hidden = o.hidden;
		this.conditions = o.conditions;
		this.params = o.params;
		this.delegate = delegate;
	}
	
	/**
	 * Returns false at the first failing condition and skips conditions whose attribute is absent
	 * from attr. Codes e and d compare the strings for equality and inequality. Any other code
	 * parses both sides as ints, and gt, get, lt and let mean greater, greater-or-equal, less and
	 * less-or-equal. For example, an attr value of 3 tested with get against 5 gives 3 < 5, so the
	 * row is rejected. An unrecognised code rejects nothing but still parses both values.
	 */
	public boolean testConditions(Map<String, String> attr) {
		if (conditions != null) {
			for (Condition cond : conditions) {
				if (attr.containsKey(cond.attribute)) {
					String attrValue = attr.get(cond.attribute);
					if (cond.compare.equals("e")) {
						if (!cond.value.equals(attrValue)) return false;
					} else if (cond.compare.equals("d")) {
						if (cond.value.equals(attrValue)) return false;
					} else {
						int attrNumber = Integer.parseInt(attrValue), condNumber = Integer.parseInt(cond.value);
						if ((cond.compare.equals("gt") && attrNumber <= condNumber) ||
							(cond.compare.equals("get") && attrNumber < condNumber) ||
							(cond.compare.equals("lt") && attrNumber >= condNumber) ||
							(cond.compare.equals("let") && attrNumber > condNumber)
						) return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Dispatches to the delegate on an exact match of the content type, and unmatched types do
	 * nothing. Email and Upgrade pass the whole params map, while Web passes only its url entry.
	 */
	public void onClick() {
		if (contentType.equals("Rate")) {
			delegate.onInfoReviewApp();
		} else if (contentType.equals("Email")) {
			delegate.onInfoSendEmail(params);
		} else if (contentType.equals("Text")) {
			delegate.onInfoShowText(getName(), getText());
		} else if (contentType.equals("Login")) {
			delegate.onInfoDoLogin();
		} else if (contentType.equals("Logout")) {
			delegate.onInfoDoLogout();
		} else if (contentType.equals("Upgrade")) {
			delegate.onInfoUpgrade(params);
		} else if (contentType.equals("Web")) {
			delegate.onInfoOpenWebpage((String) params.get("url"));
		}
	}
	
	/**
	 * Resolves the name key through the delegate, so it needs a copy made with a delegate.
	 */
	@JsonIgnoreProperties
	public int getName() {
		return delegate.getStringResource(name);
	}
	
	/**
	 * Resolves the text entry of params as a string resource key.
	 */
	@JsonIgnoreProperties
	public int getText() {
		return delegate.getStringResource((String) params.get("text"));
	}
}

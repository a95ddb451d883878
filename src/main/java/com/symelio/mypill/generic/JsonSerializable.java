/*
 * Implementers build their own Jackson JSON tree using the caller's ObjectMapper.
 */
package com.symelio.mypill.generic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface JsonSerializable {
	public ObjectNode toJson(ObjectMapper mapper);
}

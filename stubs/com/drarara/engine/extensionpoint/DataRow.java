package com.drarara.engine.extensionpoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the engine's data row class: fields keep the order in which they were first set.
 */
public class DataRow implements IDataRow {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public void setValue(String fieldName, Object value) {
		values.put(fieldName, value);
	}

	@Override
	public Object getValue(String fieldName) {
		return values.get(fieldName);
	}

	/** The field names, in the order they were first set; the runner prints them as its header. */
	public Set<String> getFieldNames() {
		return values.keySet();
	}
}

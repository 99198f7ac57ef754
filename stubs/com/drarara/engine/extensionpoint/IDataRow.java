package com.drarara.engine.extensionpoint;

/**
 * Stand-in for the engine's data row: a value by field name, null for a field the row does not hold.
 */
public interface IDataRow {

	Object getValue(String fieldName);
}

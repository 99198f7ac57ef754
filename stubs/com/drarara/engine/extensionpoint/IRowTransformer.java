package com.drarara.engine.extensionpoint;

import java.util.List;

/**
 * Stand-in for the engine's row-transformer extension point: only the members the plug-in uses.
 * The engine calls setUp once, transform on each batch of rows, then tearDown.
 */
public interface IRowTransformer {

	void setUp(IRowTransformerSetupInfo setupInfo);

	List<IDataRow> transform(List<IDataRow> dataRowsBatch);

	void tearDown();
}

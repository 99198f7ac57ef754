package com.drarara.engine.extensionpoint;

/**
 * Stand-in for the engine's setup info, handed to IRowTransformer.setUp: the plug-in's parameters
 * and which of its input fields are mapped.
 */
public interface IRowTransformerSetupInfo {

	Object getParameter(String name);

	boolean isMappedInputField(String fieldName);
}

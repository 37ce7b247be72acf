/*
 * Shared contract of JsonParser and XmlParser, where every operation reports success as a boolean.
 */
package com.wellevel.mxp.module.parser;

public interface Parser {
	public boolean validate(String name);
	public boolean save(String path, String name);
	public boolean load(String path, String name, boolean fromAsset);
}

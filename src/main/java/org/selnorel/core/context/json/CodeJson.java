/*
 * Implements IJson by handing both serialization and parsing to the codejson JsonTool.
 */
package org.selnorel.core.context.json;

import link.jfire.codejson.JsonTool;

public class CodeJson implements IJson {

	@Override
	public String toJson(Object object) {
        return JsonTool.toString(object);
	}

	@Override
	public <T> T parse(String jsonString, Class<T> type) {
        return JsonTool.read(type,jsonString);
	}

}

/*
 * Contract for the converters: type codes read from a sheet's type row, one hook per input format,
 * the output subfolder name, and a text map that the conversions fill and writeI18nFile later
 * writes out.
 */
package org.selnorel.xlsx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConvert {
	
	public final static String TYPE_STRING = "str";
	public final static String TYPE_STRING_ARRAY = "strs";
	public final static String TYPE_INT = "int";
	public final static String TYPE_INT_ARRAY = "ints";
	public final static String TYPE_JSON = "json";
	public final static String TYPE_MAP = "map";
	public final static String TYPE_TXT = "txt";
	
	abstract void convertXlsx(File file,String outputPath);
	
	abstract void convertYml(File file,String outputPath);
	
	abstract String getDir();
	
	abstract void writeI18nFile(String outputPath);
	
	/**
	 * Static, so ClientConvert and ServerConvert add to one shared map; keys are MD5 hex digests
	 * of txt cell text and values are that text.
	 */
	protected static Map<String, String> i18n = new HashMap<>();
}

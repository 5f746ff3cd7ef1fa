package org.selnorel.xls.convert.file;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>AbstractFileConvert class.</p>
 *
 */
public abstract class AbstractFileConvert {

    private static final Log log = LogFactory.get(AbstractFileConvert.class);

    /** Constant ·<code>TYPE_STRING="str"</code> */
    public static final String TYPE_STRING = "str";
    /** Constant ·<code>TYPE_STRING_ARRAY="strs"</code> */
    public static final String TYPE_STRING_ARRAY = "strs";

    /** Constant ·<code>TYPE_INT="int"</code> */
    public static final String TYPE_INT = "int";
    /** Constant ·<code>TYPE_INT_ARRAY="ints"</code> */
    public static final String TYPE_INT_ARRAY = "ints";

    /** Constant ·<code>TYPE_JSON="json"</code> */
    public static final String TYPE_JSON = "json";
    /** Constant ·<code>TYPE_MAP="map"</code> */
    public static final String TYPE_MAP = "map";
    /** Constant ·<code>TYPE_TXT="txt"</code> */
    public static final String TYPE_TXT = "txt";

    /**
     * i18n is static and shared by every converter, so entries gathered from one workbook stay
     * until the process ends.
     */
    protected static Map<String, String> i18n = new HashMap<>();


    /**
     * Each sheet whose name splits on "|" into exactly two parts is handed to onConvertXlsx under
     * the first part with its first letter upper-cased; every other sheet is skipped.
     */
    public void convertXlsx(File file, String output){

        // The detected file type is discarded, so this call has no effect on the conversion.
        FileUtil.getType(file);

        ExcelReader reader = ExcelUtil.getReader(file);
        // Blank rows are skipped when reading, so the fixed row indexes used by subclasses count
        // only non-empty rows.
        reader.setIgnoreEmptyRow(true);

        List<String> sheetNames = reader.getSheetNames();

        for(String sheetName : sheetNames){

            reader.setSheet(sheetName);

            // A sheet named "item|x" yields the name "Item"; a name such as "item" or "a|b|c"
            // gives a length other than 2.
            String[] strs = StrUtil.split(sheetName, "|");

            if(strs.length!=2){
                continue;
            }

            log.debug("export {}", StrUtil.upperFirst(strs[0]));

            onConvertXlsx(StrUtil.upperFirst(strs[0]), reader, output);
        }

        reader.close();
    }

    /**
     * <p>onConvertXlsx.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @param reader a {@link cn.hutool.poi.excel.ExcelReader} object.
     * @param output a {@link java.lang.String} object.
     */
    public abstract void onConvertXlsx(String name, ExcelReader reader, String output);

    /**
     * <p>convertYml.</p>
     *
     * @param file a {@link java.io.File} object.
     * @param output a {@link java.lang.String} object.
     */
    public abstract void convertYml(File file, String output);

    /**
     * <p>getDir.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public abstract String getDir();

    /**
     * <p>writeI18nFile.</p>
     *
     * @param output a {@link java.lang.String} object.
     */
    public abstract void writeI18nFile(String output);
}

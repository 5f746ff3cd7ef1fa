/*
 * Turns a folder of spreadsheet design files into generated C# and Java config classes plus
 * converted data files. exec validates the configuration, ensures the output folder exists, runs
 * execute and then exits the JVM. execute collects files and parses each sheet named "name|remark"
 * into an ExcelBean with getExcelBeans. It links beans named in exts and wipes and regenerates
 * outputPath/script from four classpath templates. It then wipes outputPath/data and lets each
 * file converter write data and i18n files. Every template call shares the beans map and the exts
 * map.
 */
package org.selnorel.xls;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.template.Template;
import cn.hutool.extra.template.TemplateConfig;
import cn.hutool.extra.template.TemplateEngine;
import cn.hutool.extra.template.TemplateUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.selnorel.xls.convert.file.AbstractFileConvert;
import org.selnorel.xls.convert.file.CsvFileConvert;
import org.selnorel.xls.convert.file.LuaFileConvert;

public class ExcelExport {

    private static final Log log = LogFactory.get(ExcelExport.class);

    private TemplateConfig templateConfig;

    private String packageName;

    private String designSourcePath;

    private String outputPath;

    /**
     * Maps a bean name to the name of another bean that becomes its ext; both names are sheet
     * names after the first letter is upper-cased.
     */
    private Map<String, String> exts = new HashMap<>();

    public void useDefaultGroupTemplate(){
        templateConfig = new TemplateConfig();

        templateConfig.setCharset(CharsetUtil.CHARSET_UTF_8);

        templateConfig.setResourceMode(TemplateConfig.ResourceMode.CLASSPATH);
    }

    /**
     * Checks run before anything is deleted or written; completeInfo terminates the process, so it
     * has to stay last.
     */
    public void exec() throws Exception {
        if(templateConfig == null){
            useDefaultGroupTemplate();
        }
        if(StrUtil.isBlank(outputPath)
                || StrUtil.isBlank(packageName)
                || designSourcePath == null)
        {
            throw new IllegalStateException("请检查配置");
        }

        check();

        execute();

        completeInfo();
    }

    private void execute(){
        TemplateEngine engine = TemplateUtil.createEngine(templateConfig); // 创建模板引擎

        // Recursive walk that keeps paths ending in xlsx, xls, xlsm or yml; only this list is
        // handed to both bean parsing and data conversion.
        List<File> files = FileUtil.loopFiles(designSourcePath, new FileFilter() {
            @Override
            public boolean accept(File file) {

                if(FileUtil.pathEndsWith(file, "xlsx")){
                    return true;
                }

                if(FileUtil.pathEndsWith(file, "xls")){
                    return true;
                }

                if(FileUtil.pathEndsWith(file, "xlsm")){
                    return true;
                }

                if(FileUtil.pathEndsWith(file, "yml")){
                    return true;
                }

                return false;
            }
        });

        // Sheets with the same name in different files collapse to one bean, and the last file
        // read wins.
        Map<String, ExcelBean> beans = getExcelBeans(files);

        for (Map.Entry<String, String> entry:
             exts.entrySet()) {
            // Every exts key must name a parsed bean or beans.get returns null and this throws; an
            // unknown value just leaves ext null.
            beans.get(entry.getKey()).setExt(beans.get(entry.getValue()));
        }

        // Removes all previously generated scripts first, so classes for deleted sheets do not
        // linger; render recreates the folders.
        FileUtil.del(outputPath + File.separator +  "script");

        // One loader file lists every bean, followed by one C# class per bean, e.g. bean "Item"
        // gives script/c#/ItemConfig.cs.
        Template template = engine.getTemplate("ClientConfigLoader_sjs.btl");

        Map<String, Object> bindingMap = new HashMap<>();

        bindingMap.put("structs", beans.values());

        bindingMap.put("exts", exts);

        String pathname = outputPath + File.separator +  "script" + File.separator + "c#" + File.separator + "ClientConfigLoader.cs";

        render(pathname, template, bindingMap);

        for (Map.Entry<String, ExcelBean> entry: beans.entrySet()){
            template = engine.getTemplate("CsBeanConfigTemplate.btl");

            bindingMap = new HashMap<>();

            bindingMap.put("struct", entry.getValue());

            bindingMap.put("exts", exts);

            pathname = outputPath + File.separator + "script" + File.separator + "c#" + File.separator + entry.getKey() + "Config.cs";

            render(pathname, template, bindingMap);
        }

        // Same two-step layout for Java: a loader with packageName, then
        // script/java/<Name>Config.java per bean.
        Template template1 = engine.getTemplate("JavaConfigLoader_helper.btl");

        Map<String, Object> bindingMap1 = new HashMap<>();

        bindingMap1.put("structs", beans.values());

        bindingMap1.put("packageName", packageName);

        bindingMap1.put("exts", exts);

        String pathname1 = outputPath + File.separator + "script" + File.separator + "java" + File.separator + "JavaConfigLoader.java";

        render(pathname1, template1, bindingMap1);

        for (Map.Entry<String, ExcelBean> entry: beans.entrySet()){
            template1 = engine.getTemplate("JavaBeanConfigTemplate.btl");

            bindingMap1 = new HashMap<>();

            bindingMap1.put("struct", entry.getValue());

            bindingMap1.put("packageName", packageName);

            bindingMap1.put("exts", exts);

            pathname1 = outputPath + File.separator + "script" + File.separator + "java" + File.separator + entry.getKey() + "Config.java";

            render(pathname1, template1, bindingMap1);
        }

        // Data output is cleared before conversion so each run starts from an empty data folder.
        FileUtil.del(outputPath + File.separator +  "data");

        // Each file goes through every converter in this order, CSV first and then Lua, into the
        // same data folder.
        List<AbstractFileConvert> converts =  new ArrayList<>();

        converts.add(new CsvFileConvert());

        converts.add(new LuaFileConvert());

        for (File file :
                files) {
            String type = FileUtil.getType(file);

            String fileoutpath = outputPath + File.separator +  "data";

            for (AbstractFileConvert convert: converts) {
                // The case is chosen by FileUtil.getType, not by the name filter. A file whose
                // detected type matches none of these labels is passed over by every converter.
                // Non-spreadsheet yml files go to convertYml.
                switch (type){
                    case "xls":
                    case "xlsx":
                    case "zip":
                        convert.convertXlsx(file, fileoutpath);
                        break;
                    case "yml":
                        convert.convertYml(file, fileoutpath);
                    default:
                        break;
                }
            }
        }

        // i18n files are written only after every design file has been converted, once per
        // converter.
        for (AbstractFileConvert convert: converts) {
            convert.writeI18nFile(outputPath + File.separator +  "data");
        }
    }

    /**
     * Creates parent directories first, since script/c# and script/java were just deleted. An
     * IOException is printed and not thrown, so one failed file does not stop the others. Both
     * streams are closed in finally.
     */
    private void render(String path, Template template, Map<String, Object> bindingMap){
        File file = FileUtil.newFile(path);

        FileOutputStream  fos = null;

        OutputStreamWriter osw = null;

        try {
            FileUtil.mkParentDirs(file);

            fos = new FileOutputStream(file);

            osw = new OutputStreamWriter(fos, "UTF-8");

            template.render(bindingMap, osw);

            osw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rejects a design path that is not an existing directory and creates the output directory
     * when it is missing.
     */
    private void check(){
        if(!FileUtil.isDirectory(designSourcePath)){
            throw new IllegalStateException("不是目录");
        }

        File file = new File(outputPath);

        if(!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }
    }

    /**
     * Prints the banner and ends the JVM with status 0.
     */
    public static void completeInfo(){
        System.out.println("*********************************************");
        System.out.println("*                                           *");
        System.out.println("**********代码生成完成-请刷新项目！**********");
        System.out.println("*                                           *");
        System.out.println("*********************************************");
        System.exit(0);
    }

    /**
     * Merges per-file results in file order; a later sheet with the same bean name replaces an
     * earlier one.
     */
    public Map<String, ExcelBean> getExcelBeans(List<File> files){
        Map<String, ExcelBean> beans = new LinkedHashMap<>();

        for (File file: files) {
            beans.putAll(getExcelBeans(file));
        }

        return beans;
    }

    /**
     * Returns an empty map for any type other than xls, xlsx or zip, such as yml, so such files
     * produce no beans. A sheet is used only when its name splits on "|" into exactly two parts,
     * e.g. "item|Items" gives bean "Item" with remark "Items". "Config" or "a|b|c" are skipped.
     */
    public Map<String, ExcelBean> getExcelBeans(File file){
        Map<String, ExcelBean> beans = new LinkedHashMap<>();

        String type = FileUtil.getType(file);

        if(!type.equals("xls") && !type.equals("xlsx") && !type.equals("zip")){
            return beans;
        }

        ExcelReader reader = ExcelUtil.getReader(file);

        reader.setIgnoreEmptyRow(true);

        List<String> sheetNames = reader.getSheetNames();

        for(String sheetName: sheetNames){
            reader.setSheet(sheetName);

            String[] strs = StrUtil.split(sheetName, "|");

            if(strs.length != 2){
                continue;
            }

            ExcelBean bean = createExeclBean(StrUtil.upperFirst(strs[0]), strs.length == 2 ? strs[1] : "", reader);

            beans.put(bean.getName(), bean);
        }

        // The reader is closed only on the normal path; an exception while reading sheets leaves
        // it open.
        reader.close();

        return beans;
    }

    /**
     * Reads a sheet's first four rows as field names, types, remarks and tags. Columns beyond the
     * tag row or with a null tag are ignored. A tagged column needs non-null name, type and remark
     * cells, or toString throws. A tag that is empty or contains "n" drops the column. Field names
     * get a lower-case first letter, e.g. "Id" becomes "id".
     */
    private ExcelBean createExeclBean(String tableName, String tableRemark, ExcelReader reader){
        log.debug("Create Struct {}", tableName);

        ExcelBean excelBean = new ExcelBean();

        excelBean.setName(tableName);

        excelBean.setRemark(tableRemark);

        List<Object> fieldNames = reader.readRow(0);

        List<Object> fieldTypes = reader.readRow(1);

        List<Object> fieldRemarks = reader.readRow(2);

        List<Object> fieldTags = reader.readRow(3);

        int columnCount = reader.getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            boolean isSkipField = i >= fieldTags.size() || fieldTags.get(i) == null;

            if (!isSkipField) {
                ExcelField excelField = new ExcelField();

                excelField.setName(StrUtil.lowerFirst(fieldNames.get(i).toString()));

                excelField.setType(new ExcelFieldType(fieldTypes.get(i).toString()));

                excelField.setRemark(fieldRemarks.get(i).toString());

                excelField.setTag(fieldTags.get(i).toString());

                if(StrUtil.isEmpty(excelField.getTag())
                        || StrUtil.contains(excelField.getTag(), "n"))
                {
                    continue;
                }

                excelBean.getFields().put(excelField.getName(), excelField);
            }
        }

        return excelBean;
    }

    public static final boolean SHEET_MODE = true;

    /**
     * Package-private; instances come from builder(), and exts must not be null because execute
     * iterates it.
     */
    ExcelExport(TemplateConfig templateConfig, String packageName, String designSourcePath, String outputPath, Map<String, String> exts) {
        this.templateConfig = templateConfig;
        this.packageName = packageName;
        this.designSourcePath = designSourcePath;
        this.outputPath = outputPath;
        this.exts = exts;
    }

    public static ExcelExportBuilder builder() {
        return new ExcelExportBuilder();
    }

    public static class ExcelExportBuilder {
        private TemplateConfig templateConfig;
        private String packageName;
        private String designSourcePath;
        private String outputPath;
        private Map<String, String> exts = new HashMap<>();

        ExcelExportBuilder() {
        }

        public ExcelExportBuilder templateConfig(TemplateConfig templateConfig) {
            this.templateConfig = templateConfig;
            return this;
        }

        public ExcelExportBuilder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public ExcelExportBuilder designSourcePath(String designSourcePath) {
            this.designSourcePath = designSourcePath;
            return this;
        }

        public ExcelExportBuilder outputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public ExcelExportBuilder exts(Map<String, String> exts) {
            this.exts = exts;
            return this;
        }

        public ExcelExport build() {
            return new ExcelExport(this.templateConfig, this.packageName, this.designSourcePath, this.outputPath, this.exts);
        }

        public String toString() {
            return "ExcelExport.ExcelExportBuilder(templateConfig=" + this.templateConfig + ", packageName=" + this.packageName + ", designSourcePath=" + this.designSourcePath + ", outputPath=" + this.outputPath + ", exts=" + this.exts + ")";
        }
    }
}

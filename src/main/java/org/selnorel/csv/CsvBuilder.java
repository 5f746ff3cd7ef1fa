/*
 * Generates one Java source file per CSV design file by rendering the classpath template "csv.btl"
 * once for each file. A caller sets it up through the nested builder and then calls exec. exec
 * fills in a default template configuration if none was given and checks the paths. It then
 * creates the output directory, renders the files, prints a completion banner and ends the JVM.
 * The exts map is keyed by the CSV file name including ".csv", and its value is stored on that
 * file's CsvBean.
 */
package org.selnorel.csv;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.template.Template;
import cn.hutool.extra.template.TemplateConfig;
import cn.hutool.extra.template.TemplateEngine;
import cn.hutool.extra.template.TemplateUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvBuilder {
    private TemplateConfig templateConfig;

    private String sourcePath;

    private String packageName;

    private String designSourcePath;

    private Map<String, String> exts = new HashMap<>();

    /**
     * Loads templates from the classpath as UTF-8; exec calls this only when no configuration was
     * supplied.
     */
    public void useDefaultGroupTemplate(){
        templateConfig = new TemplateConfig();

        templateConfig.setCharset(CharsetUtil.CHARSET_UTF_8);

        templateConfig.setResourceMode(TemplateConfig.ResourceMode.CLASSPATH);
    }

    /**
     * Order matters: configuration and path checks run before any file is written, and
     * completeInfo must come last because it exits the process.
     */
    public void exec() throws Exception {
        if(templateConfig == null){
            useDefaultGroupTemplate();
        }
        // designSourcePath is only null-checked here, because check later rejects anything that is
        // not an existing directory.
        if(StrUtil.isBlank(sourcePath)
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

        // Walks designSourcePath recursively and keeps files whose name ends in ".csv"; files in
        // subfolders are included.
        List<File> files = FileUtil.loopFiles(designSourcePath, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return StrUtil.endWith(pathname.getName(), ".csv");
            }
        });

        List<CsvBean> csvs = new ArrayList<>();

        for (File file: files) {
            // A file with no exts entry gets an empty string as its extension rather than null.
            CsvBean csv = new CsvBean(file, exts.getOrDefault(file.getName(), ""));

            // Beetl的Template只渲染一次，每个文件取一个
            Template template = engine.getTemplate("csv.btl");

            Map<String, Object> bindingMap = new HashMap<>();

            bindingMap.put("csv", csv);

            bindingMap.put("packageName", packageName);

            bindingMap.put("fileName", file.getName());

            csvs.add(csv);

            // Output is written flat into sourcePath, e.g. "item_config.csv" becomes
            // sourcePath/ItemConfigCsv.java, so two CSVs that map to the same class name overwrite
            // each other.
            String pathname = sourcePath + File.separator + csv.getName() + "Csv.java";

            render(pathname, template, bindingMap);
        }
    }

    /**
     * Writes as UTF-8 and closes the writer via try-with-resources; an IOException is printed and
     * swallowed, so the loop goes on with the next file.
     */
    private void render(String path, Template template, Map<String, Object> bindingMap){
        try (FileWriter fileWriter = new FileWriter(new File(path), CharsetUtil.CHARSET_UTF_8)) {
            template.render(bindingMap, fileWriter);

            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void check(){
        if(!FileUtil.isDirectory(designSourcePath)){
            throw new IllegalStateException("不是目录");
        }

        File file = new File(sourcePath);

        // Creates the output directory, including parents, when it is missing; the mkdirs result
        // is not checked.
        if(!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }
    }

    /**
     * Prints the banner and calls System.exit(0), so nothing after exec in the caller runs.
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
     * Package-private so that instances are created through builder(); exts is stored as given, so
     * a null from the builder would make execute fail on getOrDefault.
     */
    CsvBuilder(TemplateConfig templateConfig, String sourcePath, String packageName, String designSourcePath, Map<String, String> exts) {
        this.templateConfig = templateConfig;
        this.sourcePath = sourcePath;
        this.packageName = packageName;
        this.designSourcePath = designSourcePath;
        this.exts = exts;
    }

    public static CsvBuilderBuilder builder() {
        return new CsvBuilderBuilder();
    }

    public static class CsvBuilderBuilder {
        private TemplateConfig templateConfig;
        private String sourcePath;
        private String packageName;
        private String designSourcePath;
        private Map<String, String> exts = new HashMap<>();

        CsvBuilderBuilder() {
        }

        public CsvBuilderBuilder templateConfig(TemplateConfig templateConfig) {
            this.templateConfig = templateConfig;
            return this;
        }

        public CsvBuilderBuilder sourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public CsvBuilderBuilder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public CsvBuilderBuilder designSourcePath(String designSourcePath) {
            this.designSourcePath = designSourcePath;
            return this;
        }

        public CsvBuilderBuilder exts(Map<String, String> exts) {
            this.exts = exts;
            return this;
        }

        public CsvBuilder build() {
            return new CsvBuilder(this.templateConfig, this.sourcePath, this.packageName, this.designSourcePath, this.exts);
        }

        public String toString() {
            return "CsvBuilder.CsvBuilderBuilder(templateConfig=" + this.templateConfig + ", sourcePath=" + this.sourcePath + ", packageName=" + this.packageName + ", designSourcePath=" + this.designSourcePath + ", exts=" + this.exts + ")";
        }
    }
}

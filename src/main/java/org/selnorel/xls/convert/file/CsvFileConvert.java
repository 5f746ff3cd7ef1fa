/*
 * Converts each Excel sheet into a semicolon-separated UTF-8 CSV in the csv subfolder of the
 * output path. Columns whose fourth-row tag is missing, empty or contains "n" are dropped, and
 * data cells are normalised by the type named in the second row. Cells of type txt are replaced by
 * their MD5 hash, and the text goes into the shared i18n map, which writeI18nFile later writes as
 * I18n.csv, so that call must follow every sheet conversion. YAML files are copied and also
 * written out as pretty-printed JSON.
 */
package org.selnorel.xls.convert.file;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriteConfig;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * <p>CsvFileConvert class.</p>
 *
 */
public class CsvFileConvert extends AbstractFileConvert {

    /**
     * Shared by every CSV writer in this class; fields are separated by ';' instead of the comma.
     */
    static CsvWriteConfig CSV_WRITE_CONFIG = new CsvWriteConfig();

    static {
        CSV_WRITE_CONFIG.setFieldSeparator(';');
    }

    @Override
    public void onConvertXlsx(String name, ExcelReader reader, String output) {

        File csvOut = FileUtil.newFile(output+ File.separator+ getDir() + File.separator + name+".csv");

        // Passing false means an existing file is overwritten rather than appended to.
        CsvWriter writer = CsvUtil.getWriter(csvOut, CharsetUtil.CHARSET_UTF_8, false, CSV_WRITE_CONFIG);

        // The second sheet row (index 1) gives each column's type, and is looked up by the same
        // column position as the cells.
        List<Object> types = reader.readRow(1);

        List<List<Object>> rows = reader.read();
        // The fourth row holds the tags that decide which columns are written, both here and in
        // the loop below.
        List<Object> tags = rows.get(3);

        // count the columns that are not excluded by their tag
        int column = tags.size();
        for(int i=0;i<tags.size();i++) {
            if(tags.get(i)==null) {
                column--;
            }else {
                String tag = tags.get(i).toString();
                if(StrUtil.contains(tag, "n") || StrUtil.isEmpty(tag)) {
                    column--;
                }
            }
        }

        // One-based count of rows; the first four are header rows and are only filtered by column,
        // never converted by type.
        int row = 0;

        for(List<Object> list : rows){

            row++;

            String[] array = new String[column];

            // Counts the columns skipped so far, so kept cells are packed to the left: with tags
            // a, n, a the third cell lands in array[1].
            int ignore = 0;
            for(int i=0;i < list.size(); i++){

                if(i > tags.size()-1 || tags.get(i) == null) {
                    ignore++;
                    continue;
                }

                String tag = tags.get(i).toString();
                if(StrUtil.contains(tag, "n") || StrUtil.isEmpty(tag)) {
                    ignore++;
                    continue;
                }


                String content = list.get(i) == null ? "" : list.get(i).toString();

                if(row>4){
                    String type = types.get(i).toString();
                    switch (type) {
                        case TYPE_STRING : break;
                        case TYPE_STRING_ARRAY: break;
                        // Integers read from Excel can arrive as "12.0"; keeping the text before
                        // "." gives "12", and each element of an array loses its decimals, so
                        // "3.0,4.0" becomes "3,4".
                        case TYPE_INT : content = StrUtil.subBefore(content, ".", false); break;
                        case TYPE_INT_ARRAY: content = content.replaceAll("\\.\\d*", ""); break;
                        case TYPE_JSON : break;
                        case TYPE_MAP : break;
                        case TYPE_TXT : {
                            // Equal texts give equal hashes, so each distinct text is stored in
                            // i18n only once.
                            String md5 = SecureUtil.md5(content);
                            i18n.put(md5, content);
                            content = md5;
                            break;
                        }
                        default : break;
                    }
                }

                // Full-width commas become ASCII commas in every kept cell, header rows included.
                array[i - ignore] = content.replace("，",",");

            }

            writer.write(new String[][]{array});
        }

        writer.close();
    }

    /** {@inheritDoc} */
    @Override
    public void convertYml(File file, String output) {

        String fileName = FileUtil.mainName(file);

        File outputFile = FileUtil.newFile(output+ File.separator+ getDir() + File.separator+ fileName+".yml");
        // true overwrites an earlier copy of the file.
        FileUtil.copy(file, outputFile, true);


        Yaml yaml = new Yaml();

        // If reading fails, the stack trace is printed and result stays null.
        Map result = null;
        try (FileInputStream in = new FileInputStream(file)) {
            result = yaml.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String json = JSONUtil.toJsonStr(result);

        String formatJson = JSONUtil.formatJsonStr(json);

        outputFile = FileUtil.newFile(output+ File.separator+ getDir() + File.separator+ fileName+".json");

        FileUtil.writeUtf8String(formatJson, outputFile);

        // The .csv file receives the same JSON text, not CSV rows.
        outputFile = FileUtil.newFile(output+ File.separator+ getDir() + File.separator+ fileName+".csv");

        FileUtil.writeUtf8String(formatJson, outputFile);
    }

    @Override
    public String getDir() {
        return "csv";
    }

    @Override
    public void writeI18nFile(String output) {
        File csvOut = FileUtil.newFile(output+ File.separator+ getDir() + File.separator + "I18n.csv");

        CsvWriter writer = CsvUtil.getWriter(csvOut, CharsetUtil.CHARSET_UTF_8, false, CSV_WRITE_CONFIG);

        // Four header rows in the same layout as the converted sheets: names, types, labels and
        // tags.
        String[][] head = new String[][] {{"id","val"},{ "str", "str"}, { "主键", "文字"}, { "c|s", "c|s"}};
        for(String[] array : head) {
            writer.write(new String[][]{array});
        }

        // Keys are the MD5 hashes written into converted cells and values are the original texts;
        // the HashMap gives no fixed row order.
        for(Map.Entry<String, String> e : i18n.entrySet()) {
            String[] array = new String[] {e.getKey(), e.getValue()};
            writer.write(new String[][]{array});
        }

        writer.close();
    }
}

/*
 * Builds a code-generation model from one CSV design file, using a custom field separator. The
 * file's first four rows describe the columns: names, types, remarks and a usage flag. Only
 * columns whose flag contains "s" become CsvField entries, kept in column order. The class name
 * comes from the file name, and the constructor also stores a caller-supplied extension string.
 */
package org.selnorel.csv;

import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvReadConfig;
import cn.hutool.core.text.csv.CsvReader;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CsvBean {

    private String name;

    private List<CsvField > fields = new ArrayList<>();

    private String ext;

    public CsvBean(File file, String exts){
        CsvReadConfig config = new CsvReadConfig();
        config.setFieldSeparator((char) 59);
        CsvReader reader = new CsvReader(config);
        CsvData csv = reader.read(file);

        // Derives the class name, e.g. "item_config.csv" becomes "item_config", then "itemConfig",
        // then "ItemConfig".
        String fileName = StrUtil.removeSuffix(file.getName(), ".csv");

        fileName = StrUtil.toCamelCase(fileName);

        fileName = StrUtil.upperFirst(fileName);

        name = fileName;

        List<CsvRow> rows = csv.getRows();

        // Rows 0 to 3 are read by index, so a file with fewer than four rows fails here with an
        // IndexOutOfBoundsException.
        CsvRow field = rows.get(0);

        CsvRow type = rows.get(1);

        CsvRow comment = rows.get(2);

        CsvRow use = rows.get(3);

        for (int i = 0 ; i < field.size(); i++){
            String useCell = use.get(i);

            // The match ignores case and looks anywhere in the cell, so "s", "S" and "cs" all keep
            // the column.
            if(StrUtil.containsIgnoreCase(useCell, "s")){
                CsvField item = new CsvField();

                item.setName(field.get(i));

                item.setType(type.get(i));

                item.setRemark(comment.get(i));

                fields.add(item);
            }
        }

        this.ext = exts;
    }

    public String getName() {
        return name;
    }

    public List<CsvField> getFields() {
        return fields;
    }

    public String getExt() {
        return ext;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFields(List<CsvField> fields) {
        this.fields = fields;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}

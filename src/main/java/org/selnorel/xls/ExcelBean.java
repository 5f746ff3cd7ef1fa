/*
 * Holds one sheet's table definition for code generation: its name, its remark, its columns and an
 * optional linked bean set through ext.
 */
package org.selnorel.xls;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExcelBean {

    private String name;

    private String remark;

    /**
     * A LinkedHashMap keeps columns in the left-to-right order they were read; a repeated field
     * name replaces the earlier entry in place.
     */
    private Map<String, ExcelField> fields = new LinkedHashMap<>();

    /**
     * Filled by ExcelExport from its exts map, which pairs one bean name with another bean name.
     */
    private ExcelBean ext;

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Map<String, ExcelField> getFields() {
        return fields;
    }

    public ExcelBean getExt() {
        return ext;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setFields(Map<String, ExcelField> fields) {
        this.fields = fields;
    }

    public void setExt(ExcelBean ext) {
        this.ext = ext;
    }
}

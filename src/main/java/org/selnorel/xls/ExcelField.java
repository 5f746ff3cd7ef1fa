package org.selnorel.xls;

import lombok.Data;

/**
 * One column of a sheet: its name, type, remark and tag cells.
 */
@Data
public class ExcelField {

    private String name;

    private ExcelFieldType type;

    private String remark;

    private String tag;
}

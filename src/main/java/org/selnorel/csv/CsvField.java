package org.selnorel.csv;

import lombok.Data;

/**
 * One kept column of a design csv file.
 */
@Data
public class CsvField {

    private String name;

    private String type;

    private String remark;
}

/*
 * Copies each sheet into a semicolon-separated UTF-8 CSV under the "server" folder, keeping every
 * row. From the fifth row on, a cell whose column type (read from the second row) is txt is
 * replaced by the MD5 of its text, and the text goes into the shared i18n map. A YAML file is
 * copied unchanged. writeI18nFile then writes that map as a CSV with four fixed header rows, the
 * same layout as the sheets, so it must run after every file has been converted.
 */
package org.selnorel.xlsx;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriteConfig;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.util.List;
import java.util.Map.Entry;

public class ServerConvert extends AbstractConvert{
	
	/**
	 * Shared by every writer in this class; the separator is set once in the static block.
	 */
	static CsvWriteConfig CSV_WRITE_CONFIG = new CsvWriteConfig();
	
	static {
		CSV_WRITE_CONFIG.setFieldSeparator(';');
	}
	
	@Override
	void convertXlsx(File file, String outputPath) {
		ExcelReader reader = ExcelUtil.getReader(file);
		reader.setIgnoreEmptyRow(true);
		String fileName = FileUtil.mainName(file);
		File outputFile = FileUtil.newFile(outputPath + File.separator + getDir() + File.separator + fileName + ".csv");
		// The false flag overwrites any existing file instead of appending to it.
		CsvWriter writer = CsvUtil.getWriter(outputFile, CharsetUtil.CHARSET_UTF_8,false,CSV_WRITE_CONFIG);
		// Row index 1 is zero-based, so this is the second sheet row, which holds the type codes.
		List<Object> types = reader.readRow(1);
		// Reads every row, header rows included, so those rows are written to the CSV unchanged.
		List<List<Object>> rows = reader.read();
		int row = 0;
		for(List<Object> list : rows) {
			row ++;
			String[] array = new String[list.size()];
			for(int i = 0 ;i < list.size();i++) {
				String content = list.get(i) == null ? "" : list.get(i).toString();
				// Rows 1 to 4 are the header rows and are never hashed; e.g. row 5 is the first
				// data row.
				if(row > 4) {
					// A cell past the type row or under an empty type cell is copied unchanged.
					String type = i < types.size() && types.get(i) != null ? types.get(i).toString() : "";
					switch (type) {
					case TYPE_TXT:
						String md5 = SecureUtil.md5(content);
						i18n.put(md5, content);
						content = md5;
						break;
					default:
						break;
					}
				}
				array[i] = content;
			}
			writer.write(new String[][] {array});
		}
		// Closing the writer flushes the buffered rows to the file.
		writer.close();
		reader.close();
	}

	@Override
	void convertYml(File file, String outputPath) {
		String fileName = FileUtil.mainName(file);
		File outputFile = FileUtil.newFile(outputPath + File.separator + getDir() + File.separator + fileName + ".yml");
		// true overwrites an existing copy.
		FileUtil.copy(file, outputFile, true);
	}

	@Override
	String getDir() {
		return "server";
	}

	@Override
	void writeI18nFile(String outputPath) {
		File outputFile = FileUtil.newFile(outputPath + File.separator + getDir() + File.separator + "i18n.csv");
		CsvWriter writer = CsvUtil.getWriter(outputFile, CharsetUtil.CHARSET_UTF_8,false,CSV_WRITE_CONFIG);
		// These four rows give the i18n file the same header layout as a converted sheet, so it
		// can be read the same way.
		String[][] head = new String[][]{
			new String[]{"id","val"},
			new String[]{"str","str"},
			new String[]{"主键","文字"},
			new String[]{"c|s","c|s"},
		};
		for(String[] array : head) {
			writer.write(new String[][] {array});
		}
		for(Entry<String, String> e : i18n.entrySet()) {
			writer.write(new String[][]{new String[]{e.getKey(),e.getValue()}});
		}
		writer.close();
	}
}

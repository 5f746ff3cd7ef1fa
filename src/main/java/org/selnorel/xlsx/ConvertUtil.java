/*
 * Entry point that recursively collects the spreadsheet and YAML files under the input folder and
 * passes each one to the client converter and then the server converter. Both converters write
 * into one shared i18n map while converting, so the i18n files are written only after the whole
 * file loop has finished.
 */
package org.selnorel.xlsx;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertUtil {

	static final Log log = LogFactory.get();

	static String inputPath = "C:\\Users\\Administrator\\Desktop\\gameConfig";// 输入路径
	
	static String outputPath = "C:\\Users\\Administrator\\Desktop\\gameConfig";// 输出路径
	
	static List<AbstractConvert> converts = new ArrayList<>();
	
	static Map<String, String> i18n = new HashMap<>();

	public static void main(String[] args) {
		log.info("输入路径：{}", inputPath);
		log.info("输出路径：{}", outputPath);
		converts.add(new ClientConvert());// 客户端配置转换
		converts.add(new ServerConvert());// 服务端配置转换
		// Accepts files by path suffix; anything else under the input folder is skipped.
		List<File> files = FileUtil.loopFiles(inputPath, new FileFilter() {

			@Override
			public boolean accept(File file) {
				if (FileUtil.pathEndsWith(file, "xlsx")) {
					return true;
				}
				if (FileUtil.pathEndsWith(file, "xls")) {
					return true;
				}
				if (FileUtil.pathEndsWith(file, "xlsm")) {
					return true;
				}
				if(FileUtil.pathEndsWith(file, "yml")) {
					return true;
				}
				return false;
			}
		});
		for (File file : files) {
			// A file whose type is none of the listed ones is skipped by both converters.
			String type = FileUtil.getType(file);
			for(AbstractConvert convert : converts) {
				switch (type) {
				case "yml":
					convert.convertYml(file, outputPath);
					break;
				case "xls":
				case "xlsx":
				case "xlsm":
					convert.convertXlsx(file,outputPath); 
					break;
				default:
					break;
				}
			}
		}
		// Runs last, so each i18n file holds the text from every converted file.
		for(AbstractConvert convert : converts) {
			convert.writeI18nFile(outputPath);
		}
	}
}

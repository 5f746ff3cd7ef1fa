/*
 * Reads ExportConfig.yml from the working directory with SnakeYAML and resolves the Excel source
 * and output paths against that same directory. It upper-cases the first letter of each key and
 * value in the optional "extends" map. All of these values go to ExcelExport through its builder,
 * followed by exec, with start and finish logged around the run.
 */
package org.selnorel;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.selnorel.xls.ExcelExport;
import org.yaml.snakeyaml.Yaml;

public class ExportTable {

	private static final Log log = LogFactory.get(ExportTable.class);

	public static void main(String[] args) throws Exception {
		log.info("**** 开始导出 **** ");

		String userDir = System.getProperty("user.dir");
		// The config file name is fixed and is looked up only in the working directory, not on the
		// classpath.
		String exportConfigPath = userDir + File.separator + "ExportConfig.yml";

		File exportConfig = FileUtil.file(exportConfigPath);
		if (!FileUtil.exist(exportConfig)) {
			log.error("**** 没有找到导出配置文件{} **** ", "ExportConfig");
		}

		Yaml yaml = new Yaml();
		Map config = null;
		try (FileInputStream in = new FileInputStream(exportConfig)) {
			config = yaml.load(in);
		} catch (FileNotFoundException e) {
			log.error("**** 导出配置文件异常 **** ");
		}

		// ExcelPath and OutPutPath are treated as relative to the working directory, while
		// JavaPackageName is passed on unchanged.
		String excelPath = userDir + File.separator + MapUtil.getStr(config, "ExcelPath");
		String outputPath = userDir + File.separator + MapUtil.getStr(config, "OutPutPath");
		String javaPackageName = MapUtil.getStr(config, "JavaPackageName");

		// 参照类
		Map<String, String> _exts = MapUtil.emptyIfNull(MapUtil.get(config, "extends", Map.class));
		Map exts = new HashMap();
		// A config without an extends section gives an empty map, so this loop runs zero times;
		// for example, item: baseItem becomes Item -> BaseItem, and if two keys differ only in
		// first-letter case, the later one in iteration order wins.
		for (Map.Entry<String, String> entry : _exts.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			key = StrUtil.upperFirst(key);
			value = StrUtil.upperFirst(value);
			exts.put(key, value);
		}

		// 导出
		ExcelExport.builder()
		           .designSourcePath(excelPath)
		           .outputPath(outputPath)
		           .packageName(javaPackageName)
		           .exts(exts)
		           .build()
		           .exec();
		log.info("**** 导出完成 **** ");
	}
}

/*
 * Turns command-line arguments into one CsvBuilder run: the first three arguments are the design
 * CSV directory, the output directory and the package, and each later "name=parent" argument maps
 * a file name to a parent class.
 */
package org.selnorel.example.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.selnorel.csv.CsvBuilder;

/**
 * 游戏的代码生成入口: 设计csv目录 输出目录 包名 [文件名=父类 ...]
 */
public class CsvGen {

	public static void main(String[] args) throws Exception {
		Map<String, String> exts = new HashMap<>();
		for (int i = 3; i < args.length; i++) {
			// Splits at the first '=' only, so "a=b=c" maps a to "b=c"; an argument without '='
			// gives a one-element array, and kv[1] throws ArrayIndexOutOfBoundsException.
			String[] kv = args[i].split("=", 2);
			exts.put(kv[0], kv[1]);
		}
		// hutool把相对路径当作classpath下的路径，这里先转成绝对路径
		CsvBuilder.builder()
		          .designSourcePath(new File(args[0]).getAbsolutePath())
		          .sourcePath(new File(args[1]).getAbsolutePath())
		          .packageName(args[2])
		          .exts(exts)
		          .build()
		          .exec();
	}
}

/*
 * Runs ProtoUtil with the proto folder of the working directory as input and src/main/java as the
 * output for generated sources, using the protoc.exe kept inside that proto folder.
 */
package org.selnorel.core;

import java.io.File;

import org.selnorel.core.util.ProtoUtil;

public class App {
	
	static final String INPUT_PATH = System.getProperty("user.dir") + File.separator + "proto";
	
	static final String OUTPUT_PATH = System.getProperty("user.dir") + File.separator + "src/main/java";	
	
	static final String EXE_FILE = System.getProperty("user.dir") + File.separator + "proto/protoc.exe";

	public static void main(String[] args) {
		ProtoUtil.builder()
		         .inputPath(INPUT_PATH)
		         .outputPath(OUTPUT_PATH)
		         .exeFile(EXE_FILE)
		         .build()
		         .exec();
	}
}

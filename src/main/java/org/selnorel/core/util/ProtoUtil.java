/*
 * Compiles changed .proto files to Java by running an external compiler executable, tracking file
 * hashes in proto.back in the working directory. Each run walks inputPath, hashes every .proto
 * file with MD5 and compiles only those whose hash differs from the recorded one. Afterwards
 * proto.back is rewritten with a timestamp line and one name=md5 line per file found, minus any
 * that failed to compile.
 */
package org.selnorel.core.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.setting.Setting;
import lombok.Builder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@Builder
public class ProtoUtil {

    private String inputPath;

    private String outputPath;

    private String exeFile;

    public void exec() {
        // All three builder fields must be non-blank before anything runs.
        if (StrUtil.isBlank(inputPath) || StrUtil.isBlank(outputPath) || StrUtil.isBlank(exeFile)) {
            throw new IllegalStateException("请检查配置");
        }
        File protoBack = new File("proto.back");
        Setting setting = null;
        if (FileUtil.isFile(protoBack)) {
            setting = new Setting(protoBack, Charset.forName("UTF-8"), false);
        }
        Setting finalSetting = setting;
        List<String> list = new ArrayList<>();
        list.add("##################### Date:" + DateUtil.now() + "#####################");
        // The filter records every .proto file's hash, changed or not, but accepts only changed
        // ones for compiling.
        List<File> protos = FileUtil.loopFiles(inputPath, new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (FileUtil.pathEndsWith(file, ".proto")) {
                    String md5 = SecureUtil.md5(FileUtil.readString(file, "UTF-8"));
                    String val = file.getName() + "=" + md5;
                    list.add(val);
                    // The lookup uses the bare file name; with no proto.back, every file is
                    // compiled.
                    if (finalSetting != null && md5.equals(finalSetting.getStr(file.getName()))) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
        for (File file2 : protos) {
            //-I=. --java_out=. ./multi/Test5.proto ./multi/Test6.proto
            String command = String.format("%s -I=%s --java_out=%s %s ", exeFile, inputPath, outputPath, file2.getPath());
            boolean ok = false;
            try {
                // protoc's output goes to this console, and it is awaited for its exit code.
                Process process = new ProcessBuilder(command.trim().split("\\s+")).inheritIO().start();
                System.out.println(command);
                ok = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            if (!ok) {
                // 编译失败的文件不记录新的 md5，下次运行重新编译
                list.removeIf(val -> val.startsWith(file2.getName() + "="));
            }
        }
        // Overwrites proto.back with this run's records, in UTF-8.
        FileUtil.writeLines(list, protoBack, "UTF-8");

    }
}

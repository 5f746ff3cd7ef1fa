/*
 * Loads per-language message files from a directory and serves lookups and MessageFormat
 * formatting by language. start walks i18nDir for files whose names begin with fileNamePrefix. It
 * takes the text between the prefix and the suffix as the language code and loads each file's
 * properties into an inner I18nRes. get and format fall back to the key itself when the language
 * or the key is missing. stop clears every language, so lookups return keys until start runs
 * again.
 */
package org.selnorel.core.plugin.i18n;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.selnorel.core.lang.AbstractPlugin;

public class I18NPlugin extends AbstractPlugin {

    static final Log log = LogFactory.get(I18NPlugin.class);

    private String i18nDir;

    private String fileNamePrefix;

    private String fileNameSuffix;

    /**
     * Maps a language code to its loaded messages; empty before start and after stop.
     */
    private final Map<String, I18nRes> resourceBundleMap = new HashMap<>();

    public I18NPlugin(String i18nDir, String fileNamePrefix, String fileNameSuffix) {
        this.i18nDir = i18nDir;
        this.fileNamePrefix = fileNamePrefix;
        this.fileNameSuffix = fileNameSuffix;
    }

    public String get(String language, String key) {
        I18nRes res = resourceBundleMap.get(language);
        if (res == null) {
            // An unknown language returns the key unchanged, e.g. get("fr", "hello") gives "hello"
            // when no fr file was loaded.
            return key;
        }

        return res.get(key);
    }

    public String format(String language, String key, String... arguments) {
        I18nRes res = resourceBundleMap.get(language);
        if (res == null) {
            // With no resources, the key itself serves as the pattern, so its placeholders are
            // still filled.
            return MessageFormat.format(key, (Object[]) arguments);
        }
        return res.format(key, arguments);
    }

    @Override
    public boolean start() {

        // loopFiles walks i18nDir recursively. Only the prefix is tested here, so the suffix is
        // not used to filter files.
        List<File> files = FileUtil.loopFiles(i18nDir, f -> StrUtil.startWith(f.getName(), fileNamePrefix));

        for (File file : files) {
            // For example, prefix "msg_" and suffix ".properties" turn "msg_en.properties" into
            // the language "en". A name without the suffix yields null, and the file is stored
            // under a null key.
            String language = StrUtil.subBetween(file.getName(), fileNamePrefix, fileNameSuffix);
            I18nRes res = resourceBundleMap.get(language);

            // Only the first file found for a language is loaded; later files for the same
            // language are skipped, not merged.
            if (res == null) {
                res = new I18nRes(file);
                res.load();
                resourceBundleMap.put(language, res);

                log.debug("加载国际化资源文件：" + file.getName() + " 条数:" + res.getCount());
            }

        }

        return true;
    }

    @Override
    public boolean stop() {
        resourceBundleMap.clear();
        return true;
    }

    /**
     * 国际化信息
     */
    class I18nRes {
        private File file;

        private Map<String, String> contents = new HashMap<>();

        public I18nRes(File file) {
            this.file = file;
        }

        public void load() {
            Properties properties = null;
            FileInputStream inputStream = null;

            try {
                properties = new Properties();
                inputStream = new FileInputStream(file);
                properties.load(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Enumeration<Object> keys = properties.keys();

            while (keys.hasMoreElements()) {
                // Keys that Properties loads from a stream are Strings, so the cast holds.
                String key = (String) keys.nextElement();
                String value = properties.getProperty(key);
                contents.put(key, value);
            }
        }

        public String get(String key) {
            return contents.getOrDefault(key, key);
        }

        public String format(String key, Object... arguments) {
            // The stored text is the pattern, e.g. "hi {0}" with "Bob" gives "hi Bob". A missing
            // key becomes the pattern itself.
            return MessageFormat.format(this.get(key), arguments);
        }

        public int getCount() {return contents.size();}
    }
}

package org.selnorel.core.plugin.agent;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.Map;

/**
 * Agent entry point loaded at runtime through the attach API; the jar's manifest has to name this
 * class as Agent-Class.
 */
public class JavaAgent {
    private final static Log log = LogFactory.get(JavaAgent.class);

    /**
     * Redefines every class named in the JSON arguments with the bytes read from the mapped file path.
     *
     * @param args JSON object mapping class names to class file paths
     * @param inst
     * @throws Exception
     */
    public static void agentmain(String args, Instrumentation inst) throws Exception {
        log.debug("JavaAgent Start");
        JSONObject json = JSONUtil.parseObj(args);

        // touch creates temp/agent.log and its parent directory if they are missing; each run adds
        // a timestamp, then one line per class it redefined.
        File tempFile = FileUtil.touch("temp/agent.log");
        FileUtil.appendString(DateUtil.now() + System.getProperty("line.separator"), tempFile, CharsetUtil.CHARSET_UTF_8);

        for (Map.Entry<String, Object> entry : json.entrySet()) {
            // The class is looked up by name, so its bytes must keep the same name and schema,
            // because redefineClasses rejects added fields or methods.
            Class clazz = ClassUtil.loadClass(entry.getKey());
            byte[] data = FileUtil.readBytes(entry.getValue().toString());
            ClassDefinition classDefinition = new ClassDefinition(clazz, data);
            // Each class is redefined on its own, so a failure partway through leaves the earlier
            // classes already replaced.
            inst.redefineClasses(classDefinition);
            log.debug(clazz.getName());
            FileUtil.appendString(clazz.getName() + System.getProperty("line.separator"), tempFile, CharsetUtil.CHARSET_UTF_8);
        }
        log.debug("JavaAgent end");
    }
}

/*
 * Builds a name-keyed registry of single instances and fills their @Autowired fields. start takes
 * the scan package from config, or the server root package when that is empty. It creates each
 * concrete @Service class under its annotation value or class name, and each concrete @RpcService
 * class under the name of the type its value gives. Only then does it inject each registered
 * instance, so injection can see every entry. inject and both getService forms read the same map.
 */
package org.selnorel.core.plugin.ioc;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.plugin.rpc.server.RpcService;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;

public class IocPlugin extends AbstractPlugin {

    private Map<String,Object> services = new HashMap<>();

    private String scanPackage;

    @Override
    public boolean start() {
        scanPackage = ServerConfig.me().deepGet("plugins.ioc.scanPackage");

        if(StrUtil.isEmpty(scanPackage)){
            scanPackage = ServerContext.me().rootPackage();
        }

        scanPackage();

        for(Map.Entry<String,Object> entry : services.entrySet()){
            inject(entry.getValue());
        }
        return true;

    }

    @Override
    public boolean stop() {
        return true;
    }

    private void scanPackage(){
        Set<Class<?>> clazzs = ClassUtil.scanPackageByAnnotation(scanPackage, Service.class);

        for(Class<?> clazz : clazzs){
            if(ClassUtil.isNormalClass(clazz)){
                String name = AnnotationUtil.getAnnotationValue(clazz, Service.class);
                if(StrUtil.isBlank(name)){
                    name = clazz.getName();
                }

                // Created with no constructor arguments; its fields stay unset until start injects
                // all entries.
                services.put(name,ReflectUtil.newInstance(clazz));
            }
        }

        clazzs = ClassUtil.scanPackageByAnnotation(scanPackage,RpcService.class);

        for(Class<?> clazz : clazzs){
            if(ClassUtil.isNormalClass(clazz)){
                RpcService rpcService = AnnotationUtil.getAnnotation(clazz,RpcService.class);
                // Keyed by the class named in the annotation value, which is the name inject falls
                // back to for an interface with no @Service implementation.
                String name = rpcService.value().getName();
                services.put(name,ReflectUtil.newInstance(clazz));
            }
        }
    }


    public <T> T inject(T t){
        Field[] fields = ReflectUtil.getFields(t.getClass());
        for (Field field : fields) {
            Autowired autowired = field.getAnnotation(Autowired.class);
            if(autowired != null) {
                Class fieldClazz = field.getType();
                // Simple types and arrays cannot come from the registry, so such a field fails at
                // once.
                if(ClassUtil.isSimpleTypeOrArray(fieldClazz)){
                    throw new RuntimeException("注入错误");
                }
                String name = AnnotationUtil.getAnnotationValue(field, Autowired.class);
                if (StrUtil.isBlank(name)) {
                    if (fieldClazz.isInterface() || ClassUtil.isAbstract(fieldClazz)) {
                        // Use the first @Service implementation found in the scanned package; with
                        // none, the type's own name, under which an @RpcService implementation is kept
                        Set<Class<?>> subClass = ClassUtil.scanPackageBySuper(scanPackage, fieldClazz);
                        for (Class clazz : subClass) {
                            Service service = AnnotationUtil.getAnnotation(clazz, Service.class);
                            if (service == null) {
                                continue;
                            }
                            // The loop stops at the first @Service subclass, so with several
                            // candidates the set's iteration order decides the winner.
                            name = AnnotationUtil.getAnnotationValue(clazz, Service.class);
                            if (StrUtil.isBlank(name)) {
                                name = clazz.getName();
                            }
                            break;
                        }
                        if (StrUtil.isBlank(name)) {
                            name = fieldClazz.getName();
                        }
                    } else {
                        // A concrete field type matches only a service registered under its own
                        // class name.
                        name = fieldClazz.getName();
                    }
                }
                // A name absent from the map sets the field to null rather than failing.
                ReflectUtil.setFieldValue(t, field, services.get(name));
            }
        }
        return t;
    }

    public <T> T getService(Class clazz){
        // Mirrors how scanPackage keys @Service classes: the annotation value, else the class
        // name.
        String name = AnnotationUtil.getAnnotationValue(clazz, Service.class);
        if(StrUtil.isBlank(name)){
            name = clazz.getName();
        }
        return getService(name);
    }

    public <T> T getService(String name){
        return (T)services.get(name);
    }
}

/*
 * Implements IJson on top of fastjson's static JSON helper.
 */
package org.selnorel.core.context.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FastJson implements IJson {

    @Override
    public String toJson(Object object) {
        // Null-valued fields are written instead of dropped, and dates come out as text in
        // fastjson's default date format.
        return JSON.toJSONString(object,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
    }

    @Override
    public <T> T parse(String jsonString, Class<T> type) {
        return JSON.parseObject(jsonString, type);
    }

}

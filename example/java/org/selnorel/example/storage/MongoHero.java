/*
 * Hero variant for MongoDB: write produces a map keyed id, name and level, and read fills the
 * fields back from a Document with those same keys.
 */
package org.selnorel.example.storage;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * Mongo 里的英雄：写出为 Map，从 Document 读回
 */
public class MongoHero extends Hero {

    @Override
    public Object write() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("level", level);
        return map;
    }

    @Override
    public Hero read(Object param) {
        Document document = (Document) param;
        // getLong and getInteger expect a stored Long and Integer, which match the long id and int
        // level that write puts into the map.
        return set(document.getLong("id"), document.getString("name"), document.getInteger("level"));
    }
}

/*
 * Storage entity with a long id as primary key. write and read convert between the fields and an
 * Object[] row in id, name, level order; deepCopy clones the object, and toSave hands the store
 * that copy. No index keys or dates are kept.
 */
package org.selnorel.example.storage;

import java.util.Date;

import org.selnorel.core.db.AbstractEntity;

/**
 * 示例实体：英雄，主键 id；MySQL 的一行按列顺序为 id, name, level
 */
public class Hero implements AbstractEntity<Hero> {
    public long id;
    public String name;
    public int level;

    public Hero set(long id, String name, int level) {
        this.id = id;
        this.name = name;
        this.level = level;
        return this;
    }

    @Override
    public Object pk() {
        return id;
    }

    @Override
    public Object write() {
        return new Object[]{id, name, level};
    }

    @Override
    public Hero read(Object param) {
        Object[] row = (Object[]) param;
        // The numeric columns are read through Number, so a row whose id is an Integer or a
        // BigDecimal still gives a long id and an int level.
        return set(((Number) row[0]).longValue(), (String) row[1], ((Number) row[2]).intValue());
    }

    @Override
    public String[] getIndexKey() {
        // An empty array: no index keys are declared for this entity.
        return new String[0];
    }

    @Override
    public Hero deepCopy() {
        try {
            // Object.clone keeps the runtime class, so a MongoHero copy is still a MongoHero; the
            // copy is shallow and shares the name String.
            return (Hero) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Date getCreateDate() {
        // No creation or modification dates are tracked; both getters return null.
        return null;
    }

    @Override
    public Date getModifiedDate() {
        return null;
    }

    @Override
    public Hero toSave() {
        return deepCopy();
    }

    @Override
    public String toString() {
        return id + ":" + name + ":" + level;
    }
}

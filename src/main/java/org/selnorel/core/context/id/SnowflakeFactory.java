/*
 * Implements IDFactory by passing each getId call to a given Hutool Snowflake and returning its
 * next long id, boxed as an Object.
 */
package org.selnorel.core.context.id;

import cn.hutool.core.lang.Snowflake;

public class SnowflakeFactory implements IDFactory {

    private Snowflake snowflake;

    public SnowflakeFactory(Snowflake snowflake) {
        this.snowflake = snowflake;
    }

    @Override
    public Object getId() {
        return snowflake.nextId();
    }
}

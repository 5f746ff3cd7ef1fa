/*
 * Hands out a new FastJson on every getJson call.
 */
package org.selnorel.core.context.json;

public class FastJsonFactory implements IJsonFactory {

    @Override
    public IJson getJson() {
        return new FastJson();
    }

}

/*
 * Hands out a new CodeJson on every getJson call.
 */
package org.selnorel.core.context.json;

public class CodeJsonFactory implements IJsonFactory {

    @Override
    public IJson getJson() {
        return new CodeJson();
    }

}

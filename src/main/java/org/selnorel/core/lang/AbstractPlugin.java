/*
 * Base for plugins whose start and stop report success as a boolean, plus start and stop indexes
 * that default to 0 and have chaining setters.
 */
package org.selnorel.core.lang;

public abstract class AbstractPlugin {

    private int startIndex = 0;
    private int stopIndex = 0;
    public abstract boolean start();
    public abstract boolean stop();

    public AbstractPlugin setStartIndex(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public AbstractPlugin setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
        return this;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }
}

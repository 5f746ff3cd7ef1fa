package org.selnorel.core.enums;

/**
 * A session is RUNNING from open until close is called, and CLOSE after that.
 */
public enum SessionStatusEnum {

    /** 已经 open && 没有调用 close . */
    RUNNING,

    /** 已经 close . */
    CLOSE;
}

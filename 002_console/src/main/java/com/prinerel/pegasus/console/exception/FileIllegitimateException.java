/*
 * Message-only subtype of IOException, so any handler for IOException also catches it.
 */
package com.prinerel.pegasus.console.exception;

import java.io.IOException;

/**
 * 文件路径不合法时抛出此异常
 */
public class FileIllegitimateException extends IOException {
    private static final long serialVersionUID = -3799450082011208932L;
    
    public FileIllegitimateException(String msg){
        super(msg);
    }

}

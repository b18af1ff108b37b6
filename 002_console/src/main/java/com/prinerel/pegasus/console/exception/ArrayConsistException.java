/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package com.prinerel.pegasus.console.exception;

/**
 * 读取文件后，对于数据格式进行校验，不符合约定格式时抛出此异常
 */
public class ArrayConsistException extends Exception {
    private static final long serialVersionUID = -4132321584694887250L;
    
    public ArrayConsistException(String msg){
        super(msg);
    }
}

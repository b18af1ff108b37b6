/*
 * Caches open text file writers by file path so callers can reuse them. A caller checks a writer
 * out with getTextFileWriter, which removes any cached entry so no other caller gets it, and hands
 * it back with setTextFileWriter, which stamps the return time and then caches or closes it. A
 * daemon thread started at class load wakes every ten minutes and closes writers left unused in
 * the cache for over thirty minutes.
 */
package com.prinerel.pegasus.console.factory;

import com.prinerel.pegasus.console.bean.FileWriterBean;
import com.prinerel.pegasus.console.exception.FileIllegitimateException;
import com.prinerel.pegasus.console.file.TextFileWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流的生成工厂类
 */
public class FileWriterFactory implements Runnable {

    private static final int CRITICAL_VALUE = 200;// 临界值，可以根据需要调整

    private static final long SLEEP_TIME = 10 * 60 * 1000;// 清理时间间隔，这里为10分钟

    private static final long WRITER_TIME_OUT = 30*60*1000; //流超时时间
    
    private static ConcurrentHashMap<String, FileWriterBean> writerMap = new ConcurrentHashMap<String, FileWriterBean>(CRITICAL_VALUE);

    private static volatile FileWriterFactory instance = null;

    private static Object obj = new Object();

    static {
        // getSingleInstance creates the instance here, so the cleanup loop starts when the class
        // is first used. As a daemon thread it does not keep the JVM alive.
        Thread t = new Thread(getSingleInstance());
        t.setDaemon(true);
        t.start();
    }

    private FileWriterFactory() {
    };

    public static FileWriterFactory getSingleInstance() {
        if (instance == null) {
            synchronized (obj) {
                if (instance == null) {
                    instance = new FileWriterFactory();
                }
            }
        }
        return instance;
    }

    /**
     * 获取文本流
     */
    public static FileWriterBean getTextFileWriter(String filePath) throws FileIllegitimateException {
    	// Removing instead of reading checks the writer out. A second caller asking for the same
    	// path gets a new writer rather than the one already handed out.
    	FileWriterBean fileWriterBean = writerMap.remove(filePath);
        try {
			if(fileWriterBean != null && fileWriterBean.getFileWriter() != null){
				return fileWriterBean;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        try {
        	fileWriterBean = new FileWriterBean();
        	fileWriterBean.setFileWriter(new TextFileWriter(filePath));
    	} catch (FileIllegitimateException e) {
    		throw new FileIllegitimateException("file path is not legitimate.");
		} catch (Exception e) {
			e.printStackTrace();
			fileWriterBean = null;
		}
        return fileWriterBean;
    }

    /**
     * 往map缓存中写入输出流
     */
    public static void setTextFileWriter(String filePath, FileWriterBean fileWriterBean) {
        if (writerMap.size() < CRITICAL_VALUE) {
        	fileWriterBean.setTimestamp(System.currentTimeMillis());
        	// putIfAbsent keeps the first writer cached for a path. A second writer handed back
        	// for the same path is closed instead.
        	FileWriterBean _fileWriterBean = writerMap.putIfAbsent(filePath, fileWriterBean);
        	//不为空说明map中已缓存了同一文件的流，保留已缓存的那个，关闭新传入的
        	if(_fileWriterBean != null){
        		if(fileWriterBean.getFileWriter() != null){
        			fileWriterBean.getFileWriter().close();
        		}
        		fileWriterBean = null;
        	}
        }else{
        	// Once 200 writers are cached, a returned writer is closed rather than cached, which
        	// caps how many open files the cache holds.
        	if(fileWriterBean.getFileWriter() != null){
        		fileWriterBean.getFileWriter().close();
        	}
        }
    }

    @Override
    public void run() {
        /*-
         * 定时将半小时未使用（调整此时间可供控制）的io流关闭并从map中清除
         */
        FileWriterBean fileWriterBean = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(SLEEP_TIME);
                for (Map.Entry<String, FileWriterBean> entry : writerMap.entrySet()) {
                    fileWriterBean = entry.getValue();
                    //如果当前时间与最后一次使用间隔超过流超时时间
                    if (System.currentTimeMillis() - fileWriterBean.getTimestamp() > WRITER_TIME_OUT
                    		&& writerMap.remove(entry.getKey(), fileWriterBean)) {
                    	fileWriterBean.getFileWriter().close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}

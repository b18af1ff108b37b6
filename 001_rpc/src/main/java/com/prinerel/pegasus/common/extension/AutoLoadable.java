package com.prinerel.pegasus.common.extension;

/**
 * 标记接口: 列在META-INF/services/com.prinerel.pegasus.common.extension.AutoLoadable中的类在启动时加载
 */
public interface AutoLoadable {
}

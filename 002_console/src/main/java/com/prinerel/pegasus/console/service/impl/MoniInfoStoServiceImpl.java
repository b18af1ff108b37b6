/*
 * Records per-method call statistics and exception lists for a monitoring console. Each send call
 * checks that the type and value arrays match. When a system property forces collection or the
 * environment is production, it forwards the data through a lazily built remote proxy. It then
 * appends one line per statistic type to a local file tree keyed by day, client IP, server IP,
 * service and method. Exceptions go only to the remote service. The instance is a process-wide
 * singleton, so the proxy and the failure-log flag are shared by all callers.
 */
package com.prinerel.pegasus.console.service.impl;

import com.prinerel.aries.inbound.PegasusStatCollectService;
import com.prinerel.orion.config.local.LocalConfig;
import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.console.bean.FileWriterBean;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.exception.ArrayConsistException;
import com.prinerel.pegasus.console.factory.FileWriterFactory;
import com.prinerel.pegasus.console.file.TextFileWriter;
import com.prinerel.pegasus.console.service.MoniInfoStoService;
import com.prinerel.pegasus.console.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现文件存储服务
 *
 */
public class MoniInfoStoServiceImpl implements MoniInfoStoService {

	private static final Logger logger = LoggerFactory.getLogger(MoniInfoStoServiceImpl.class);

	/**
	 * Static flag, so only the first local write failure in the process is logged with its stack
	 * trace and later ones are swallowed silently.
	 */
	private static boolean hasLogger = false;

	private static String STAT_COLLECT_SERVICE_KEY = "http://service.prinerel.com/ariesInboundService/pegasusStatCollectService_1.0.0";

	/**
	 * Stays null until setupPegasusClient succeeds; while null, remote sending is skipped and only
	 * local files are written.
	 */
	private PegasusStatCollectService pegasusStatCollectService;

	private static String SLASH = "/";

	/**
	 * volatile is needed for the double-checked locking in getSingleInstance, so no thread sees a
	 * partly built instance.
	 */
	private static volatile MoniInfoStoService singleInstance = null;
	private static final Object obj = new Object();

	private MoniInfoStoServiceImpl() {
	}

	/**
	 * Synchronized so concurrent first calls build only one proxy; it retries on every call while
	 * the field is still null, and a failure only logs a warning.
	 */
	private synchronized void setupPegasusClient() {
		try {
			if (pegasusStatCollectService == null) {
				ProxyBeanFactory<PegasusStatCollectService> proxyBeanFactory = new ProxyBeanFactory<>();
				proxyBeanFactory.setServiceName(STAT_COLLECT_SERVICE_KEY);
				proxyBeanFactory.setServiceInterface(PegasusStatCollectService.class.getName());
				proxyBeanFactory.setSubscribe(true);
				proxyBeanFactory.init();
				pegasusStatCollectService = proxyBeanFactory.getStub();
			}
		} catch (Exception e) {
			logger.warn("get pegasusStatCollectService failed, cause: " + e.getMessage());
		}
	}

	public static MoniInfoStoService getSingleInstance() {
		if (singleInstance == null) {
			synchronized (obj) {
				if (singleInstance == null) {
					singleInstance = new MoniInfoStoServiceImpl();
				}
			}
		}
		return singleInstance;
	}

	/**
	 * 异常错误数据写入pegasus collect server
	 * @param mapList 异常信息列表
	 */
	@Override
	public void sendExceptions(List<Map<String, String>> mapList) {
		setupPegasusClient();

		if (pegasusStatCollectService != null) {
			try {
				String environment = LocalConfig.getInstance().getEnvironment();
				if ("true".equals(System.getProperty(Constant.FORCECOLLECT_NAME)) || Constant.PROD_ENVIRONMENT.equals(environment)) {
					pegasusStatCollectService.sendExceptions(environment, mapList);
				}
			} catch (Exception e) {
				logger.warn("Send pegasus exceptions to collect server failed, cause: " + e.getMessage());
			}
		}
	}

	/**
	 * 数据写入磁盘文件
	 * @param serviceName 	服务名称
	 * @param methodName 	方法名称
	 * @param clientIp 		请求者IP
	 * @param serverIp 		被请求者IP
	 * @param timestamp 	日期时间格式为: yyyyMMddHHmmssSSS
	 * @param types 		统计类别
	 * @param statistics 	统计值
	 * @param isClient 		是否为客户端统计
	 * @throws Exception 	异常抛出
	 */
	@Override
	public void send(String serviceName, String methodName, String clientIp,
			String serverIp, String timestamp, String[] types,  double[] statistics, boolean isClient) throws Exception {
		verifyStatistics(types, statistics);

		// 无监控指标数据，直接返回
		if(types == null) {
			return;
		}

		setupPegasusClient();
		if (pegasusStatCollectService != null) {
			String environment = LocalConfig.getInstance().getEnvironment();

			// Remote sending also requires the first statistic to be positive; the local write
			// below happens either way.
			if (("true".equals(System.getProperty(Constant.FORCECOLLECT_NAME)) || Constant.PROD_ENVIRONMENT.equals(environment)) && statistics[0] > 0) {
				remoteSendToAries(isClient, environment, serviceName, methodName, clientIp, serverIp, timestamp, types, statistics);
			}
		}

		writeLogs(serviceName, methodName, clientIp, serverIp, timestamp, types, statistics);
	}

	private void remoteSendToAries(boolean isClient, String environment, String serviceName, String methodName, String clientIp,
			String serverIp, String timestamp, String[] types, double[] statistics) {
		try {
			// The first 12 characters of a yyyyMMddHHmmssSSS timestamp keep year through minute,
			// so the collector gets minute resolution.
			pegasusStatCollectService.send(isClient, environment, serviceName, methodName, clientIp, serverIp,
					timestamp.substring(0, 12), types, statistics);
		} catch (Exception e) {
			logger.warn("Send pegasus stat to collect server failed, cause: " + e.getMessage());
		}
	}

	private void writeLogs(String serviceName, String methodName, String clientIp,
			String serverIp, String timestamp, String[] types, double[] statistics) throws Exception {
		String _serviceName = getServiceName(serviceName);

		StringBuffer servicePath = new StringBuffer();
		// Layout is BASE_PATH/yyyyMMdd/clientIp/serverIp/service/, with the day taken from the
		// first 8 timestamp characters.
		servicePath
				.append(Constant.BASE_PATH).append(SLASH)
				.append(timestamp.substring(0, 8)).append(SLASH)
				.append(clientIp).append(SLASH)
				.append(serverIp).append(SLASH)
				.append(_serviceName).append(SLASH);

		try {
			writeServiceInfo(servicePath.toString(), serviceName);
			String path = servicePath.append(methodName).append(SLASH).toString();
			for (int i = 0; i < types.length; i++) {
				// Each type gets its own file under the method directory, and each line is HHmm
				// (timestamp characters 8 to 11) plus the value, e.g. "1405 3.0".
				writeData(path + types[i], timestamp.substring(8, 12) + " " + String.valueOf(statistics[i]));
			}
		} catch (Exception e) {
			if(!hasLogger) {
				hasLogger = true;
				logger.warn("write log failed, cause: ", e);
			}
		}
	}

	private void writeServiceInfo(String servicePath, String realServiceName) throws IOException {
		File file = new File(servicePath + Constant.SERVICEFILENAME);
		// The full service name is written only when this file is missing, recording the name
		// behind the shortened directory.
		if (!file.exists()) {
			TextFileWriter writer = null;
			try {
				writer = new TextFileWriter(servicePath + Constant.SERVICEFILENAME, false);
				writer.writeLine(realServiceName);
			} catch (IOException e) {
				throw e;
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	private String getServiceName(String serviceName) {
		String[] array = serviceName.split("(\\w+(\\.\\w+)*)+$");
		if (array.length > 0) {
			serviceName = serviceName.substring(array[0].length());
		}

		if (StringUtils.isNullOrBlank(serviceName)) {
			serviceName = "unknow";
		}

		return serviceName;
	}

	// 判断数组元素长度是否一致
	private void verifyStatistics(String[] types, double[] statistics)
			throws Exception {
		// Both arrays null is accepted as having no statistics; exactly one null or unequal
		// lengths throws.
		boolean flag = true;

		if (types == null && statistics != null) {
			flag = false;
		}

		if (types != null && statistics == null) {
			flag = false;
		}

		if (types != null && statistics != null) {
			if (types.length != statistics.length) {
				flag = false;
			}
		}

		if (!flag) {
			throw new ArrayConsistException(
					"statistical inconsistencies array...");
		}
	}

	// 写文件内容
	private void writeData(String filePath, String line) throws IOException {
		// Writers are cached per file path by FileWriterFactory; without one, the line is dropped
		// silently.
		FileWriterBean fileWriterBean = FileWriterFactory
				.getTextFileWriter(filePath);

		if (fileWriterBean == null
				|| fileWriterBean.getFileWriter() == null)
			return;

		fileWriterBean.getFileWriter().writeLineExcRewrit(line);
		// Flushed after every line so each value reaches disk without waiting for close.
		fileWriterBean.getFileWriter().flush();

		FileWriterFactory.setTextFileWriter(filePath, fileWriterBean);
		return;
	}
}

/*
 * Holds shared constants for the console: rounding scale, file and encoding names, environment
 * keys, and enums that label statistic kinds and chart time formats. A static initializer resolves
 * the application name once, when the class loads, and derives BASE_PATH from it, so every reader
 * sees the path built by that first initialization.
 */
package com.prinerel.pegasus.console.comm;

import com.prinerel.orion.config.ExtConfiguration;
import com.prinerel.orion.config.local.LocalConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constant {
	private static final Logger logger = LoggerFactory.getLogger(Constant.class);

	public static final int SCALE = 2;//保留小数的位数

	public static final String ALLHOST = "allHost";//所有机器ip

    public final static String SERVICEFILENAME = "service.info";//保存服务信息的文件名

    public static final String DEFAULT_ENCODE = "utf-8";// 默认编码

	private static final String APP_NAME = "appPathName";

	private static final String DEFAULT_APP_NAME = "unknown";

	public static final String ENVIRONMENT_NAME = "environment";

    public static final String FORCECOLLECT_NAME="forceCollect";	

	public static final String PROD_ENVIRONMENT = "prod";

	public static final String PRE_ENVIRONMENT = "pre";
	
	/**
	 * Assigned only by the static block below. It is non-null once the class is initialized,
	 * because both the normal path and the catch branch set it.
	 */
	public static String BASE_PATH;
	
	public static final String SPACE = " ";
	
	static {
		try {
			// 读取项目名称
			ExtConfiguration config = LocalConfig.getInstance();
			// The system property takes precedence. The local configuration's app name is
			// consulted only when the property is absent, and the literal default only when both
			// are null.
			String applicationName = System.getProperty(APP_NAME);
			if (applicationName == null) {
				applicationName = config.getAppName();
			}
			if (applicationName == null) {
				logger.warn("Cannot get projectName, use [" + DEFAULT_APP_NAME
						+ "] instead.");
				applicationName = DEFAULT_APP_NAME;
			}
			// For example, an application name of demo yields /app/demo/data/pegasus.
			BASE_PATH = "/app/" + applicationName + "/data/pegasus";
		} catch (Exception ex) {
			// Any failure while loading the configuration falls back to the same default name
			// rather than leaving the path unset.
			logger.error("Cannot get projectName, use [" + DEFAULT_APP_NAME + "]" + " instead.");
			BASE_PATH = "/app/" + DEFAULT_APP_NAME + "/data/pegasus";
		}
	}



    public static enum StatiTimeType
	{
       DAY, REGION
	}//统计的时间格式
		
	public static enum GraphStatiTimeType {
		DAY_HOUR, DAY_MIN, REGION_MIN
	}//统计折线图的时间格式
	
	public static enum GraphType {

		TOTAL("total"),
		
		SUCCESS("success"),
		
		FAILURE("failure"),
		
		MAX_ELAPSED("max_elapsed"),
		
		MIN_ELAPSED("min_elapsed"),
		
		AVG_ELAPSED("avg_elapsed"),
		
		MAX_TPS("max_tps"),
		
		MIN_TPS("min_tps"),
		
		AVG_TPS("avg_tps"),
		
		TPS("tps");

		private String name;

		private GraphType(String name) {
			this.name = name;
		}

		/**
		 * Returns the lower-case key, so printing or concatenating the value gives, for example,
		 * max_tps instead of MAX_TPS.
		 */
		public String toString() {
			return this.name;
		}
	}//折线图的差别


	public static enum StatiType {

		 CLIENT_TOTAL("client.total")//客户端总的次数
         ,CLIENT_SUCCESS("client.success")//客户端成功数
         ,CLIENT_FAILURE("client.failure")//客户端失败数
         ,CLIENT_ELAPSED("client.elapsed")//客户端总的耗费时间
         ,CLIENT_TIMEOUT("client.timeout")//客户端总的超时次数
         ,CLIENT_MAX_ELAPSED("client.max.elapsed")//客户端最长耗费
         ,CLIENT_MIN_ELAPSED("client.min.elapsed")//客户端最小耗费
         ,CLIENT_AVG_ELAPSED("client.avg.elapsed")//客户端平均耗时=总的耗时/总的次数

		 ,SERVER_TOTAL("server.total")//服务端总数
         ,SERVER_SUCCESS("server.success")//服务端成功次数
         ,SERVER_FAILURE("server.failure")//服务端失败次数
         ,SERVER_TIMEOUT("server.timeout")//服务端超时次数
         ,SERVER_ELAPSED("server.elapsed")//服务端总的耗时
         ,SERVER_MAX_ELAPSED("server.max.elapsed")//服务端最大耗时
         ,SERVER_MIN_ELAPSED("server.min.elapsed")//服务器端最小耗时
         ,SERVER_AVG_ELAPSED("server.avg.elapsed");//服务器端平均响应时间

		private String name;

		private StatiType(String name) {
			this.name = name;
		}

		/**
		 * Returns the dotted key, such as client.max.elapsed, instead of the constant name; this
		 * matters wherever the value is concatenated or printed.
		 */
		public String toString() {
			return this.name;
		}
	}//统计的类别（比如总次数，耗时等）
}

/*
 * Reads per-minute monitoring statistics from a directory tree under Constant.BASE_PATH and builds
 * a MoniInfoBean of services and their methods. statistics picks the day directory, then walks
 * host and IP subdirectories: on the server side it takes each host, then that host's directory
 * named after this machine; on the client side it takes this machine's directory, then each caller
 * IP. Inside each, service directories hold a name file and one subdirectory per method with stat
 * files whose lines are "time value" pairs. A day query sums every line, while a custom range sums
 * only lines inside it. When all hosts are asked for, the per-host lists are merged into one entry
 * under Constant.ALLHOST.
 */
package com.prinerel.pegasus.console.service.impl;

import com.prinerel.orion.util.net.NetUtil;
import com.prinerel.pegasus.console.bean.ConditionBean;
import com.prinerel.pegasus.console.bean.MethodBean;
import com.prinerel.pegasus.console.bean.MoniInfoBean;
import com.prinerel.pegasus.console.bean.ServiceBean;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.comm.Constant.StatiTimeType;
import com.prinerel.pegasus.console.file.TextFileReader;
import com.prinerel.pegasus.console.service.MoniInfoStatiService;
import com.prinerel.pegasus.console.util.StringUtils;
import com.prinerel.pegasus.console.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoniInfoStatiServiceImpl implements MoniInfoStatiService{

	
	/**
	 * Local address, computed once at class load; it selects this machine's directory, at the
	 * first level for client stats and at the second level for server stats.
	 */
	public static final String HOST_IP = NetUtil.getLocalHost();
	
	/**
	 * volatile is needed for the double-checked locking below, so that other threads see a fully
	 * built instance.
	 */
	private static volatile MoniInfoStatiService singleInstance = null;
	private static final Object obj = new Object();
	private MoniInfoStatiServiceImpl(){}
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static MoniInfoStatiService getSingleInstance(){
		if(singleInstance == null) {
			synchronized (obj) {
				if(singleInstance == null) {
					singleInstance = new MoniInfoStatiServiceImpl();
				}
			}
		}
		return singleInstance;
	}
	
	/**
	 * Returns null when no directory matches the date; otherwise the bean's linked map has one
	 * entry per host or caller IP, or a single ALLHOST entry when all hosts were requested.
	 */
	@Override
	public MoniInfoBean statistics(ConditionBean conditionBean) {
		MoniInfoBean moniInfoBean = null;
		
		File dayFile = getStatiTime(conditionBean.getStatiTime());
		if(dayFile == null) {
			return null;
		}
		if(conditionBean.isClient()){
			// 调用客户端
			moniInfoBean = statisticsClient(dayFile, conditionBean);
		} else {
			// 服务提供端
			moniInfoBean = statisticsServer(dayFile, conditionBean);
		}
		// 所有主机
		if(conditionBean.isAllHost()) {
			// Merging runs after the per-host scan and replaces its entries, so callers never see
			// both the per-host and the merged form.
			statiAllHost(moniInfoBean, conditionBean.getStatiTimeType());
		}
		
		return moniInfoBean;
	}
	
	/**
	 * The first non-null list in the map's iteration order becomes the accumulator and is changed
	 * in place, and each later list is merged into it by service name. For example, hosts A{S1}
	 * and B{S1,S2} give ALLHOST{S1 merged, S2}, where S2 is B's own object appended as is. If the
	 * map is empty, ALLHOST ends up mapped to null.
	 */
	private void statiAllHost(MoniInfoBean moniInfoBean, StatiTimeType statiTimeType) {
		if(moniInfoBean == null) {
			return;
		}
		List<ServiceBean> allServiceBeanList = null;
		Iterator<String> it = moniInfoBean.getLinkedMap().keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			if(allServiceBeanList == null) {
				allServiceBeanList = moniInfoBean.getLinkedMap().get(key);
				continue;
			}
			boolean flag = false;
			List<ServiceBean> serviceBeanList = moniInfoBean.getLinkedMap().get(key);
			if(serviceBeanList != null) {
				for(ServiceBean serviceBean : serviceBeanList) {
					flag = false;
					for(ServiceBean allServiceBean : allServiceBeanList) {
						if(serviceBean.getName().equals(allServiceBean.getName())) {
							flag = true;
							mergeMethodMoniInfo(allServiceBean, serviceBean, statiTimeType);
							break;
						}
					}
					if(!flag) {// 没有，新增
						allServiceBeanList.add(serviceBean);
					}
				}
			}
		}
		// Clearing waits until after the loop, because clearing while iterating would break the
		// key iterator; the merged list is still held in the local variable.
		moniInfoBean.getLinkedMap().clear();
		moniInfoBean.getLinkedMap().put(Constant.ALLHOST, allServiceBeanList);
	}
	
	/**
	 * Matching methods have their counts and total response time summed, the non-zero minute
	 * counts summed, and the max and min kept, while unmatched methods are appended. Averages are
	 * then recomputed from the summed totals rather than by averaging the two averages: for
	 * example, 300 ms over 3 successes plus 100 ms over 1 gives 400/4 = 100.
	 */
	private void mergeMethodMoniInfo(ServiceBean allServiceBean, ServiceBean serviceBean, StatiTimeType statiTimeType) {
		boolean flag = false;
		for(MethodBean methodBean : serviceBean.getMethodList()){
			flag = false;
			for(MethodBean allMethodBean : allServiceBean.getMethodList()) {
				if(methodBean.getName().equals(allMethodBean.getName())) {
					flag = true;
					allMethodBean.addTotal(methodBean.getTotal());
					allMethodBean.addSuccess(methodBean.getSuccess());
					allMethodBean.addFail(methodBean.getFail());
					allMethodBean.addTimeout(methodBean.getTimeout());
					allMethodBean.addAllRt(methodBean.getAllRt());
					allMethodBean.setCountNoZero(allMethodBean.getCountNoZero() + methodBean.getCountNoZero());
					allMethodBean.maxRt_M(methodBean.getRt_M());
					allMethodBean.maxTps_M(methodBean.getTps_M());
					allMethodBean.minRt_m(methodBean.getRt_m());
					allMethodBean.minTps_m(methodBean.getTps_m());
					setAvg(allMethodBean, statiTimeType);
					break;
				}
			}
			if(!flag) {// 没有，新增
				allServiceBean.getMethodList().add(methodBean);
			}
		}
	}
	
	
	
	/**
	 * Map keys are the host directory names; when allHost is set or hostip is blank, every host is
	 * included, and otherwise only the host whose directory name equals hostip.
	 */
	private MoniInfoBean statisticsServer(File dayFile, ConditionBean conditionBean) {
		MoniInfoBean moniInfoBean = new MoniInfoBean();
		// 遍历有效服务提供者，包括所有主机、指定主机
		File[] hostFiles = null, localIPFiles = null;
		hostFiles = dayFile.listFiles();
		if(hostFiles != null) {
			for(File hostFile : hostFiles){
				if(conditionBean.isAllHost() || StringUtils.isNullOrBlank(conditionBean.getHostip()) || conditionBean.getHostip().equals(hostFile.getName())) {
					localIPFiles = hostFile.listFiles();
					if(localIPFiles != null) {
						for(File localIPFile : localIPFiles){
							if(HOST_IP.equals(localIPFile.getName())) {
								moniInfoBean.getLinkedMap().put(hostFile.getName(), statiServiceMethod(localIPFile, conditionBean));
							}
						}
					}
				}
			}
		}
		return moniInfoBean;
	}
	
	/**
	 * Only this machine's directory is entered, and map keys are the caller IP directory names
	 * beneath it, filtered by hostip in the same way as on the server side.
	 */
	private MoniInfoBean statisticsClient(File dayFile, ConditionBean conditionBean) {
		MoniInfoBean moniInfoBean = new MoniInfoBean();
		// 遍历有效服务提供者，包括所有主机、指定主机
		File[] hostFiles = null, callIPFiles = null;
		hostFiles = dayFile.listFiles();
		if(hostFiles != null) {
			for(File hostFile : hostFiles){
				if(HOST_IP.equals(hostFile.getName())) {
					callIPFiles = hostFile.listFiles();
					if(callIPFiles != null) {
						for(File callIPFile : callIPFiles){
							if(conditionBean.isAllHost() || StringUtils.isNullOrBlank(conditionBean.getHostip()) || conditionBean.getHostip().equals(callIPFile.getName())) {
								moniInfoBean.getLinkedMap().put(callIPFile.getName(), statiServiceMethod(callIPFile, conditionBean));
							}
						}
						
					}
					// Only one directory can carry this machine's name, so the search stops there.
					break;
				}
			}
		}
		return moniInfoBean;
	}

	
	/**
	 * Reads the first line of the service name file inside a service directory. An IOException
	 * gives null, which makes statiServiceMethod skip that directory.
	 */
	public String getRealServiceName(String servicePath) {
		TextFileReader textFileReader = null;
		String serviceName = null;
		try {
			textFileReader = new TextFileReader(servicePath + "/" + Constant.SERVICEFILENAME);
			serviceName = textFileReader.readLine();
		} catch (IOException e) {
			serviceName = null;
		} finally {
			if(textFileReader != null) {
				textFileReader.close();
			}
		}
		return serviceName;
	}
	
	/**
	 * Builds one ServiceBean for each non-hidden entry whose name file can be read, with one
	 * MethodBean for each method subdirectory. A service with no readable methods is still added.
	 */
	private List<ServiceBean> statiServiceMethod(File file, ConditionBean conditionBean) {
		List<ServiceBean> serviceBeanList = new ArrayList<ServiceBean>();
		
		ServiceBean serviceBean = null;
		MethodBean methodBean = null;
		String realServiceName = null;
		File[] serviceFiles = null, methodFiles = null;
		if(file.isDirectory()){
			serviceFiles = file.listFiles();
			for(File serviceFile : serviceFiles) {
				if(serviceFile.isHidden()){// 过滤非服务目录
					continue;
				}
				realServiceName = getRealServiceName(serviceFile.getAbsolutePath());
				if(realServiceName != null) {
					serviceBean = new ServiceBean();
					serviceBean.setName(realServiceName);
					if(serviceFile.isDirectory()){
						methodFiles = serviceFile.listFiles();
						for(File methodFile : methodFiles){
							// An exception while reading one method's files, such as a malformed
							// line or a non-numeric time, is printed and only that method is
							// dropped; the remaining methods and services are still read.
							try {
								methodBean = statiLog(methodFile, conditionBean);
								if (methodBean != null) {
									// The service field takes the directory name, while the
									// ServiceBean's name comes from the name file, so the two can
									// differ.
									methodBean.setService(serviceFile.getName());
									methodBean.setName(methodFile.getName());
									serviceBean.getMethodList().add(methodBean);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					serviceBeanList.add(serviceBean);
				}
			}
		}
		
		return serviceBeanList;
	}
	
	
	
	/**
	 * Returns null for plain files, which keeps the service name file, listed alongside the method
	 * directories, from being read as a method. Every stat file is optional and the client or
	 * server file set is picked by the side flag. A missing file leaves its fields at their
	 * defaults, and averages are set only after all the files are read, since they depend on
	 * total, success, total response time and the non-zero minute count.
	 */
	private MethodBean statiLog(File methodFile, ConditionBean conditionBean) throws Exception{
		
		String filePath = null;
		MethodBean methodBean = null;
		if(methodFile.isDirectory()){
			methodBean = new MethodBean();
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_TOTAL.toString() : Constant.StatiType.SERVER_TOTAL.toString());
			if(new File(filePath).exists()) statiTotal(methodBean, conditionBean, filePath);
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_SUCCESS.toString() : Constant.StatiType.SERVER_SUCCESS.toString());
			if(new File(filePath).exists()) statiSuccess(methodBean, conditionBean, filePath);
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_FAILURE.toString() : Constant.StatiType.SERVER_FAILURE.toString());
			if(new File(filePath).exists()) statiFail(methodBean, conditionBean, filePath);
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_TIMEOUT.toString() : Constant.StatiType.SERVER_TIMEOUT.toString());
			if(new File(filePath).exists()) statiTimeout(methodBean, conditionBean, filePath);
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_MAX_ELAPSED.toString() : Constant.StatiType.SERVER_MAX_ELAPSED.toString());
			if(new File(filePath).exists()) statiMax_elapsed(methodBean, conditionBean, filePath);
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_MIN_ELAPSED.toString() : Constant.StatiType.SERVER_MIN_ELAPSED.toString());
			if(new File(filePath).exists()) statiMim_elapsed(methodBean, conditionBean, filePath);
			
			filePath = methodFile.getAbsolutePath() + "/" + (conditionBean.isClient() ? Constant.StatiType.CLIENT_ELAPSED.toString() : Constant.StatiType.SERVER_ELAPSED.toString());
			if(new File(filePath).exists()) statiElapsed(methodBean, conditionBean, filePath);
			
			// 计算平均响应时间和平均TPS
			setAvg(methodBean, conditionBean.getStatiTimeType());
		}
		return methodBean;
	}
	
	/**
	 * The average response time is total response time divided by successes. Each line covers one
	 * minute, so average TPS is total calls over non-zero minutes times 60 seconds: for example,
	 * 1200 calls in 10 non-zero minutes gives 1200/600 = 2.0. With no non-zero minutes, tps_a is
	 * left unchanged.
	 */
	private void setAvg(MethodBean methodBean,  StatiTimeType type) {
		methodBean.setRt_a(Utils.div(methodBean.getAllRt(), methodBean.getSuccess(), Constant.SCALE));
		long effectiveTime = methodBean.getCountNoZero() * 60L;
		if(effectiveTime != 0) {
			methodBean.setTps_a(Utils.div(methodBean.getTotal(), effectiveTime, Constant.SCALE));
		}
	}
	
	private void statiElapsed(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					methodBean.addAllRt(Double.parseDouble(line.split(" ")[1]));
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 // on_off records that the range has been entered, and flag records
						 // whether the current line is inside it.
						 on_off=true;
						 flag = true;
						methodBean.addAllRt(Double.parseDouble(line.split(" ")[1]));
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * Same scan as statiElapsed, keeping the smallest value through minRt_m.
	 */
	private void statiMim_elapsed(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					methodBean.minRt_m(Double.parseDouble(line.split(" ")[1]));
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 on_off=true;
						 flag = true;
						methodBean.minRt_m(Double.parseDouble(line.split(" ")[1]));
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * Same scan as statiElapsed, keeping the largest value through maxRt_M.
	 */
	private void statiMax_elapsed(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					methodBean.maxRt_M(Double.parseDouble(line.split(" ")[1]));
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 on_off=true;
						 flag = true;
						methodBean.maxRt_M(Double.parseDouble(line.split(" ")[1]));
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * Same scan as statiElapsed, adding timeout counts; each value is parsed as a double and cast
	 * to long, so a fraction is truncated, for example 3.7 becomes 3.
	 */
	private void statiTimeout(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					methodBean.addTimeout((long)Double.parseDouble(line.split(" ")[1]));
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 on_off=true;
						 flag = true;
						methodBean.addTimeout((long)Double.parseDouble(line.split(" ")[1]));
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * Same scan as statiTimeout, adding failure counts.
	 */
	private void statiFail(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					methodBean.addFail((long)Double.parseDouble(line.split(" ")[1]));
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 on_off=true;
						 flag = true;
						methodBean.addFail((long)Double.parseDouble(line.split(" ")[1]));
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * Same scan as statiTimeout, adding success counts.
	 */
	private void statiSuccess(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					methodBean.addSuccess((long)Double.parseDouble(line.split(" ")[1]));
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 on_off=true;
						 flag = true;
						methodBean.addSuccess((long)Double.parseDouble(line.split(" ")[1]));
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * Besides adding each minute's call count, it divides that count by 60 to get that minute's
	 * per-second TPS for the max and min: 120 calls gives 2.0. Each minute with a count above zero
	 * increments the counter that setAvg uses as the number of active minutes.
	 */
	private void statiTotal(MethodBean methodBean, ConditionBean conditionBean, String filePath) throws IOException {
		TextFileReader textFileReader = null;
		String line = null, value = null;
		double tps = 0;
		boolean flag = false, on_off=false;
		try {
			textFileReader = new TextFileReader(filePath);
			// 遍历统计信息
			while((line = textFileReader.readLine()) != null) {
				if(StatiTimeType.DAY.equals(conditionBean.getStatiTimeType())) {
					value = line.split(" ")[1];
					methodBean.addTotal((long)Double.parseDouble(value));
					tps = Utils.div(Double.parseDouble(value), 60.0, Constant.SCALE);
					methodBean.maxTps_M(tps);
					methodBean.minTps_m(tps);
					if(Double.parseDouble(value) > 0) {
						methodBean.countNoZeroIncrement();// 计数不为零(有效时间)
					}
				} else {
					// 自定义区间暂不支持跨天
					 if(checkRegion(conditionBean.getStartTime(), conditionBean.getEndTime(), line.split(" ")[0])) {
						 on_off=true;
						 flag = true;
						 value = line.split(" ")[1];
						methodBean.addTotal((long)Double.parseDouble(value));
						tps = Utils.div(Double.parseDouble(value), 60.0, Constant.SCALE);
						methodBean.maxTps_M(tps);
						methodBean.minTps_m(tps);
						if(Double.parseDouble(value) > 0) {
							methodBean.countNoZeroIncrement();// 计数不为零(有效时间)
						}
					} else {
						flag= false;
					}
					// on_off区间过滤
					 if(on_off && !flag) {
						break;
					 }
				}
			}
		} finally {
			if(textFileReader != null) textFileReader.close();
		}
	}
	/**
	 * 检查统计日期
	 */
	private File getStatiTime(String statiTime) {
		// Returns the child of BASE_PATH whose name equals statiTime exactly, or null when none
		// matches or the directory cannot be listed.
		File dayFile = null;
		File file = new File(Constant.BASE_PATH);
		File[] childFiles = file.listFiles();
		if(childFiles != null) {
			for(File childFile : childFiles){
				if(childFile.getName().equals(statiTime)) {
					dayFile = childFile;
				}
			}
		}
		return dayFile;
	}
	
	
	/**
	 * 检查时间段是否有效
	 */
	private boolean checkRegion(String startTime, String endTime, String time) {
		// Times are compared as integers, so leading zeros do not matter and the bounds are
		// inclusive: with start 930 and end 1000, "0945" passes. A blank argument gives false, and
		// non-numeric text throws NumberFormatException up to the per-method catch in
		// statiServiceMethod.
		boolean flag = false;
		// 参数检查
		if(StringUtils.isNullOrBlank(startTime) || StringUtils.isNullOrBlank(endTime) || StringUtils.isNullOrBlank(time)) {
			return false;
		}
		if(Integer.parseInt(time) >= Integer.parseInt(startTime) && Integer.parseInt(time) <= Integer.parseInt(endTime)) {
			flag = true;
		}
		return flag;
	}
	
	
	
}

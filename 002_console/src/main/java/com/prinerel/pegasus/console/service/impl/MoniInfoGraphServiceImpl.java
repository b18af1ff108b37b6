/*
 * Builds chart series of request counts, TPS and response times for one service method on one day,
 * using per-minute statistics files under Constant.BASE_PATH. The public stati* methods reuse one
 * ConditionGraphBean, set its graph type and call statistics, which turns that type into a client
 * or server StatiType and reads through statisticsBase. That path finds the day directory, walks
 * the host-IP directories around this machine's IP, matches the service and method directories,
 * and parses the file named by the StatiType into hourly or per-minute GraphInfoBean buckets.
 * Series from several hosts are merged by time node, and average TPS and response time are derived
 * from the merged lists.
 */
package com.prinerel.pegasus.console.service.impl;

import com.prinerel.orion.util.net.NetUtil;
import com.prinerel.pegasus.console.bean.ConditionGraphBaseBean;
import com.prinerel.pegasus.console.bean.ConditionGraphBean;
import com.prinerel.pegasus.console.bean.GraphInfoBean;
import com.prinerel.pegasus.console.bean.ServiceBean;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.file.TextFileReader;
import com.prinerel.pegasus.console.service.MoniInfoGraphService;
import com.prinerel.pegasus.console.util.ComparaGraphInfoBeanForListSort;
import com.prinerel.pegasus.console.util.StringUtils;
import com.prinerel.pegasus.console.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 监控信息统计
 */
public class MoniInfoGraphServiceImpl implements MoniInfoGraphService {

    /**
     * Resolved once, when the class loads. Every directory walk compares folder names against this
     * string, so the local IP decides which subtree is read: the first level under the day
     * directory for the client view, and the second level for the server view.
     */
    private static final String HOST_IP = NetUtil.getLocalHost();

    /**
     * Volatile so that the double-checked locking in getSingleInstance hands a fully built
     * instance to other threads.
     */
    private static volatile MoniInfoGraphService singleInstance = null;

    /**
     * Lock object used only by getSingleInstance.
     */
    private static final Object obj = new Object();

    /**
     * Private, so instances come only from getSingleInstance.
     */
    private MoniInfoGraphServiceImpl() {
    }

    /**
     * 获取基本图
     */
    @Override
    public Map<String, List<GraphInfoBean>> statiBase(ConditionGraphBaseBean conditionBase) {
        // Keys are the names of TOTAL, SUCCESS and FAILURE, each mapped to its own series.
        Map<String, List<GraphInfoBean>> baseMap = new HashMap<String, List<GraphInfoBean>>();

        // One condition serves all three reads. statistics overwrites its stati type on every
        // call, so only the graph type has to change between reads.
        ConditionGraphBean condition = new ConditionGraphBean(conditionBase);

        // 获取总请求
        condition.setGraphType(Constant.GraphType.TOTAL);
        baseMap.put(Constant.GraphType.TOTAL.toString(), statistics(condition));

        // 获取成功请求
        condition.setGraphType(Constant.GraphType.SUCCESS);
        baseMap.put(Constant.GraphType.SUCCESS.toString(), statistics(condition));

        // 获取失败请求
        condition.setGraphType(Constant.GraphType.FAILURE);
        baseMap.put(Constant.GraphType.FAILURE.toString(), statistics(condition));

        return baseMap;
    }

    /**
     * 获取多条TPS图形
     */
    @Override
    public Map<String, List<GraphInfoBean>> statiTps(ConditionGraphBaseBean conditionBase) {
        // All four series come from the single TOTAL read, so the files are parsed once.
        Map<String, List<GraphInfoBean>> tpsMap = new HashMap<String, List<GraphInfoBean>>();

        ConditionGraphBean condition = new ConditionGraphBean(conditionBase);

        // 获取总请求
        condition.setGraphType(Constant.GraphType.TOTAL);
        // The TOTAL beans carry value, countNoZero, tps and the tps extremes. statiTotal fills
        // these, statiAllHost sums them across hosts, and each of the four series below reads a
        // different one.
        List<GraphInfoBean> totalList = statistics(condition);

        // 获取平均TPS
        tpsMap.put(Constant.GraphType.AVG_TPS.toString(), statisticsAvg_tps(totalList, condition));

        // 最大值TPS
        tpsMap.put(Constant.GraphType.MAX_TPS.toString(), getTpsMaxOrMin(totalList, true));

        // 最小值TPS
        tpsMap.put(Constant.GraphType.MIN_TPS.toString(), getTpsMaxOrMin(totalList, false));

        // TPS
        tpsMap.put(Constant.GraphType.TPS.toString(), getTps(totalList));

        return tpsMap;
    }

    /**
     * 获取多条RT图形
     */
    @Override
    public Map<String, List<GraphInfoBean>> statiRt(ConditionGraphBaseBean conditionBase) {
        // Holds MAX_ELAPSED, MIN_ELAPSED and AVG_ELAPSED. The success series is read only to
        // divide by and is not returned itself.
        Map<String, List<GraphInfoBean>> rtMap = new HashMap<String, List<GraphInfoBean>>();

        ConditionGraphBean condition = new ConditionGraphBean(conditionBase);

        // 获取最大值
        condition.setGraphType(Constant.GraphType.MAX_ELAPSED);
        rtMap.put(Constant.GraphType.MAX_ELAPSED.toString(), statistics(condition));

        // 获取最小值
        condition.setGraphType(Constant.GraphType.MIN_ELAPSED);
        rtMap.put(Constant.GraphType.MIN_ELAPSED.toString(), statistics(condition));

        // 获取成功请求
        condition.setGraphType(Constant.GraphType.SUCCESS);
        // The graph type is still SUCCESS after this call, and statisticsAvg_elapsed reuses the
        // same condition. When all hosts are merged, statiAllHost therefore sums the elapsed
        // values per time node, just as it does for SUCCESS. Reordering these steps changes that
        // merge.
        List<GraphInfoBean> successList = statistics(condition);

        // 获取平均值
        rtMap.put(Constant.GraphType.AVG_ELAPSED.toString(),
            statisticsAvg_elapsed(successList, condition));

        return rtMap;
    }

    /**
     * Copies each bean's time node, with its tps as the value, into a fresh bean. Output has one
     * entry per input in the same order, and the input list is left untouched.
     */
    private List<GraphInfoBean> getTps(List<GraphInfoBean> totalList) {
        List<GraphInfoBean> list = new ArrayList<GraphInfoBean>(totalList.size());

        GraphInfoBean graphInfoBean = null;

        for (GraphInfoBean _graphInfoBean : totalList) {
            graphInfoBean = new GraphInfoBean();
            graphInfoBean.setTimeNode(_graphInfoBean.getTimeNode());
            graphInfoBean.setValue(_graphInfoBean.getTps());
            list.add(graphInfoBean);
        }

        return list;
    }

    /**
     * Same projection as getTps, but takes tps_M when isMax and tps_m otherwise.
     */
    private List<GraphInfoBean> getTpsMaxOrMin(List<GraphInfoBean> totalList, boolean isMax) {
        List<GraphInfoBean> list = new ArrayList<GraphInfoBean>(totalList.size());

        GraphInfoBean graphInfoBean = null;

        double value = 0;

        for (GraphInfoBean _graphInfoBean : totalList) {

            graphInfoBean = new GraphInfoBean();
            graphInfoBean.setTimeNode(_graphInfoBean.getTimeNode());

            // statiTotal feeds these fields with each minute's count divided by 60, so a minute
            // with 180 calls contributes 3.0.
            value = isMax ? _graphInfoBean.getTps_M() : _graphInfoBean.getTps_m();

            graphInfoBean.setValue(value);
            list.add(graphInfoBean);
        }

        return list;
    }

    /**
     * The unsynchronized check avoids locking once the instance exists. The second check inside
     * the lock stops two racing threads from each creating an instance.
     */
    public static MoniInfoGraphService getSingleInstance() {
        if (singleInstance == null) {
            synchronized (obj) {
                if (singleInstance == null) {
                    singleInstance = new MoniInfoGraphServiceImpl();
                }
            }
        }
        return singleInstance;
    }

    /**
     * 得到所有的HOST IP
     */
    @Override
    public List<String> getAllHostIP(String statiTime, boolean isClient) {
        // Returns an empty list when no day directory matches statiTime. For the client view it
        // lists the non-hidden entries under dayDir/HOST_IP. For the server view it lists each
        // non-hidden directory under the day directory that holds an entry named HOST_IP.
        List<String> ipList = new ArrayList<String>();

        File dateFile = getStatiTime(statiTime);

        if (dateFile != null && dateFile.isDirectory()) {
            for (File clientIP : dateFile.listFiles()) {
                if (isClient) {
                    if (HOST_IP.equals(clientIP.getName())) {
                        for (File serverIP : clientIP.listFiles()) {
                            if (!serverIP.isHidden()) {
                                ipList.add(serverIP.getName());
                            }
                        }
                    }
                } else {
                    if (!clientIP.isHidden() && clientIP.isDirectory()) {
                        for (File localIPFile : clientIP.listFiles()) {
                            if (HOST_IP.equals(localIPFile.getName())) {
                                ipList.add(clientIP.getName());
                                // One match is enough to add the peer, and the break keeps each
                                // peer IP from being listed twice.
                                break;
                            }
                        }

                    }
                }
            }
        }
        return ipList;
    }

    /**
     * 公共统计方式
     * 
     * @param condition
     */
    public List<GraphInfoBean> statistics(ConditionGraphBean condition) {
        // Stays null for any graph type other than the five handled below, such as AVG_TPS or TPS.
        // Derived series must therefore be computed by the caller, not requested here.
        List<GraphInfoBean> graphInfoBeanList = null;

        // Each branch does the same two steps. It picks the CLIENT_ or SERVER_ stati type matching
        // the graph type and isClient and stores it on the condition, where statiLog reads it to
        // choose the file name. It then reads through statisticsBase.
        if (Constant.GraphType.TOTAL.equals(condition.getGraphType())) {
            Constant.StatiType statiType = condition.isClient() ? Constant.StatiType.CLIENT_TOTAL
                : Constant.StatiType.SERVER_TOTAL;
            // The stati type is written into the shared condition and stays set after this call
            // returns, so later users of the condition see the last value written.
            condition.setStatiType(statiType);
            graphInfoBeanList = statisticsBase(condition);
        } else if (Constant.GraphType.SUCCESS.equals(condition.getGraphType())) {
            Constant.StatiType statiType = condition.isClient() ? Constant.StatiType.CLIENT_SUCCESS
                : Constant.StatiType.SERVER_SUCCESS;
            condition.setStatiType(statiType);
            graphInfoBeanList = statisticsBase(condition);
        } else if (Constant.GraphType.FAILURE.equals(condition.getGraphType())) {
            Constant.StatiType statiType = condition.isClient() ? Constant.StatiType.CLIENT_FAILURE
                : Constant.StatiType.SERVER_FAILURE;
            condition.setStatiType(statiType);
            graphInfoBeanList = statisticsBase(condition);
        } else if (Constant.GraphType.MAX_ELAPSED.equals(condition.getGraphType())) {
            Constant.StatiType statiType = condition.isClient() ? Constant.StatiType.CLIENT_MAX_ELAPSED
                : Constant.StatiType.SERVER_MAX_ELAPSED;
            condition.setStatiType(statiType);
            graphInfoBeanList = statisticsBase(condition);
        } else if (Constant.GraphType.MIN_ELAPSED.equals(condition.getGraphType())) {
            Constant.StatiType statiType = condition.isClient() ? Constant.StatiType.CLIENT_MIN_ELAPSED
                : Constant.StatiType.SERVER_MIN_ELAPSED;
            condition.setStatiType(statiType);
            graphInfoBeanList = statisticsBase(condition);
        }

        return graphInfoBeanList;
    }

    /**
     * 平均TPS的统计方式
     * 
     * @param totalList
     * @param condition
     */
    public List<GraphInfoBean> statisticsAvg_tps(List<GraphInfoBean> totalList,
            ConditionGraphBean condition) {
        // Divides each TOTAL bucket's request count by the seconds in which calls occurred, not by
        // the whole bucket length. For example, an hour with 180 requests over 2 non-zero minutes
        // gives 180 / (2 * 60) = 1.5, while the plain hourly tps from statiTotal is 180 / 3600 =
        // 0.05.
        List<GraphInfoBean> avg_tpsList = new ArrayList<GraphInfoBean>();
        GraphInfoBean graphInfoBean = null;

        long effectiveTime = 0L;
        for (GraphInfoBean total : totalList) {

            // 有效时间(秒):有调用的分钟数 * 60
            effectiveTime = total.getCountNoZero() * 60L;

            graphInfoBean = new GraphInfoBean();
            graphInfoBean.setTimeNode(total.getTimeNode());

            graphInfoBean.setValue(Utils.div(total.getValue(), effectiveTime, Constant.SCALE));
            avg_tpsList.add(graphInfoBean);
        }

        return avg_tpsList;
    }

    /**
     * 平均RT的统计方式
     * 
     * @param successList
     * @param condition
     */
    public List<GraphInfoBean> statisticsAvg_elapsed(List<GraphInfoBean> successList,
            ConditionGraphBean condition) {
        // Average response time per time node is the summed elapsed value divided by the success
        // count for the same node. For example, elapsed 900 over 30 successes gives 30.
        List<GraphInfoBean> avg_elapsedList = new ArrayList<GraphInfoBean>();
        GraphInfoBean graphInfoBean = null;
        GraphInfoBean elapsedBean = null;

        // 获取真正的耗时统计
        Constant.StatiType statiType = condition.isClient() ? Constant.StatiType.CLIENT_ELAPSED
            : Constant.StatiType.SERVER_ELAPSED;
        // Overwrites the stati type that statistics set, so statiLog now opens the elapsed file.
        // The graph type is left as the caller set it, and that type controls how statiAllHost
        // merges these values.
        condition.setStatiType(statiType);
        List<GraphInfoBean> elapsedList = statisticsBase(condition);

        // i is the current position in successList, used as a first guess for the matching
        // position in elapsedList.
        int i = 0;

        for (GraphInfoBean success : successList) {
            // When the two lists line up, the lookup hits index i at once. Otherwise
            // getGraphInfoBean falls back to a full scan by time node.
            elapsedBean = getGraphInfoBean(success.getTimeNode(), i, elapsedList);
            graphInfoBean = new GraphInfoBean();
            graphInfoBean.setTimeNode(success.getTimeNode());
            // Without an elapsed bean for this node, the output bean keeps GraphInfoBean's initial
            // value but is still added. The output therefore always has one entry per success
            // entry.
            if (elapsedBean != null) {
                graphInfoBean.setValue(Utils.div(elapsedBean.getValue(), success.getValue(), Constant.SCALE));
            }
            avg_elapsedList.add(graphInfoBean);
            i++;
        }

        return avg_elapsedList;
    }

    /**
     * 公共统计方式
     * 
     * @param condition
     */
    private List<GraphInfoBean> statisticsBase(ConditionGraphBean condition) {
        Map<String, List<GraphInfoBean>> map = null;
        List<GraphInfoBean> graphInfoBeanList = null;

        // The day directory is looked up again on every call, once for each series that statiBase
        // and statiRt build.
        File dayFile = getStatiTime(condition.getStatiTime());

        // A missing day gives an empty list, never null, so callers can iterate the result
        // directly.
        if (dayFile == null) {
            return new ArrayList<GraphInfoBean>();
        }

        // The client and server trees differ in which level holds HOST_IP. Both return a map keyed
        // by peer IP, and its values may be null when no service or method matched.
        if (condition.isClient()) {
            map = statisticsClient(dayFile, condition);
        } else {
            map = statisticsServer(dayFile, condition);
        }

        // For a single host the map may lack the key or hold null. Both cases become an empty list
        // below.
        if (condition.isAllHost()) {
            graphInfoBeanList = statiAllHost(map, condition);
        } else {
            graphInfoBeanList = map.get(condition.getHostip());
        }

        return graphInfoBeanList == null ? new ArrayList<GraphInfoBean>() : graphInfoBeanList;
    }

    /**
     * 全部HOST的统计方式
     * 
     * @param map
     * @param condition
     */
    private List<GraphInfoBean> statiAllHost(Map<String, List<GraphInfoBean>> map,
            ConditionGraphBean condition) {
        // Merges the per-host series into one by time node. How values combine depends on the
        // condition's graph type, not its stati type.
        List<GraphInfoBean> allGraphInfoBeanList = null;
        boolean flag = false;
        boolean sort = false;

        // The first non-null host list becomes the accumulator and is modified in place, so the
        // returned list is that host's own list object. Null values met before it are skipped by
        // the same check. HashMap iteration order decides which host supplies the accumulator.
        for (Map.Entry<String, List<GraphInfoBean>> entry : map.entrySet()) {
            if (allGraphInfoBeanList == null) {
                allGraphInfoBeanList = entry.getValue();
                continue;
            }

            if (entry.getValue() != null) {
                for (GraphInfoBean _graphInfoBean : entry.getValue()) {
                    flag = false;
                    // Each incoming bean is matched by a linear scan over the accumulator, and the
                    // scan stops at the first equal time node.
                    for (GraphInfoBean allGraphInfoBean : allGraphInfoBeanList) {
                        if (_graphInfoBean.getTimeNode().equals(allGraphInfoBean.getTimeNode())) {
                            flag = true;

                            // Counts are added. For TOTAL, the non-zero minute counts and tps are
                            // also summed, while tps_M and tps_m go through maxTps_M and minTps_m
                            // instead of being added.
                            if (Constant.GraphType.TOTAL.equals(condition.getGraphType())
                                    || Constant.GraphType.SUCCESS.equals(condition.getGraphType())
                                    || Constant.GraphType.FAILURE.equals(condition.getGraphType())) {
                                allGraphInfoBean.addValue(_graphInfoBean.getValue());

                                if (Constant.GraphType.TOTAL.equals(condition.getGraphType())) {
                                    allGraphInfoBean.setCountNoZero(allGraphInfoBean
                                        .getCountNoZero() + _graphInfoBean.getCountNoZero());
                                    allGraphInfoBean.maxTps_M(_graphInfoBean.getTps_M());
                                    allGraphInfoBean.minTps_m(_graphInfoBean.getTps_m());
                                    allGraphInfoBean.setTps(allGraphInfoBean.getTps()
                                            + _graphInfoBean.getTps());
                                }

                            }

                            // Elapsed extremes combine through maxValue and minValue. SUCCESS left
                            // on the condition during statisticsAvg_elapsed falls into the summing
                            // branch above instead.
                            if (Constant.GraphType.MAX_ELAPSED.equals(condition.getGraphType())) {
                                allGraphInfoBean.maxValue(_graphInfoBean.getValue());
                            }
                            if (Constant.GraphType.MIN_ELAPSED.equals(condition.getGraphType())) {
                                allGraphInfoBean.minValue(_graphInfoBean.getValue());
                            }

                            break;
                        }
                    }

                    // A time node found only in this host's list is appended as that host's own
                    // bean object. That breaks the time order, so the list is flagged for sorting.
                    if (!flag) {
                        sort = true;
                        allGraphInfoBeanList.add(_graphInfoBean);
                    }
                }
            }
        }

        // When every node already existed, sorting is skipped and the first host's file order is
        // kept. The comparator is set to column 1 before use.
        if (sort) {
            ComparaGraphInfoBeanForListSort comparator = new ComparaGraphInfoBeanForListSort();
            comparator.setColumn1(1);
            Collections.sort(allGraphInfoBeanList, comparator);
        }

        // Null when the map is empty or all its values are null; statisticsBase turns that into an
        // empty list.
        return allGraphInfoBeanList;
    }

    /**
     * Finds the bean with the given time node. It tries position i first as a shortcut, then scans
     * from the start, and returns null when no bean has that node.
     */
    private GraphInfoBean getGraphInfoBean(String timeNode, int i,
            List<GraphInfoBean> graphInfoList) {
        GraphInfoBean graphInfoBean = null;

        if (i < graphInfoList.size()) {
            graphInfoBean = graphInfoList.get(i);

            if (timeNode.equals(graphInfoBean.getTimeNode())) {
                return graphInfoBean;
            }
            // Reset so that a miss at position i cannot be returned when the scan below also finds
            // nothing.
            graphInfoBean = null;
        }

        // The scan takes the first match, so with duplicate time nodes the earliest wins.
        for (GraphInfoBean graphInfo : graphInfoList) {
            if (timeNode.equals(graphInfo.getTimeNode())) {
                graphInfoBean = graphInfo;
                break;
            }
        }

        return graphInfoBean;
    }

    /**
     * 服务端统计
     * 
     * @param dayFile
     * @param condition
     */
    private Map<String, List<GraphInfoBean>> statisticsServer(File dayFile,
            ConditionGraphBean condition) {
        // Server view: takes each peer directory under the day directory (all of them, or only the
        // one named by the condition's host IP). It looks one level down for an entry named
        // HOST_IP, reads service statistics from there and keys the result by the peer directory's
        // name.
        Map<String, List<GraphInfoBean>> map = new HashMap<String, List<GraphInfoBean>>();
        List<GraphInfoBean> graphInfoBeanList = null;

        File[] localIPFiles = null;

        // A null from listFiles, when the day entry cannot be listed, skips the walk and leaves an
        // empty map.
        File[] childFiles = dayFile.listFiles();

        if (childFiles != null) {
            for (File childFile : childFiles) {// 得到所有的HOST IP
                if (condition.isAllHost() || childFile.getName().equals(condition.getHostip())) {// 得到用户选择的HOST
                    localIPFiles = childFile.listFiles();
                    if (localIPFiles != null) {

                        for (File localIPFile : localIPFiles) {
                            if (HOST_IP.equals(localIPFile.getName())) {
                                graphInfoBeanList = statiServiceMethod(localIPFile, condition);
                                // The stored list may be null when no service or method under this
                                // peer matched.
                                map.put(childFile.getName(), graphInfoBeanList);
                            }
                        }

                    }
                }
            }

        }

        return map;
    }

    /**
     * 客户端统计
     * 
     * @param dayFile
     * @param condition
     */
    private Map<String, List<GraphInfoBean>> statisticsClient(File dayFile,
            ConditionGraphBean condition) {
        // Client view: the first level under the day directory is this host's IP. Each directory
        // below it is a called peer, selected as all peers or only the condition's host IP, and
        // keyed by that peer's name.
        Map<String, List<GraphInfoBean>> map = new HashMap<String, List<GraphInfoBean>>();
        List<GraphInfoBean> graphInfoBeanList = null;

        File[] callIPFiles = null;

        File[] childFiles = dayFile.listFiles();

        if (childFiles != null) {
            for (File childFile : childFiles) {
                if (HOST_IP.equals(childFile.getName())) {// 得到本机Host IP
                    callIPFiles = childFile.listFiles();
                    if (callIPFiles != null) {
                        for (File callIPFile : callIPFiles) {
                            if (condition.isAllHost() || callIPFile.getName().equals(condition.getHostip())) {// 得到所有的调用方,和条件中选择的调用方。
                                graphInfoBeanList = statiServiceMethod(callIPFile, condition);
                                map.put(callIPFile.getName(), graphInfoBeanList);
                            }
                        }
                    }

                    // Only one entry can carry this host's name, so the walk stops once it has
                    // been handled.
                    break;
                }
            }
        }
        return map;
    }

    /**
     * 得到真正的服务名称
     * 
     * @param servicePath
     */
    public String getRealServiceName(String servicePath) {
        // Reads the first line of the file Constant.SERVICEFILENAME inside the service directory.
        // Services are matched on this stored name, never on the directory name.
        TextFileReader textFileReader = null;
        String serviceName = null;
        try {
            textFileReader = new TextFileReader(servicePath + "/"
                    + Constant.SERVICEFILENAME);
            serviceName = textFileReader.readLine();
        } catch (IOException e) {
            serviceName = null;
        } finally {
            // The reader is closed whether or not reading succeeded, and stays null when its
            // constructor threw.
            if (textFileReader != null) {
                textFileReader.close();
            }
        }

        return serviceName;
    }

    /**
     * 服务、方法名称的统计
     * 
     * @param file
     * @param condition
     */
    private List<GraphInfoBean> statiServiceMethod(File file, ConditionGraphBean condition) {
        ServiceBean serviceBean = null;
        String realServiceName = null;
        List<GraphInfoBean> graphInfoBeanList = null;

        File[] methodFiles = null;

        // Walks serviceDir/methodDir under the given peer directory. A service matches when its
        // stored name equals the condition's real service name; a method matches when its
        // directory name equals the condition's method name. Returns null when nothing matches.
        if (file.isDirectory()) {
            File[] serviceFiles = file.listFiles();
            for (File serviceFile : serviceFiles) {// 得到所有的服务
                if (!serviceFile.isHidden()) {
                    realServiceName = getRealServiceName(serviceFile.getAbsolutePath());// 得到真正的服务名称
                    // The null check skips services whose name file could not be read.
                    if (realServiceName != null && realServiceName.equals(condition.getRealServiceName())) {// 得到正确的选择的服务名称
                        serviceBean = new ServiceBean();
                        serviceBean.setName(realServiceName);
                        if (serviceFile.isDirectory()) {
                            methodFiles = serviceFile.listFiles();
                            for (File methodFile : methodFiles) {
                                // 得到选择的目标调用方法
                                if (methodFile.getName().equals(condition.getMethodName())) {
                                    // A failure while parsing a method's file is printed and
                                    // swallowed, and the list keeps its previous value, null
                                    // unless an earlier match was read. Each later match
                                    // overwrites the list, so the last one read is returned.
                                    try {
                                        graphInfoBeanList = statiLog(methodFile, condition);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        return graphInfoBeanList;
    }

    private List<GraphInfoBean> statiLog(File methodFile, ConditionGraphBean condition)
            throws Exception {
        String filePath = null;
        // Returns null, not an empty list, in three cases: the method path is not a directory, the
        // stati type matches no branch, or the target file does not exist.
        List<GraphInfoBean> methodBeanlist = null;

        if (methodFile.isDirectory()) {

            // Client and server types share each branch, and the file name is then rebuilt from
            // isClient. The file opened therefore follows isClient even if the stored stati type
            // belongs to the other side.
            if (Constant.StatiType.CLIENT_TOTAL.equals(condition.getStatiType())
                    || Constant.StatiType.SERVER_TOTAL.equals(condition.getStatiType())) {// 总请求

                filePath = methodFile.getAbsolutePath()
                        + "/"
                        + (condition.isClient() ? Constant.StatiType.CLIENT_TOTAL.toString()
                            : Constant.StatiType.SERVER_TOTAL.toString());
                if (new File(filePath).exists()) {
                    methodBeanlist = statiTotal(condition, filePath);
                }
            } else if (Constant.StatiType.CLIENT_SUCCESS.equals(condition.getStatiType())
                       || Constant.StatiType.SERVER_SUCCESS.equals(condition.getStatiType())) {// 成功请求
                filePath = methodFile.getAbsolutePath()
                        + "/"
                        + (condition.isClient() ? Constant.StatiType.CLIENT_SUCCESS.toString()
                            : Constant.StatiType.SERVER_SUCCESS.toString());
                if (new File(filePath).exists()) {
                    methodBeanlist = statiSuccess(condition, filePath);
                }
            } else if (Constant.StatiType.CLIENT_FAILURE.equals(condition.getStatiType())
                       || Constant.StatiType.SERVER_FAILURE.equals(condition.getStatiType())) {// 失败请求
                filePath = methodFile.getAbsolutePath()
                        + "/"
                        + (condition.isClient() ? Constant.StatiType.CLIENT_FAILURE.toString()
                            : Constant.StatiType.SERVER_FAILURE.toString());
                if (new File(filePath).exists()) {
                    methodBeanlist = statiFail(condition, filePath);
                }
            } else if (Constant.StatiType.CLIENT_MAX_ELAPSED.equals(condition.getStatiType())
                       || Constant.StatiType.SERVER_MAX_ELAPSED.equals(condition.getStatiType())) {// 最大耗时
                filePath = methodFile.getAbsolutePath()
                        + "/"
                        + (condition.isClient() ? Constant.StatiType.CLIENT_MAX_ELAPSED.toString()
                            : Constant.StatiType.SERVER_MAX_ELAPSED.toString());
                if (new File(filePath).exists()) {
                    methodBeanlist = statiMax_elapsed(condition, filePath);
                }

            } else if (Constant.StatiType.CLIENT_MIN_ELAPSED.equals(condition.getStatiType())
                       || Constant.StatiType.SERVER_MIN_ELAPSED.equals(condition.getStatiType())) {// 最小耗时
                filePath = methodFile.getAbsolutePath()
                        + "/"
                        + (condition.isClient() ? Constant.StatiType.CLIENT_MIN_ELAPSED.toString()
                            : Constant.StatiType.SERVER_MIN_ELAPSED.toString());
                if (new File(filePath).exists()) {
                    methodBeanlist = statiMim_elapsed(condition, filePath);
                }

            } else if (Constant.StatiType.CLIENT_ELAPSED.equals(condition.getStatiType())
                       || Constant.StatiType.SERVER_ELAPSED.equals(condition.getStatiType())) {// 获取耗时
                filePath = methodFile.getAbsolutePath()
                        + "/"
                        + (condition.isClient() ? Constant.StatiType.CLIENT_ELAPSED.toString()
                            : Constant.StatiType.SERVER_ELAPSED.toString());
                if (new File(filePath).exists()) {
                    methodBeanlist = statiElapsed(condition, filePath);
                }
            }
        }

        return methodBeanlist;
    }

    /**
     * 耗时统计
     * 
     * @param condition
     * @param filePath
     */
    private List<GraphInfoBean> statiElapsed(ConditionGraphBean condition, String filePath)
            throws IOException {

        // Lines have the form "<time> <value>", split on a single space. DAY_HOUR sums consecutive
        // lines of the same hour into one bean, DAY_MIN makes one bean per line, and REGION_MIN
        // keeps only lines whose time lies between startTime and endTime.
        List<GraphInfoBean> methodBeanlist = new ArrayList<GraphInfoBean>();

        TextFileReader textFileReader = null;

        String[] array = null;
        String line = null;
        double value = 0;
        String timeNode = null;
        GraphInfoBean graphInfoBean = null;

        boolean flag = false;
        boolean on_off = false;

        try {
            textFileReader = new TextFileReader(filePath);

            while ((line = textFileReader.readLine()) != null) {
                array = line.split(" ");

                // A line without a space or with a non-numeric value throws here. The exception
                // leaves this method and is printed in statiServiceMethod, so the whole series for
                // that method is lost.
                value = Double.parseDouble(array[1]);

                if (Constant.GraphStatiTimeType.DAY_HOUR.equals(condition.getType())) {
                    // The hour bucket is the first two characters of the time plus ":00"; for
                    // example "0930" gives "09:00".
                    timeNode = array[0].substring(0, 2) + ":00";// 得到时间节点

                    // Only the previous bucket is compared, so lines must be in time order. An
                    // hour that reappears after a different one starts a second bean with the same
                    // time node instead of merging.
                    if (graphInfoBean == null || !timeNode.equals(graphInfoBean.getTimeNode())) {
                        // 如果GraphInfoBean为空,或GraphInfoBean的时间点和临时时间点不一样，重新初始化
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        methodBeanlist.add(graphInfoBean);
                    }

                    graphInfoBean.addValue(value);

                }

                if (Constant.GraphStatiTimeType.DAY_MIN.equals(condition.getType())) {
                    // getMinutesTime inserts a colon after the first two characters, so "0930"
                    // becomes "09:30".
                    timeNode = getMinutesTime(array[0]);

                    // 得到GraphInfoBean
                    graphInfoBean = new GraphInfoBean();
                    graphInfoBean.setMethodName(condition.getMethodName());
                    graphInfoBean.setServiceName(condition.getRealServiceName());
                    graphInfoBean.setTimeNode(timeNode);
                    graphInfoBean.addValue(value);

                    // 添加到返回集合中
                    methodBeanlist.add(graphInfoBean);
                }

                if (Constant.GraphStatiTimeType.REGION_MIN.equals(condition.getType())) {
                    // checkRegion compares the times as integers, inclusive at both ends.
                    if (checkRegion(condition.getStartTime(), condition.getEndTime(), array[0])) {
                        on_off = true;
                        flag = true;

                        timeNode = getMinutesTime(array[0]);

                        // 得到GraphInfoBean
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        graphInfoBean.addValue(value);

                        // 添加到返回集合中
                        methodBeanlist.add(graphInfoBean);
                    } else {
                        flag = false;
                    }

                    // on_off records that the region has been entered. After that, the first line
                    // outside the region ends the read, so the file must be sorted ascending by
                    // time; lines before the region are skipped without stopping.
                    if (on_off) {
                        if (!flag) {
                            break;
                        }
                    }

                }

            }
        } finally {
            // 关闭流
            if (textFileReader != null) {
                // The close in finally also runs when parsing throws, so the file is released
                // before the exception propagates.
                textFileReader.close();
                textFileReader = null;
            }
        }

        return methodBeanlist;
    }

    /**
     * Needs at least two characters. The rest of the string is kept unchanged, so "0930" gives
     * "09:30" and "093015" gives "09:3015".
     */
    private String getMinutesTime(String time) {
        return time.substring(0, 2) + ":" + time.substring(2);
    }

    /**
     * 最小耗时统计
     * 
     * @param condition
     * @param filePath
     */
    private List<GraphInfoBean> statiMim_elapsed(ConditionGraphBean condition, String filePath)
            throws IOException {

        // Same parsing, bucketing and region stop as statiElapsed, but each value goes through
        // minValue instead of addValue, including the single value of a fresh DAY_MIN or
        // REGION_MIN bean.
        List<GraphInfoBean> methodBeanlist = new ArrayList<GraphInfoBean>();

        TextFileReader textFileReader = null;

        String[] array = null;
        String line = null;
        double value = 0;
        String timeNode = null;
        GraphInfoBean graphInfoBean = null;

        boolean flag = false;
        boolean on_off = false;

        try {
            textFileReader = new TextFileReader(filePath);

            while ((line = textFileReader.readLine()) != null) {
                array = line.split(" ");

                value = Double.parseDouble(array[1]);

                // An hour bucket receives one minValue call per line of that hour, in file order.
                if (Constant.GraphStatiTimeType.DAY_HOUR.equals(condition.getType())) {
                    timeNode = array[0].substring(0, 2) + ":00";// 得到时间节点

                    if (graphInfoBean == null || !timeNode.equals(graphInfoBean.getTimeNode())) {
                        // 如果GraphInfoBean为空,或GraphInfoBean的时间点和临时时间点不一样，重新初始化
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        methodBeanlist.add(graphInfoBean);
                    }

                    graphInfoBean.minValue(value);

                }

                if (Constant.GraphStatiTimeType.DAY_MIN.equals(condition.getType())) {
                    timeNode = getMinutesTime(array[0]);

                    // 得到GraphInfoBean
                    graphInfoBean = new GraphInfoBean();
                    graphInfoBean.setMethodName(condition.getMethodName());
                    graphInfoBean.setServiceName(condition.getRealServiceName());
                    graphInfoBean.setTimeNode(timeNode);
                    graphInfoBean.minValue(value);

                    // 添加到返回集合中
                    methodBeanlist.add(graphInfoBean);
                }

                if (Constant.GraphStatiTimeType.REGION_MIN.equals(condition.getType())) {
                    if (checkRegion(condition.getStartTime(), condition.getEndTime(), array[0])) {
                        on_off = true;
                        flag = true;

                        timeNode = getMinutesTime(array[0]);

                        // 得到GraphInfoBean
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        graphInfoBean.minValue(value);

                        // 添加到返回集合中
                        methodBeanlist.add(graphInfoBean);
                    } else {
                        flag = false;
                    }

                    if (on_off) {
                        if (!flag) {
                            break;
                        }
                    }

                }

            }
        } finally {
            // 关闭流
            if (textFileReader != null) {
                textFileReader.close();
                textFileReader = null;
            }
        }

        return methodBeanlist;
    }

    /**
     * 最大耗时统计
     * 
     * @param condition
     * @param filePath
     */
    private List<GraphInfoBean> statiMax_elapsed(ConditionGraphBean condition, String filePath)
            throws IOException {
        // Mirrors statiMim_elapsed with maxValue in place of minValue. The hour, minute and region
        // rules are the same as in statiElapsed.
        List<GraphInfoBean> methodBeanlist = new ArrayList<GraphInfoBean>();

        TextFileReader textFileReader = null;

        String[] array = null;
        String line = null;
        double value = 0;
        String timeNode = null;
        GraphInfoBean graphInfoBean = null;

        boolean flag = false;
        boolean on_off = false;

        try {
            textFileReader = new TextFileReader(filePath);

            while ((line = textFileReader.readLine()) != null) {
                array = line.split(" ");

                value = Double.parseDouble(array[1]);

                if (Constant.GraphStatiTimeType.DAY_HOUR.equals(condition.getType())) {
                    timeNode = array[0].substring(0, 2) + ":00";// 得到时间节点

                    if (graphInfoBean == null || !timeNode.equals(graphInfoBean.getTimeNode())) {
                        // 如果GraphInfoBean为空,或GraphInfoBean的时间点和临时时间点不一样，重新初始化
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        methodBeanlist.add(graphInfoBean);
                    }

                    graphInfoBean.maxValue(value);

                }

                if (Constant.GraphStatiTimeType.DAY_MIN.equals(condition.getType())) {
                    timeNode = getMinutesTime(array[0]);

                    // 得到GraphInfoBean
                    graphInfoBean = new GraphInfoBean();
                    graphInfoBean.setMethodName(condition.getMethodName());
                    graphInfoBean.setServiceName(condition.getRealServiceName());
                    graphInfoBean.setTimeNode(timeNode);
                    graphInfoBean.maxValue(value);

                    // 添加到返回集合中
                    methodBeanlist.add(graphInfoBean);
                }

                if (Constant.GraphStatiTimeType.REGION_MIN.equals(condition.getType())) {
                    if (checkRegion(condition.getStartTime(), condition.getEndTime(), array[0])) {
                        on_off = true;
                        flag = true;

                        timeNode = getMinutesTime(array[0]);

                        // 得到GraphInfoBean
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        graphInfoBean.maxValue(value);

                        // 添加到返回集合中
                        methodBeanlist.add(graphInfoBean);
                    } else {
                        flag = false;
                    }
                    // Same stop rule as statiElapsed: after an in-range line, the first
                    // out-of-range line ends the read.
                    if (on_off) {
                        if (!flag) {
                            break;
                        }
                    }
                }

            }
        } finally {
            // 关闭流
            if (textFileReader != null) {
                textFileReader.close();
                textFileReader = null;
            }
        }

        return methodBeanlist;
    }

    /**
     * 失败请求统计
     * 
     * @param condition
     * @param filePath
     */
    private List<GraphInfoBean> statiFail(ConditionGraphBean condition, String filePath)
            throws IOException {

        // Hourly buckets sum the failure counts of their minutes. DAY_MIN and REGION_MIN store
        // each minute's count directly with setValue.
        List<GraphInfoBean> methodBeanlist = new ArrayList<GraphInfoBean>();

        TextFileReader textFileReader = null;

        String[] array = null;
        String line = null;
        double value = 0;
        String timeNode = null;
        GraphInfoBean graphInfoBean = null;

        boolean flag = false;
        boolean on_off = false;

        try {
            textFileReader = new TextFileReader(filePath);

            while ((line = textFileReader.readLine()) != null) {
                array = line.split(" ");

                value = Double.parseDouble(array[1]);

                if (Constant.GraphStatiTimeType.DAY_HOUR.equals(condition.getType())) {
                    timeNode = array[0].substring(0, 2) + ":00";// 得到时间节点

                    if (graphInfoBean == null || !timeNode.equals(graphInfoBean.getTimeNode())) {
                        // 如果GraphInfoBean为空,或GraphInfoBean的时间点和临时时间点不一样，重新初始化
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        methodBeanlist.add(graphInfoBean);
                    }

                    graphInfoBean.addValue(value);

                }

                if (Constant.GraphStatiTimeType.DAY_MIN.equals(condition.getType())) {
                    timeNode = getMinutesTime(array[0]);

                    // 得到GraphInfoBean
                    graphInfoBean = new GraphInfoBean();
                    graphInfoBean.setMethodName(condition.getMethodName());
                    graphInfoBean.setServiceName(condition.getRealServiceName());
                    graphInfoBean.setTimeNode(timeNode);
                    graphInfoBean.setValue(value);

                    // 添加到返回集合中
                    methodBeanlist.add(graphInfoBean);
                }

                if (Constant.GraphStatiTimeType.REGION_MIN.equals(condition.getType())) {
                    if (checkRegion(condition.getStartTime(), condition.getEndTime(), array[0])) {
                        on_off = true;
                        flag = true;

                        timeNode = getMinutesTime(array[0]);

                        // 得到GraphInfoBean
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        graphInfoBean.setValue(value);

                        // 添加到返回集合中
                        methodBeanlist.add(graphInfoBean);
                    } else {
                        flag = false;
                    }
                    if (on_off) {
                        if (!flag) {
                            break;
                        }
                    }
                }

            }
        } finally {
            // 关闭流
            if (textFileReader != null) {
                textFileReader.close();
                textFileReader = null;
            }
        }

        return methodBeanlist;
    }

    /**
     * 成功请求的统计
     * 
     * @param condition
     * @param filePath
     */
    private List<GraphInfoBean> statiSuccess(ConditionGraphBean condition, String filePath)
            throws IOException {

        // Built like statiFail but reads the success-count file. statisticsAvg_elapsed also uses
        // its result as the divisor, matched by time node.
        List<GraphInfoBean> methodBeanlist = new ArrayList<GraphInfoBean>();

        TextFileReader textFileReader = null;

        String[] array = null;
        String line = null;
        double value = 0;
        String timeNode = null;
        GraphInfoBean graphInfoBean = null;

        boolean flag = false;
        boolean on_off = false;

        try {
            textFileReader = new TextFileReader(filePath);

            while ((line = textFileReader.readLine()) != null) {
                array = line.split(" ");

                value = Double.parseDouble(array[1]);

                if (Constant.GraphStatiTimeType.DAY_HOUR.equals(condition.getType())) {
                    timeNode = array[0].substring(0, 2) + ":00";// 得到时间节点

                    if (graphInfoBean == null || !timeNode.equals(graphInfoBean.getTimeNode())) {
                        // 如果GraphInfoBean为空,或GraphInfoBean的时间点和临时时间点不一样，重新初始化
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        methodBeanlist.add(graphInfoBean);
                    }

                    graphInfoBean.addValue(value);

                }

                if (Constant.GraphStatiTimeType.DAY_MIN.equals(condition.getType())) {
                    timeNode = getMinutesTime(array[0]);

                    // 得到GraphInfoBean
                    graphInfoBean = new GraphInfoBean();
                    graphInfoBean.setMethodName(condition.getMethodName());
                    graphInfoBean.setServiceName(condition.getRealServiceName());
                    graphInfoBean.setTimeNode(timeNode);
                    graphInfoBean.setValue(value);

                    // 添加到返回集合中
                    methodBeanlist.add(graphInfoBean);
                }

                if (Constant.GraphStatiTimeType.REGION_MIN.equals(condition.getType())) {
                    if (checkRegion(condition.getStartTime(), condition.getEndTime(), array[0])) {
                        on_off = true;
                        flag = true;

                        timeNode = getMinutesTime(array[0]);

                        // 得到GraphInfoBean
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        graphInfoBean.setValue(value);

                        // 添加到返回集合中
                        methodBeanlist.add(graphInfoBean);
                    } else {
                        flag = false;
                    }
                    if (on_off) {
                        if (!flag) {
                            break;
                        }
                    }
                }

            }
        } finally {
            // 关闭流
            if (textFileReader != null) {
                textFileReader.close();
                textFileReader = null;
            }
        }

        return methodBeanlist;
    }

    /**
     * 总请求的统计
     * 
     * @param condition
     * @param filePath
     */
    private List<GraphInfoBean> statiTotal(ConditionGraphBean condition, String filePath)
            throws IOException {

        // Built like statiSuccess, but also derives per-second rates and counts the non-zero
        // minutes that statiTps and statisticsAvg_tps read.
        List<GraphInfoBean> methodBeanlist = new ArrayList<GraphInfoBean>();
        TextFileReader textFileReader = null;

        String[] array = null;
        String line = null;
        double value = 0;
        String timeNode = null;
        GraphInfoBean graphInfoBean = null;

        boolean flag = false;
        boolean on_off = false;

        try {
            textFileReader = new TextFileReader(filePath);

            while ((line = textFileReader.readLine()) != null) {
                array = line.split(" ");

                value = Double.parseDouble(array[1]);

                double tps = 0;

                // Each line holds one minute's request count, so dividing by 60 gives that
                // minute's requests per second; for example, 120 requests gives 2.0.
                tps = Utils.div(value, 60.0, Constant.SCALE);

                if (Constant.GraphStatiTimeType.DAY_HOUR.equals(condition.getType())) {
                    timeNode = array[0].substring(0, 2) + ":00";// 得到时间节点

                    if (graphInfoBean == null || !timeNode.equals(graphInfoBean.getTimeNode())) {
                        // 如果GraphInfoBean为空,或GraphInfoBean的时间点和临时时间点不一样，重新初始化
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        methodBeanlist.add(graphInfoBean);
                    }

                    // Each minute's rate is passed to both maxTps_M and minTps_m, so the hour
                    // bucket sees every per-minute rate.
                    graphInfoBean.maxTps_M(tps);
                    graphInfoBean.minTps_m(tps);
                    // getValue does not yet include this line, because addValue runs next, so
                    // value is added inside the division. After lines of 60 and 120 in the same
                    // hour, tps is (60 + 120) / 3600 = 0.05 and value is 180.
                    graphInfoBean.setTps(Utils.div(graphInfoBean.getValue() + value, 3600.0, Constant.SCALE));// 整点的TPS: 该小时的总请求 / 3600秒
                    graphInfoBean.addValue(value);
                    // Only minutes with calls are counted. statisticsAvg_tps multiplies this count
                    // by 60 to get its divisor in seconds.
                    if (value > 0) {
                        graphInfoBean.countNoZeroIncrement();
                    }

                }

                if (Constant.GraphStatiTimeType.DAY_MIN.equals(condition.getType())) {
                    timeNode = getMinutesTime(array[0]);

                    // 得到GraphInfoBean
                    graphInfoBean = new GraphInfoBean();
                    graphInfoBean.setMethodName(condition.getMethodName());
                    graphInfoBean.setServiceName(condition.getRealServiceName());
                    graphInfoBean.setTimeNode(timeNode);
                    graphInfoBean.setValue(value);
                    graphInfoBean.maxTps_M(tps);
                    graphInfoBean.minTps_m(tps);
                    // In minute mode, value, tps and both extremes all describe the same single
                    // minute.
                    graphInfoBean.setTps(tps);

                    if (value > 0) {
                        graphInfoBean.countNoZeroIncrement();
                    }

                    // 添加到返回集合中
                    methodBeanlist.add(graphInfoBean);
                }

                // Same region rule as statiElapsed. The region is applied before merging, so hosts
                // only contribute minutes inside the region.
                if (Constant.GraphStatiTimeType.REGION_MIN.equals(condition.getType())) {
                    if (checkRegion(condition.getStartTime(), condition.getEndTime(), array[0])) {
                        on_off = true;
                        flag = true;

                        timeNode = getMinutesTime(array[0]);

                        // 得到GraphInfoBean
                        graphInfoBean = new GraphInfoBean();
                        graphInfoBean.setMethodName(condition.getMethodName());
                        graphInfoBean.setServiceName(condition.getRealServiceName());
                        graphInfoBean.setTimeNode(timeNode);
                        graphInfoBean.setValue(value);
                        graphInfoBean.maxTps_M(tps);
                        graphInfoBean.minTps_m(tps);
                        graphInfoBean.setTps(tps);

                        if (value > 0) {
                            graphInfoBean.countNoZeroIncrement();
                        }

                        // 添加到返回集合中
                        methodBeanlist.add(graphInfoBean);
                    } else {
                        flag = false;
                    }
                    if (on_off) {
                        if (!flag) {
                            break;
                        }
                    }
                }

            }

        } finally {
            // 关闭流
            if (textFileReader != null) {
                textFileReader.close();
                textFileReader = null;
            }
        }

        return methodBeanlist;
    }

    /**
     * 得到统计时间
     * 
     * @param statiTime
     */
    private File getStatiTime(String statiTime) {
        File dayFile = null;

        // Lists the entries directly under Constant.BASE_PATH and returns the one whose name
        // equals statiTime. Returns null when no entry matches or BASE_PATH cannot be listed, and
        // does not check that the match is a directory.
        File file = new File(Constant.BASE_PATH);

        File[] childFiles = file.listFiles();

        if (childFiles != null) {
            // There is no break, so scanning continues after a match and the last matching entry
            // is kept.
            for (File childFile : childFiles) {
                // 得到选择的日期时间
                if (childFile.getName().equals(statiTime)) {
                    dayFile = childFile;
                }
            }
        }

        return dayFile;
    }

    /**
     * 检查日期区域
     * 
     * @param startTime
     * @param endTime
     * @param time
     */
    private boolean checkRegion(String startTime, String endTime, String time) {
        // Returns false when any of the three strings is null or blank. Otherwise it parses all
        // three as decimal integers and tests start <= time <= end. With start "0900" and end
        // "0915", "0900", "0905" and "0915" pass and "0916" fails.
        boolean flag = false;

        if (StringUtils.isNullOrBlank(startTime) || StringUtils.isNullOrBlank(endTime)
                || StringUtils.isNullOrBlank(time)) {
            return false;
        }

        // Integer comparison drops leading zeros, so "0905" and "905" compare equal. A non-numeric
        // string throws NumberFormatException, which reaches statiServiceMethod and is printed
        // there.
        if (Integer.parseInt(time) >= Integer.parseInt(startTime)
                && Integer.parseInt(time) <= Integer.parseInt(endTime)) {
            flag = true;
        }

        return flag;
    }

}

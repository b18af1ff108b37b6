/*
 * Collects per-key call statistics and recent exceptions in static, process-wide maps keyed by
 * Statistics (service, method, client and server IP, client or server side), and reports them to a
 * storage service. Callers feed data through the add methods, doWithElapsed and removeSuccess,
 * which each take the striped lock for their key before touching that key's eight-slot counter
 * array. A scheduled task started in the static initializer runs send() every 60 seconds. It
 * snapshots and zeroes the counters under the same locks, derives the average, and passes the
 * values and the pending exceptions to the storage service. Sequence-keyed LRU caches keep one
 * server request from being counted twice as total, success or failure.
 */
package com.prinerel.pegasus.console.listener;

import com.prinerel.orion.util.collection.LRUCache;
import com.prinerel.pegasus.common.thread.PegasusThreadFactory;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.service.MoniInfoStoService;
import com.prinerel.pegasus.console.service.impl.MoniInfoStoServiceImpl;
import com.prinerel.pegasus.console.util.DateUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据统计与存储列表
 * 
 */
public class StatisticsContext {

	/**
	 * getStackTrace swaps these characters for their HTML forms so a trace keeps its line breaks
	 * and indents when shown as markup.
	 */
	private static final String NEWLINE = "\n";
	private static final String TAB = "\t";
	private static final String HTML_NEWLINE = "<br/>";
	private static final String HTML_NBSP = "&nbsp;&nbsp;";
	private static final Logger logger = LoggerFactory.getLogger(StatisticsContext.class);

	/** 推送线程池前缀 */
	private static final String SEND_STATISTICS_THREAD_PREFIX = "PegasusMonitorSendTimer";
	/** 监控数据上报间隔（毫秒） */
	private static final long MONITOR_INTERVAL = 60000;
	/** 内存保存的异常条目数目控制在N条最新 */
	private static final int IN_MEMORY_ERROR_MAX_COUNTS = 10;
	/** 内存保存的需发送异常条目数目控制在N条最新 */
	private static final int TRANSIENTEXCEPTIONS_IN_MEMORY_ERROR_MAX_COUNTS = 1000;
	/** 统计每个SERVICE METHOD 客户端和服务端: total,success,failure,elapsed, max elapsed, min elapsed, avg elapsed, timeout size */
	private static final int STATISTICS_ARRAY_COUNTS = 8;

	/** 异步发送监控数据线程池 */
	private static final ScheduledExecutorService scheduledExecutorService = Executors
			.newScheduledThreadPool(3, new PegasusThreadFactory(SEND_STATISTICS_THREAD_PREFIX));
	/** 统计维度数组 */
	private static ConcurrentMap<Statistics, AtomicLong[]> statisticsMaps = new ConcurrentHashMap<>();
	/** 最近异常监控列表，格式: Exception,Invoker */
	private static ConcurrentMap<Statistics, LRUCache<Throwable, Statistics>> allExceptions = new ConcurrentHashMap<Statistics, LRUCache<Throwable, Statistics>>();
	/** 待发送异常监控列表，格式: Exception,Invoker */
	private static ConcurrentMap<Statistics, LRUCache<Throwable, Statistics>> transientExceptions = new ConcurrentHashMap<Statistics, LRUCache<Throwable, Statistics>>();
	/** 服务方法异常次数统计列表 */
	private static ConcurrentMap<Statistics, AtomicInteger> methodExceptionCounts = new ConcurrentHashMap<>();
	/** 服务端短时间内已经存储的请求 */
	private static final int REQUEST_SEQUENCE_SAVE_CACHE = 1000;
	/** 服务端短时间内上次接收请求的sequence序列中，已经统计过异常请求信息，方便下次接收请求时做判断 */
	private static LRUCache<Long, Boolean> alreadyServerFailureRequests = new LRUCache<Long, Boolean>(
			REQUEST_SEQUENCE_SAVE_CACHE);
	/** 服务端短时间内上次接收请求的sequence序列中，已经统计过成功请求信息，方便下次接收请求异常时做判断 */
	private static LRUCache<Long, Long> alreadyServerSucceedRequests = new LRUCache<Long, Long>(
			REQUEST_SEQUENCE_SAVE_CACHE);
	/** 服务端短时间内上次接收请求的sequence序列, 方便下次接收请求时做判断 */
	private static LRUCache<Long, Boolean> alreadyServerTotalRequests = new LRUCache<Long, Boolean>(
			REQUEST_SEQUENCE_SAVE_CACHE);

	/** 存储数据服务接口 */
	private static MoniInfoStoService moniInfoStoService;

	/**
	 * Striped locks shared by all keys; keys whose hashes fall in the same slot share a lock, so
	 * an update to one can wait on the other.
	 */
	private final static int LOCK_LENGTH = 100;
	private static Lock[] locks = new Lock[LOCK_LENGTH];

	static {
		for (int i = 0; i < LOCK_LENGTH; i++) {
			// Every slot is filled here, and static blocks run in text order, so all locks exist
			// before the block below schedules the timer.
			locks[i] = new ReentrantLock();
		}
	}

	static {
		// Assigned before the timer is scheduled, so the periodic task, whose first run comes one
		// interval later, finds it set.
		moniInfoStoService = MoniInfoStoServiceImpl.getSingleInstance();

		/** 上报调用结果信息 */
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Catching Throwable keeps the fixed-rate task alive, since an exception escaping
				// run() would stop every later run.
				try {
					send();
				} catch (Throwable t) {
					logger.error("Unexpected error occur at send statistic, cause: " + t.getMessage(), t);
				}
			}
		}, MONITOR_INTERVAL, MONITOR_INTERVAL, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reports one interval of counters per key; because getStatisticsDump zeroes them, each run
	 * carries only what arrived since the previous run.
	 */
	private static void send() {
		if (statisticsMaps.size() > 0) {
			logger.debug("Send statistics to local file system ");
		}
		// dump成Map再处理
		Map<Statistics, double[]> dumpMaps = getStatisticsDump();
		// Iterates the snapshot rather than the live map, so updates made meanwhile land in the
		// next interval.
		for (Statistics statistics : dumpMaps.keySet()) {
			String service = statistics.getService();
			String method = statistics.getMethod();
			String client = statistics.getClientIp();
			String server = statistics.getServerIp();
			// length 为STATISTICS_ARRAY_COUNTS
			double[] stat = dumpMaps.get(statistics);
			// Slot 6, the average, is total elapsed (slot 3) over successes (slot 1): 450 ms over
			// 3 successes gives 150.0, rounded half-up to Constant.SCALE places. Zero successes
			// yields 0.0, avoiding an Infinity or NaN that new BigDecimal would reject.
			if (stat[1] == 0) {
				stat[6] = 0.0;
			} else {
				BigDecimal avgElapsed = new BigDecimal(stat[3] / stat[1]);
				stat[6] = avgElapsed.setScale(Constant.SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
			}
			try {
				// The timestamp is taken per key, so keys in one run can carry different seconds.
				String ymdDate = DateUtils.getCurrenFormatTimestamp("yyyyMMddHHmmss");
				/** send to statistics */
				if (statistics.isClient()) {
					moniInfoStoService.send(service, method, client, server, ymdDate,
							new String[] { Constant.StatiType.CLIENT_TOTAL.toString(),
									Constant.StatiType.CLIENT_SUCCESS.toString(),
									Constant.StatiType.CLIENT_FAILURE.toString(),
									Constant.StatiType.CLIENT_ELAPSED.toString(),
									Constant.StatiType.CLIENT_MAX_ELAPSED.toString(),
									Constant.StatiType.CLIENT_MIN_ELAPSED.toString(),
									Constant.StatiType.CLIENT_AVG_ELAPSED.toString(),
									Constant.StatiType.CLIENT_TIMEOUT.toString() },
							stat, true);
				} else {
					moniInfoStoService.send(service, method, client, server, ymdDate,
							new String[] { Constant.StatiType.SERVER_TOTAL.toString(),
									Constant.StatiType.SERVER_SUCCESS.toString(),
									Constant.StatiType.SERVER_FAILURE.toString(),
									Constant.StatiType.SERVER_ELAPSED.toString(),
									Constant.StatiType.SERVER_MAX_ELAPSED.toString(),
									Constant.StatiType.SERVER_MIN_ELAPSED.toString(),
									Constant.StatiType.SERVER_AVG_ELAPSED.toString(),
									Constant.StatiType.SERVER_TIMEOUT.toString() },
							stat, false);
				}

			} catch (Exception ex) {
				logger.error("dump statistics error", ex);
			}
			/** send to transient exceptions */
			try {
				// Called once per snapshot key inside the loop; a run whose snapshot has no keys
				// sends no pending exceptions.
				sendTransientExceptions();
			} catch (Exception ex) {
				logger.error("send exceptions error", ex);
			}
		}
	}

	/**
	 * Copies the pending exception caches, flattens each throwable into a string map, hands the
	 * list to the storage service, and then trims the live caches of what was copied.
	 */
	private static void sendTransientExceptions() {
		Map<Statistics, LRUCache<Throwable, Statistics>> transientDump = getAllExceptionDump(true);
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		for (Map.Entry<Statistics, LRUCache<Throwable, Statistics>> entry : transientDump.entrySet()) {
			Statistics statistics = entry.getKey();
			LRUCache<Throwable, Statistics> throwableLRUCache = entry.getValue();
			Map<String, String> map = null;
			for (Map.Entry<Throwable, Statistics> throwables : throwableLRUCache.entrySet()) {
				Throwable throwable = throwables.getKey();
				Statistics innerStatistics = throwables.getValue();
				map = new HashMap<String, String>();
				// isClient comes from the outer key; the other fields come from the Statistics
				// that addException stored beside each throwable.
				map.put("isClient", String.valueOf(statistics.isClient()));
				map.put("service", innerStatistics.getService());
				map.put("method", innerStatistics.getMethod());
				map.put("exceptionType", innerStatistics.getExceptionType());
				map.put("clientIp", innerStatistics.getClientIp());
				map.put("serverIp", innerStatistics.getServerIp());
				map.put("occurTime", innerStatistics.getOccurTime());
				map.put("message", getStackTrace(throwable));
				mapList.add(map);
			}
		}
		// Live caches are trimmed only when at least one exception was sent.
		if (mapList.size() > 0) {
			moniInfoStoService.sendExceptions(mapList);
			// The map monitor is held for the whole sweep, and each key's stripe lock is taken
			// inside it so addException on that key waits.
			synchronized (transientExceptions) {
				for (Iterator<Statistics> iterator = transientExceptions.keySet().iterator(); iterator.hasNext();) {
					Statistics statistics = iterator.next();
					final Lock lock = getLock(statistics);
					try {
						lock.lock();
						if (transientExceptions.get(statistics) != null && transientDump.get(statistics) != null) {
							// If the live cache is the same size as the copy just sent, it is
							// cleared outright; otherwise the loop below removes entries one at a
							// time.
							if (transientExceptions.get(statistics).size() == transientDump.get(statistics).size()) {
								transientExceptions.get(statistics).clear();
							} else {
								// For each value in the copy equal to the key, one live entry
								// whose value equals the key is removed.
								for (Iterator<Statistics> old = transientDump.get(statistics).values().iterator(); old
										.hasNext();) {
									Statistics oldStatistics = old.next();
									if (statistics.equals(oldStatistics)) {
										transientExceptions.get(statistics).values().remove(statistics);
									}
								}
							}
						} else {
							// Keys present in only one of the two maps, such as keys added after
							// the copy, are left untouched.
							continue;
						}
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * get stack trace
	 * 
	 * @param t
	 * @return
	 */
	private static String getStackTrace(Throwable t) {
		// Prints the full trace, cause chain included, into a string; the true flag makes the
		// writer flush on each println.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();

		String result = sw.toString();
		// Although replaceAll takes a regex, "\n" and "\t" have no special meaning there; "at
		// A\n\tat B" becomes "at A<br/>&nbsp;&nbsp;at B".
		result = result.replaceAll(NEWLINE, HTML_NEWLINE).replaceAll(TAB, HTML_NBSP);
		return result;
	}

	/**
	 * 统计结果dump，防止统计阻塞
	 * 
	 * @return
	 */
	private static Map<Statistics, double[]> getStatisticsDump() {
		Map<Statistics, double[]> dump = new HashMap<>();
		double[] statistics = null;
		// Copy and reset happen under the key's lock, so no add method on that key can fall
		// between reading a slot and zeroing it.
		for (Map.Entry<Statistics, AtomicLong[]> entry : statisticsMaps.entrySet()) {
			final Lock lock = getLock(entry.getKey());
			try {
				lock.lock();
				AtomicLong[] values = entry.getValue();
				statistics = new double[values.length];
				for (int i = 0, l = values.length; i < l; i++) {
					statistics[i] = values[i].get();
				}
				dump.put(entry.getKey(), statistics);
				// Counters are zeroed in place rather than removed, so a key once seen stays in
				// the map and is reported every run, with zeros if idle.
				resetStatistics(values);
			} finally {
				lock.unlock();
			}
		}
		return dump;
	}

	/**
	 * 重置统计信息
	 * 
	 * @param values
	 */
	private static void resetStatistics(AtomicLong[] values) {
		// Null slots get fresh counters, which is how initStatistics builds a new array; the bound
		// is the constant 8, so arrays need at least eight slots.
		for (int i = 0; i < STATISTICS_ARRAY_COUNTS; i++) {
			if (values[i] == null) {
				values[i] = new AtomicLong(0);
			} else {
				values[i].set(0);
			}
		}
	}

	/**
	 * 异常信息的dump，防止统计阻塞
	 * 
	 * @param isTransient 是否获取待发送的异常
	 * @return
	 */
	public static Map<Statistics, LRUCache<Throwable, Statistics>> getAllExceptionDump(boolean isTransient) {
		// Each key's cache is copied under its lock, letting the caller iterate the copy while
		// addException keeps writing to the live cache.
		Map<Statistics, LRUCache<Throwable, Statistics>> dumpExceptions = new HashMap<Statistics, LRUCache<Throwable, Statistics>>();
		ConcurrentMap<Statistics, LRUCache<Throwable, Statistics>> exceptions = null;
		if (isTransient) {
			exceptions = transientExceptions;
		} else {
			exceptions = allExceptions;
		}
		for (Map.Entry<Statistics, LRUCache<Throwable, Statistics>> entry : exceptions.entrySet()) {
			final Lock lock = getLock(entry.getKey());
			try {
				lock.lock();
				LRUCache<Throwable, Statistics> throwableLRUCache = new LRUCache<>();
				throwableLRUCache.putAll(entry.getValue());
				dumpExceptions.put(entry.getKey(), throwableLRUCache);
			} finally {
				lock.unlock();
			}
		}
		return dumpExceptions;
	}

	/**
	 * 异常次数的统计的dump，防止统计阻塞
	 * 
	 * @return
	 */
	public static Map<Statistics, Integer> getMethodExceptionCounts() {
		// Returns a copy of the counts without resetting them, so counts keep growing across
		// calls.
		Map<Statistics, Integer> dump = new HashMap<>();
		for (Map.Entry<Statistics, AtomicInteger> entry : methodExceptionCounts.entrySet()) {
			final Lock lock = getLock(entry.getKey());
			try {
				lock.lock();
				dump.put(entry.getKey(), entry.getValue().intValue());
			} finally {
				lock.unlock();
			}
		}
		return dump;
	}

	/*
	 * ---------------- Statistic Functions ------------------
	 */

	/**
	 * added exceptions for occurs at every service method
	 *
	 * @param statistics
	 * @param ex
	 */
	public static void addException(Statistics statistics, Throwable ex) {
		// Lazily creates both caches for the key: one keeps the newest 10 exceptions, the other up
		// to 1000 until sendTransientExceptions sends them. Throwable does not override equals, so
		// each exception object is its own entry; a null ex still creates the caches.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			// The local variables shadow the static maps, so the class-qualified names below refer
			// to the static fields.
			LRUCache<Throwable, Statistics> allExceptions = StatisticsContext.allExceptions.get(statistics);
			if (allExceptions == null) {
				allExceptions = new LRUCache<Throwable, Statistics>(IN_MEMORY_ERROR_MAX_COUNTS);
				StatisticsContext.allExceptions.putIfAbsent(statistics, allExceptions);
			}
			LRUCache<Throwable, Statistics> transientExceptions = StatisticsContext.transientExceptions.get(statistics);
			if (transientExceptions == null) {
				transientExceptions = new LRUCache<Throwable, Statistics>(
						TRANSIENTEXCEPTIONS_IN_MEMORY_ERROR_MAX_COUNTS);
				StatisticsContext.transientExceptions.putIfAbsent(statistics, transientExceptions);
			}
			if (ex != null) {
				allExceptions.put(ex, statistics);
				transientExceptions.put(ex, statistics);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added exceptions counts for service occurs at every service method
	 *
	 * @param statistics
	 */
	public static void addServiceMethodExceptionCount(Statistics statistics) {
		// The key's lock makes the putIfAbsent and the following get act as one step for that key.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			methodExceptionCounts.putIfAbsent(statistics, new AtomicInteger(0));
			methodExceptionCounts.get(statistics).incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added total counts
	 *
	 * @param statistics
	 */
	public static void addTotal(Statistics statistics) {
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			AtomicLong[] current = initStatistics(statistics);
			current[0].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added total counts
	 *
	 * @param statistics
	 * @param sequence 请求序列号，主要用于判断短周期内的重复
	 */
	public static void addTotal(Statistics statistics, long sequence) {
		// Counts the first call for a sequence; repeats are ignored while the sequence stays among
		// the last 1000 recorded, and the cache is shared by all keys.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			if (alreadyServerTotalRequests.containsKey(sequence)) {
				return;
			} else {
				alreadyServerTotalRequests.put(sequence, true);
			}
			AtomicLong[] current = initStatistics(statistics);
			current[0].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 初始化统计列表
	 * 
	 * @param statistics
	 * @return
	 */
	private static AtomicLong[] initStatistics(Statistics statistics) {
		// Callers hold the key's lock; the new zeroed array is offered with putIfAbsent and
		// re-read, so the returned array is the one held in the map.
		AtomicLong[] current = statisticsMaps.get(statistics);
		// 初始化计数
		if (current == null) {
			AtomicLong[] atomicLongs = new AtomicLong[STATISTICS_ARRAY_COUNTS];
			resetStatistics(atomicLongs);
			statisticsMaps.putIfAbsent(statistics, atomicLongs);
			current = statisticsMaps.get(statistics);
		}
		return current;
	}

	/**
	 * added failure counts
	 *
	 * @param statistics
	 */
	public static void addFailureStatistics(Statistics statistics) {
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			AtomicLong[] current = initStatistics(statistics);
			current[2].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added failure counts, 相同sequence只统计一次
	 * 
	 * @param statistics
	 * @param sequence
	 */
	public static void addFailureStatistics(Statistics statistics, long sequence) {
		// Records the sequence as failed so a repeat failure, or a later addSuccess with this
		// sequence, is skipped.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			if (alreadyServerFailureRequests.containsKey(sequence)) {
				return;
			} else {
				alreadyServerFailureRequests.put(sequence, true);
			}
			AtomicLong[] current = initStatistics(statistics);
			current[2].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added success counts
	 *
	 * @param statistics
	 */
	public static void addSuccess(Statistics statistics) {
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			AtomicLong[] current = initStatistics(statistics);
			current[1].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added success counts, 相同sequence只统计一次，已统计为失败的不再统计
	 * 
	 * @param statistics
	 * @param sequence
	 * @param elapsed
	 */
	public static void addSuccess(Statistics statistics, long sequence, long elapsed) {
		// Skips sequences already counted as success or failure, and stores elapsed per sequence
		// so removeSuccess can subtract it later; slot 3 itself is fed by doWithElapsed.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			if (alreadyServerSucceedRequests.containsKey(sequence)) {
				return;
			}
			if (alreadyServerFailureRequests.containsKey(sequence)) {
				return;
			}
			alreadyServerSucceedRequests.put(sequence, elapsed);
			AtomicLong[] current = initStatistics(statistics);
			current[1].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 移除相同sequence已经加过成功的信息
	 * 
	 * @param statistics
	 * @param sequence
	 */
	public static void removeSuccess(Statistics statistics, long sequence) {
		// Takes back an earlier success: slot 1 drops by one, never below zero, and the stored
		// elapsed leaves slot 3.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			if (alreadyServerSucceedRequests.containsKey(sequence)) {
				AtomicLong[] current = initStatistics(statistics);
				if (current[1].get() != 0) {
					current[1].decrementAndGet();
				}
				long elapsed = current[3].get();
				if (elapsed > 0) {
					// With a sum of 500 and a stored 120, slot 3 becomes 380; with a sum of 100 it
					// is clamped to 0.
					if (elapsed >= alreadyServerSucceedRequests.get(sequence)) {
						current[3].set(elapsed - alreadyServerSucceedRequests.get(sequence));
					} else {
						current[3].set(0);
					}
				}
				alreadyServerSucceedRequests.remove(sequence);
			}
			// Marks the sequence as failed, so later addSuccess and addFailureStatistics calls
			// with it return early, and lowers slot 2 by one when it is nonzero.
			if (!alreadyServerFailureRequests.containsKey(sequence)) {
				alreadyServerFailureRequests.put(sequence, true);
				AtomicLong[] current = initStatistics(statistics);
				if (current[2].get() != 0) {
					current[2].decrementAndGet();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * added elapsed
	 *
	 * @param statistics
	 * @param elapsed
	 */
	public static void doWithElapsed(Statistics statistics, long elapsed) {
		// Slot 3 sums elapsed times, slot 4 keeps the maximum and slot 5 the minimum.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			AtomicLong[] current = initStatistics(statistics);
			// 总耗时累加
			current[3].addAndGet(elapsed);
			// 更新最大响应时间
			long oldMax = current[4].get();
			if (elapsed > oldMax) {
				current[4].set(elapsed);
			}
			// 更新最小响应时间
			long oldMin = current[5].get();
			// A minimum of 0 counts as unset: a first elapsed of 30 sets 30 and a later 20 lowers
			// it to 20, while an elapsed of 0 never sets it.
			if (elapsed < oldMin || (oldMin == 0 && elapsed > 0)) {
				current[5].set(elapsed);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 网络超时次数统计
	 * 
	 * @param statistics
	 */
	public static void addNetTimeoutExceptionCount(Statistics statistics) {
		// Slot 7 counts network timeouts; it is reported as the timeout figure for the key's side.
		final Lock lock = getLock(statistics);
		try {
			lock.lock();
			AtomicLong[] current = initStatistics(statistics);
			current[7].incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 按statistics的哈希值获取对应的分段锁
	 * @param statistics
	 * @return
	 */
	private static Lock getLock(Statistics statistics) {
		// A hash of 12345 maps to lock 45; a key always gets the same lock only while its hashCode
		// stays fixed.
		return locks[Math.abs(statistics.hashCode()) % LOCK_LENGTH];
	}

}

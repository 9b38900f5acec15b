package com.syratec.voiceAPIService.telemetry;

import com.syratec.voiceAPIService.manager.FEManager;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Counts the requests that reach the dispatcher, keyed by method and mapped path, with their
 * errors and durations. The statistics are static, so MonitorController reads them without the
 * bean.
 */
@Component
public class TelemetryInterceptor implements HandlerInterceptor {

	private static final String START_TIME = TelemetryInterceptor.class.getName() + ".startTime";

	private static final Map<String, RequestStats> requestStats = new ConcurrentSkipListMap<>();

	/**
	 * Statistics of one method and path.
	 */
	public static class RequestStats {
		private final LongAdder count = new LongAdder();
		private final LongAdder errors = new LongAdder();
		private final LongAdder totalTimeMs = new LongAdder();
		private final AtomicLong maxTimeMs = new AtomicLong();

		void add(long timeMs, boolean error) {
			count.increment();
			if (error) {
				errors.increment();
			}
			totalTimeMs.add(timeMs);
			maxTimeMs.accumulateAndGet(timeMs, Math::max);
		}

		public long getCount() {
			return count.sum();
		}

		public long getErrors() {
			return errors.sum();
		}

		public long getTotalTimeMs() {
			return totalTimeMs.sum();
		}

		public long getMaxTimeMs() {
			return maxTimeMs.get();
		}
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		request.setAttribute(START_TIME, System.nanoTime());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		Long startTime = (Long) request.getAttribute(START_TIME);
		if (startTime == null) {
			return;
		}
		// The mapped pattern keeps ids out of the key, so one endpoint is one entry.
		Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		String key = request.getMethod() + " " + (pattern != null ? pattern : request.getRequestURI());
		requestStats.computeIfAbsent(key, k -> new RequestStats())
				.add((System.nanoTime() - startTime) / 1000000, ex != null || response.getStatus() >= 400);
	}

	/**
	 * @return the statistics as a JSON object keyed by method and path
	 */
	public static String getRequestStats() {
		return FEManager.instance().parseJson(requestStats);
	}
}

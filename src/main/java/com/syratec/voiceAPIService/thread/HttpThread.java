package com.syratec.voiceAPIService.thread;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.manager.FEManager;

import java.util.concurrent.Callable;

import org.springframework.http.HttpMethod;

/**
 * One HTTP request to another front end, sent in parallel with others by FSManager.runHttp.
 */
public class HttpThread implements Callable<String> {

	private final String url;
	private final HttpMethod method;
	private final Object requestEntity;

	public HttpThread(String url, HttpMethod method, Object requestEntity, Retry retry) {
		this.url = url;
		this.method = method;
		this.requestEntity = requestEntity;
	}

	@Override
	public String call() {
		return FEManager.instance().sendRequest(method, url, requestEntity);
	}
}

package com.syratec.voiceAPIService.thread;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.manager.FEManager;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends command lines, in order, to the web API of one FreeSWITCH server. FSManager runs it in
 * place (exec) or on its pool (run).
 */
public class RPCThread implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(RPCThread.class);

	private final List<String> commandLines;
	private final String dst;
	private final Retry retry;

	public RPCThread(List<String> commandLines, String dst, HashMap<String, Object> vars, Retry retry) {
		this.commandLines = commandLines;
		this.dst = dst;
		this.retry = retry;
	}

	/**
	 * @return FreeSWITCH's reply to a single line unchanged; the replies to several lines joined
	 *         by new lines
	 */
	public String exec() {
		String result = null;
		for (String command : commandLines) {
			logger.debug("Sending to  [" + dst + "] RPC [" + command + "]");
			String url = FEManager.instance().commandToWebAPI(dst, command);
			if (url == null) {
				logger.warn("Could not send command because the url is empty ");
				continue;
			}
			String reply = FEManager.instance().sendGet(url, retry);
			result = result == null ? reply : result + "\n" + reply;
		}
		return result;
	}

	@Override
	public void run() {
		logger.debug("RPCThread result [" + exec() + "]");
	}
}

package com.syratec.voiceAPIService.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.db.tables.ConfigCodecProfiles;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.validation.ValidationManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class FEManager {

	private static volatile FEManager apiManager = null;


	private ExceptionManager exception = ExceptionManager.instance();
	private final static Logger logger = LoggerFactory.getLogger(FEManager.class);

	private static HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
	private static RestTemplate restTemplate = new RestTemplate(requestFactory);
	private static PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();


	private FEManager() {

		requestFactory.setReadTimeout(ConfManager.instance().getHTTPReadTimeout());
		requestFactory.setConnectTimeout(ConfManager.instance().getHTTPConnectionTimeout());
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(1000)
				.setConnectTimeout(1000)
				.setSocketTimeout(1000)
				.build();

		poolingHttpClientConnectionManager.setMaxTotal(10000);
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(10000);
		final CloseableHttpClient httpClient = HttpClientBuilder.create()
				.setConnectionManager(poolingHttpClientConnectionManager)
				.setMaxConnPerRoute(10000)
				.evictExpiredConnections()
				.evictIdleConnections(ConfManager.instance().getHttpConnectionInactivityTimeout(), TimeUnit.MILLISECONDS)
				.disableAutomaticRetries()
				.setMaxConnTotal(10000)
				.setDefaultRequestConfig(requestConfig)
				.build();

		requestFactory.setHttpClient(httpClient);
		
        logger.debug("FEManager init completed");

	}

	public static FEManager instance() {

		if (apiManager == null) {
			synchronized (FEManager.class) {
				if (apiManager == null)
					apiManager = new FEManager();
			}
		}
		return apiManager;
	}

	public void log(Level priority, String message) {

		if (priority.equals(Level.DEBUG))
			logger.debug(message);
		else if (priority.equals(Level.INFO))
			logger.info(message);
		else if (priority.equals(Level.WARN))
			logger.warn(message);
		else if (priority.equals(Level.ERROR))
			logger.error(message);
		else if (priority.equals(Level.FATAL))
			logger.error(message);
		else
			logger.info(message);

	}

	public String unquote(String s) {
		if (s != null
				&& ((s.startsWith("\"") && s.endsWith("\"")) || ((s.startsWith("'") && s
						.endsWith("'")))))
			s = s.substring(1, s.length() - 1);
		return s;

	}

	public void throwExceptionModel(Level logPriority, int httpErrorCode, String httpErrorMessage, String errorMessage) throws ExceptionView {
		
		log(logPriority, "Model Exception occurred [" + httpErrorCode + "][" + httpErrorMessage + "][" + errorMessage
				+ "]");
		throw new ExceptionView(httpErrorCode, httpErrorMessage, errorMessage);
	}

	public void throwExceptionView(Level logPriority, ResponseView responseView) throws ExceptionView {
		
		int httpErrorCode = responseView.getHttpResponseCode();
		String  httpErrorMessage = responseView.getResponse();
		String errorMessage = responseView.getResponseMessage();
		log(logPriority, "Model Exception occurred [" + httpErrorCode + "][" + httpErrorMessage + "][" + errorMessage
				+ "]");
		throw new ExceptionView(httpErrorCode, httpErrorMessage, errorMessage);
	}

	public String parseJson(Object entity) {

		if (entity == null) {
			logger.debug("Cannot parse null json ");
			return null;
		}
		String requestBody = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			requestBody = mapper.writeValueAsString(entity);

		} catch (JsonProcessingException e) {
			logger.warn("Could not parse Json for url [" + e.getMessage() + "] ");
		}

		return requestBody;
	}

	public String ipToString(int ipAddress) {
		InetAddress address = null;
		try {
			byte[] bytes = BigInteger.valueOf(ipAddress).toByteArray();
			address = InetAddress.getByAddress(bytes);

			return address.toString().substring(1);
		} catch (UnknownHostException ex) {
			logger.error(ex.getMessage());
			exception.thrw(ExceptionManager.NVOIP_UTIL_IP_ADDRESS_IS_INVALID, "The ipaddress [" + ipAddress + "] could not convert ");
		}
		return null;
	}

	public String sendRequest(HttpMethod method, String url, Object requestEntity) {

		long startTime = System.nanoTime();
		String requestBody = null;

		if (requestEntity != null)
			requestBody = parseJson(requestEntity);

		HttpHeaders headers = new HttpHeaders();
		MediaType mediaType = new MediaType("application", "json", StandardCharsets.UTF_8);

		headers.setContentType(mediaType);

		HttpEntity<String> entity = new HttpEntity<String>(requestBody, headers);
		logger.info("sendRequest URL: [" + method + "]" + url + " {" + requestBody + "}");

		String response = sendHttp(URI.create(url), method, entity, String.class);
		long endTime = System.nanoTime();

		logger.warn("sendRequest API took time in ms:" + (endTime - startTime) / 1000000);
		return response;
	}



	public String sendGet(String url) {

		return sendGet(url, Retry.RETRY);
	}

	public String sendGet(String url, Retry retry) {

		HttpHeaders headers = new HttpHeaders();
		MediaType mediaType = new MediaType("application", "json", StandardCharsets.UTF_8);
		headers.setContentType(mediaType);

		String data = null;

		if (StringUtils.containsAny(url, "${")) {
			String vars[] = url.split("(?=[${])", 2);
			data = vars[1];
			url = vars[0];
			url += "{data}";
		}

		logger.info("sendGet URL: [GET]" + url + "  retries = " + retry);
		logger.info("sendGet data: [GET]" + data);

		String err = null;
		for (int i = 0; i < ConfManager.instance().getHTTPMaxRetry(); i++) {
			try {
				ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers),
						String.class, data);

				String body = response.hasBody() ? response.getBody() : "";
				logger.info("sendGet response: ({}) {{}}", response.getStatusCode(),
						body.length() > 78 ? body.substring(0, 78) : body);

				return body;
			} catch (RestClientException e) {
				logger.warn("sendGet Could not send get to url [" + url + "] REST [" + e.getMessage() + "] ");
				err = "-ERR Error sending request to FS";
				Throwable t = e.getMostSpecificCause();
				if (shouldRetry(t, retry)) {
					continue;
				}
				break;
			}
		}
		return err;
	}

	public String sendHttp(URI url, HttpMethod method, HttpEntity<?> requestEntity, Class<String> responseType) {
		logger.info(String.format("sendHttp: [%s] %s {%s}", method, url, requestEntity));

		String err = null;
		for (int i = 0; i < ConfManager.instance().getHTTPMaxRetry(); i++) {
			try {
				ResponseEntity<String> response = restTemplate.exchange(url, method, requestEntity, responseType);
				String body = response.hasBody() ? response.getBody() : "";
				logger.info("sendHttp: ({}) {{}}", response != null ? response.getStatusCode() : null, body);
				return body;
			} catch (ResourceAccessException e) {
				logger.warn("sendRequest ResourceAccessException :" + e.getMessage());
				err = "-ERR access violation excepton from FS";
			}catch (RestClientException e) {
				logger.warn("sendHttp Could not send request to url [" + url + "] REST [" + e.getMessage() + "] ");
				err = "-ERR Error sending request to FS";

				// Some failures are not worth retrying
				if (!shouldRetry(e, Retry.RETRY)) {
					return err;
				}
				continue;
			}

		}
		return err;
	}

	public boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	public boolean isLetter(char ch) {
		return Character.toLowerCase(ch) >= 'a'
				&& Character.toLowerCase(ch) <= 'z';
	}


	public String escape(String esc) {
		StringBuffer escaped = new StringBuffer();
		boolean isEscape = false;

		char ch = 0;
		String specialChars = "~`!@#$%^&*()+=|\\{}[];:'\"?/ <>.,\n\t\r\u0000\b\t ";

		if (esc == null)
			return "";
		if (logger.isDebugEnabled())
			logger.debug("The unescaped string is [" + esc + "] ");
		for (int i = 0; i < esc.length(); i++) {
			ch = esc.charAt(i);
			for (int j = 0; j < specialChars.length(); j++) {
				if (ch == specialChars.charAt(j)) {
					escaped.append('\\');
					isEscape = true;
				}
			}
			if (!isEscape && !isDigit(ch) && !isLetter(ch) && ch != '-'
					&& ch != '_') {
				logger.warn("The character [" + ch
						+ "] is not allowed ");
				exception.thrw(ExceptionManager.NVOIP_UTIL_DB_CHARACTER_NOT_ALLOWED, "The character ["
						+ ch + "] is not allowed for escaping characters");
			}
			escaped.append(esc.charAt(i));
			isEscape = false;
		}
		if (logger.isDebugEnabled())
			logger.debug("The escaped string is [" + escaped.toString() + "] ");

		return escaped.toString();

	}

	public String getBackendVersion() {
		String backendVersion = "none";
		try {
			backendVersion = instance().sendGet("http://127.0.0.1:8080/voiceConfigurationService/version");
		}catch(Exception e) {
			logger.error(e.getMessage());
		}
		return backendVersion;

	}

	public String sqlParamsFormat(String query, Object[] params) {
		String formattedQuery = "";
		int j = 0;
		int size = params == null ? 0 : params.length;

		if (query == null) {
			logger.debug("The query is empty in mysql parameters format ");
			return null;
		}

		for (int i = 0; i < query.length(); i++) {
			if (query.charAt(i) == '?' && j < size)
				formattedQuery += "'" + params[j++] + "'";
			else
				formattedQuery += query.charAt(i);
		}
		return formattedQuery;
	}

	public String commandToWebAPI(String ipv4, String command) {

		if (ipv4 == null) {
			logger.warn("ipv4 is empty could not convert to web API command ");
			return null;
		}

		if (command == null) {
			logger.warn("command is empty could not conver to web API command ");
			return null;

		}

		logger.debug("command is :" + command);

		String url = "http://" + ipv4 + ":" + ConfManager.instance().getFreeSWITCHConnectionPort() + "/webapi/";
		String vars[] = command.split(" ", 2);
		url += vars[0] + "?";
		String urlVar = vars.length > 1 ? vars[1] : "";

		url += urlVar;
		logger.debug("RPC URL [" + url + "] ");

		return url;
	}

	public int randInt(int min, int max) {
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}

	public void threadSleep(long msec) {

		if (msec >= 10000) {
			logger.info("Thread asked to sleep more than 10000msec [" + msec + "] adjusting to 10000msec ");
			msec = 10000;
		}
		if (msec <= 0) {
			logger.info("The sleep is less than zero [" + msec + "] thread will not sleep and continue as usual ");
			return;

		}

		logger.debug("Thread is sleeping for [" + msec + "] ");

		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			Thread.currentThread().interrupt();
		}
	}

	public String convertPlus(String str) {
		if (str == null) {
			logger.debug("US phone number is null ");
			return null;
		}
		if (str.startsWith("%2B") || str.startsWith("%2b"))
			str = "+" + str.substring(3);
		return str;
	}

	public String getBLegCodecList(ConfigCodecProfiles codec) {
		String list = "";
		if (codec == null)
			return null;

		String codecs = codec.getCodecs();

		if (codecs == null || codecs.isEmpty())
			return null;
		if (codecs.toLowerCase().contains("opus"))
			list += "Opus";

		if (codecs.contains("729"))
			list += "G729";

		return list;
	}

	public String getCodecList(ConfigCodecProfiles codec) {

		String list = "^^;";
		if (codec == null)
			return null;

		String codecs = codec.getCodecs();

		if (codecs == null || codecs.isEmpty())
			return null;
		String[] codecList = codecs.split(",");
		for (int i = 0; i < codecList.length; i++) {
			if (codecList[i].contentEquals("opus"))

				continue;

			if (codecList[i].contentEquals("g729")) {

				if (!codecs.contains("711")) {
					list += "PCMU";
					if (codec.getPtime() != 0)
						list += "@" + codec.getPtime() + "i;";
					else
						list += ";";
				}

				list += "G729";
			}

			else if (codecList[i].contentEquals("g711u"))
				list += "PCMU";

			else if (codecList[i].contentEquals("g711a"))
				list += "PCMA";
			else
				list += codecList[i];
			if (codec.getPtime() != 0)
				list += "@" + codec.getPtime() + "i;";
			else
				list += ";";

		}
		return list;
	}

	public String getMaxOccurances(ArrayList<String> list) {
		int max = 0, curr = 0;
		String currKey = null;
		for (String key : list) {
			curr = Collections.frequency(list, key);
			if (max < curr) {
				max = curr;
				currKey = key;
			}

		}
		logger.debug("getMaxOccurances: number of channels: " + max + " belong to:" + currKey);

		return currKey;
	}

	public String getSipHeaders(Map<String, String> headers) throws UnsupportedEncodingException {

		String cmd = "", val;
		for (String key : headers.keySet()) {
			if (headers.get(key) != null
					&& !headers.get(key).isEmpty()) {

				logger.debug("getSipHeaders VALUE:" + headers.get(key));

				val = headers.get(key);

				val = replaceControlCharacters(val);
				if (headers.get(key).contains("#") || headers.get(key).contains("'")
						|| headers.get(key).contains("{") || headers.get(key).contains("}")) {

					logger.debug("getSipHeaders VALUE contains # or { or } or ':" + val);
					val = URLEncoder.encode(val, "UTF-8");

				}

				else if (headers.get(key).contains(",")) {
					logger.debug("getSipHeaders VALUE contains comma:" + val);
					val = val.replaceAll(",", "\\\\,");

				}
				if (key.contains("#") || key.contains("'")
						|| key.contains("{") || key.contains("}")) {

					logger.debug("getSipHeaders KEY contains # or { or } or ':" + key);
					key = URLEncoder.encode(key, "UTF-8");

				}
				if (val.contains(" ")) {
					logger.debug("getSipHeaders VALUE contains space:" + val);
					cmd += ",sip_h_" + key + "='" + val + "'";
				}

				else
					cmd += ",sip_h_" + key + "=" + val;
			}

		}
		return cmd;

	}

	public String getHostname(String url) {

		if (url == null || url.isEmpty())
			return "";

		URI uri = UriComponentsBuilder.fromHttpUrl(url).build().toUri();

		return uri.getHost();
	}

	public ResponseView forwardRequestToPop(HttpMethod method, long domainId, String region,String entityId,Object payload) {
		ConfigPop pop = ConfigPopTable.instance().getByDomainIdAndRegion(domainId, region);
		String hostIp = pop!=null ? pop.getFeVip() : null;
		return forwardRequestToPop(method,hostIp, region, entityId, payload);
	}

	public ResponseView forwardRequestToPop(HttpMethod method, String hostIp, String region,String entityId,Object payload) {
		ServletUriComponentsBuilder currentRequestBuilder = ServletUriComponentsBuilder.fromCurrentRequest();
		if(hostIp!=null) {
			UriComponents uri = currentRequestBuilder.host(hostIp).build();
			String res = FEManager.instance().sendRequest(method, getPopServiceUrl(uri.toUriString()), payload);
			if(res==null || !res.contains("-ERR")) {
				logger.debug(method.toString() + " request "+ currentRequestBuilder.build().getPath() +" forwarded to the POP: "+region);
				return new ResponseView(200, method.toString() + " request "+ currentRequestBuilder.build().getPath() +" forwarded to the POP: "+region, "Id:" + entityId);
			}
		}
		logger.warn("Error forwarding " + method.toString()+ " request "+ currentRequestBuilder.build().getPath() +" to the POP:"+region);
		return new ResponseView(500, "Error forwarding " + method.toString() + " request "+ currentRequestBuilder.build().getPath() +" to the POP:"+region, "Id:" + entityId);
	}

	public boolean isOutsideRequest(String region) {
		return !StringUtils.isEmpty(region) && !region.contentEquals(ConfManager.instance().getRegion());
	}

	public boolean shouldRetry(Throwable t, Retry retry) {

		// Retry scenarios exclusions.
		if (t instanceof SocketException && StringUtils.isNotBlank(t.getMessage())
				&& t.getMessage().contains("Too many open files")) {

			logger.error("Too many open files not retrying");
			return false;
		}

		if (retry == Retry.NO_RETRY && t != null && t instanceof SocketTimeoutException
				&& StringUtils.isNotBlank(t.getMessage()) && t.getMessage().contains("Read timed out")) {

			logger.error("Read timed out not retrying");
			return false;
		}


		return true;
	}

	public String getPopUrl(String ipaddress,String url) {
		if(ConfManager.instance().isUseNewUrl()) {
			return new StringBuilder().append("http://").append(ipaddress).append(":8080/").append("voiceAPIService").append(url.replace("/rs/svc","")).toString();
		}else {
			return new StringBuilder().append("http://").append(ipaddress).append(":8080/").append("frontend").append(url).toString();
		}
	}

	public String getPopServiceUrl(String url) {
		if(ConfManager.instance().isUseNewUrl()) {
			return url.replace("voiceAPIService/rs/svc", "voiceAPIService");
		}else {
			if(url.contains("rs/svc")) {
				return url.replace("voiceAPIService", "frontend");
			}else {
				return url.replace("voiceAPIService", "frontend/rs/svc");
			}
		}
	}

	public String getUriString(ConfigPop pop) {
		ServletUriComponentsBuilder currentRequestBuilder = ServletUriComponentsBuilder.fromCurrentRequest();
		UriComponents uri = currentRequestBuilder.host(pop.getFeVip()).build();
		return uri.toUriString();
	}

	public void removeSipHeader(Map<String, String> headers, String headerName) {
		if (headers == null || headers.isEmpty() || StringUtils.isBlank(headerName)) {
			return;
		}
		String existingHeaderValue = headers.remove(headerName);
		if (existingHeaderValue != null) {
			logger.debug("removeSipHeaders - Removed header " + headerName);
		}
	}


	public String getSBCIpAndValidateXSBCHeader(String sbcSessionInfo) {
		if (StringUtils.isBlank(sbcSessionInfo)) {
			logger.debug("getSBCIpAndValidateXSBCHeader - sbcSessionInfo is null/empty");
			return null;
		}
		String sbcIP = "";
		int pos = sbcSessionInfo.contains("_") ? sbcSessionInfo.lastIndexOf("_") : -1;
		logger.debug("getSBCIpAndValidateXSBCHeader - sbcSessionInfo=" + sbcSessionInfo + "; pos=" + pos);
		if (pos <= 0) {
			logger.debug("getSBCIpAndValidateXSBCHeader - Invalid sbcSessionInfo (X-SBC-IP)=" + sbcSessionInfo);
			return null;
		}
		sbcIP = sbcSessionInfo.substring(pos + 1);
		long destinationIp = 0;
		if (StringUtils.isNotBlank(sbcIP)) {
			destinationIp = ValidationManager.instance().validateIpAddress(sbcIP, false);
		}
		if (destinationIp <= 0) {
			logger.debug("getSBCIpAndValidateXSBCHeader - sbcIP of sbc_session_info is invalid [" + sbcIP + "]");
			return null;
		}
		logger.debug("getSBCIpAndValidateXSBCHeader - sbcIP=" + sbcIP);
		return sbcIP;
	}

	private String replaceControlCharacters(String cmd) throws UnsupportedEncodingException {

		return cmd.replace("\\t", URLEncoder.encode("\t", "UTF-8"))
				.replace("\t", URLEncoder.encode("\t", "UTF-8"))
				.replace("\\b", URLEncoder.encode("\b", "UTF-8"))
				.replace("\b", URLEncoder.encode("\b", "UTF-8"))
				.replace("\\n", URLEncoder.encode("\n", "UTF-8"))
				.replace("\n", URLEncoder.encode("\n", "UTF-8"))
				.replace("\\r", URLEncoder.encode("\r", "UTF-8"))
				.replace("\r", URLEncoder.encode("\r", "UTF-8"))
				.replace("\\f", URLEncoder.encode("\f", "UTF-8"))
				.replace("\f", URLEncoder.encode("\f", "UTF-8"));

	}

	/**
	 * The originate that opens, on the call's media server, a new leg to the media server of the
	 * call it is bridged to, and parks it there.
	 */
	public String buildOriginateChannelCommand(StateDialog callDialog, StateDialog toCallDialog, String backendApi,
			String eventId, String jitterBufMsec, boolean isJbDuringBridge, List<String> enabledFeatures,
			List<String> maskedFeatures) {
		return "originate {origination_caller_id_name=" + toCallDialog.getUuid()
				+ ",origination_caller_id_number='FS',hangup_after_bridge=true,event_id=" + eventId
				+ ",backend_api=" + backendApi + ",sip_h_X-Domain=" + callDialog.getDomainUid() + ","
				+ jitterBufMsec + ",rtp_jitter_buffer_during_bridge=" + isJbDuringBridge
				+ buildFeatureCommand(enabledFeatures, maskedFeatures) + "}"
				+ FEEnvManager.SIP_INTERFACE + toCallDialog.getSipToUser() + "@" + toCallDialog.getIpv4() + " &park()";
	}

	public String buildFeatureCommand(List<String> enabledFeatures) {

		ArrayList<String> maskedFeatures = new ArrayList<>();
		return buildFeatureCommand(enabledFeatures, maskedFeatures);
	}

	public String buildFeatureCommand(List<String> enabledFeatures, List<String> maskedFeatures) {

		String cmd = "";

		if (
				(!maskedFeatures.contains("FLUSH_CHANNEL_JB_ON_DTX")
				 && enabledFeatures.contains("FLUSH_CHANNEL_JB_ON_DTX"))
				||
				(!maskedFeatures.contains("FLUSH_CONFERENCE_JB_ON_DTX")
				 && enabledFeatures.contains("FLUSH_CONFERENCE_JB_ON_DTX"))
				) {

			cmd += ",flush_jb_on_dtx=true";
		}

		if (!maskedFeatures.contains("SEND_LINEAR_RTP_TIMESTAMPS")
				&& enabledFeatures.contains("SEND_LINEAR_RTP_TIMESTAMPS")) {

			cmd += ",send_linear_rtp_timestamps=true";
		}
		if (!maskedFeatures.contains("USE_TIMER_FOR_PLAYBACK_AND_SPEAK")
				&& enabledFeatures.contains("USE_TIMER_FOR_PLAYBACK_AND_SPEAK")) {

			cmd += ",timer_name=soft";
		}

		boolean isNoLatencyConferenceEnabled = false;
		if (!maskedFeatures.contains("NO_LATENCY_CONFERENCE")
				&& enabledFeatures.contains("NO_LATENCY_CONFERENCE")) {

			cmd += ",no_latency_conference=true";
			isNoLatencyConferenceEnabled = true;
		}

		if (!isNoLatencyConferenceEnabled && (
				!maskedFeatures.contains("LOW_LATENCY_CONFERENCE")
				&& enabledFeatures.contains("LOW_LATENCY_CONFERENCE"))) {

			cmd += ",low_latency_conference=true";
		}

		if (!maskedFeatures.contains("FIX_AUDIO_DELAY_AFTER_PTIME_MISMATCH")
				&& enabledFeatures.contains("FIX_AUDIO_DELAY_AFTER_PTIME_MISMATCH")) {

			cmd += ",fix_audio_delay_after_ptime_mismatch=true";
		}

		return cmd;
	}

	/**
	 *  Builds originate string for transfer inbound and transfer outbound calls.
	 */
	public String buildIWRCommand(StateDialog callDialog, String api, ConfigFarm farm,
			ArrayList<String> enabledFeatures, String dtmfSeq, String eventId, boolean generateNewUuid) {

		String callId = callDialog.getCallId();
		String fromTag = callDialog.getFromTag();
		String toTag = callDialog.getToTag();
		String uuid = generateNewUuid ? "" : ",origination_uuid=" + callDialog.getUuid();
		String domainUid = callDialog.getDomainUid();
		String contactHost = callDialog.getContactHost();
		String callerId = (callDialog.getDirection() == 0) ? "xfer_outbound" : "xfer_inbound";
		String callerIdNumber = (callDialog.getDirection() == 0) ? callerId : callDialog.getSipToUser();
		String proxy = StringUtils.isNotBlank(contactHost) ? contactHost
				: FEEnvManager.instance().getOutboundProxy(farm);
		String jitterBufMSec = "jitterbuffer_msec=120:200:20";

		ArrayList<String> maskedFeatures = new ArrayList<>(Arrays.asList(
				"FLUSH_CONFERENCE_JB_ON_DTX"));

		String five9NumInIWR = (callDialog.getDirection() != 0) ? (",five9_number_in_iwr=true") : "";
		String fvsReferPhase1 = enabledFeatures.contains("REFER_TRANSFER") ? ",fvs_refer_phase1_enabled=true" : "";

		int originateTimeOut = ConfManager.instance().getIwrOriginateTimeout();
		dtmfSeq = StringUtils.isNotBlank(dtmfSeq) ? (",dtmf_seq=" + dtmfSeq) : "";

		return "originate {"
				+ "sip_h_Replaces=" + callId
				+ ";from-tag=" + fromTag
				+ ";to-tag=" + toTag + uuid
				+ ",sip_invite_call_id=" + callId
				+ ",origination_caller_id_name=" + callerId
				+ ",origination_caller_id_number=" + callerIdNumber
				+ ",originate_timeout=" + originateTimeOut
				+ ",park_after_bridge=true,hangup_after_bridge=false,event_id="
				+ eventId
				+ ",current_eventid=" + callDialog.getEventId()
				+ ",backend_api=" + api
				+ ",curl_connect_timeout=" + ConfManager.instance().getCurlConnTimeout()
				+ ",curl_timeout=5,sip_h_X-Domain=" + domainUid
				+ ",domain_uid=" + domainUid
				+ ",playback_delimiter=|,playback_terminators=none,"
				+ jitterBufMSec
				+ dtmfSeq
				+ five9NumInIWR
				+ fvsReferPhase1
				+ buildFeatureCommand(enabledFeatures, maskedFeatures)
				+ ",fvs_media_stat_enabled=true}"
				+ "sofia/sipinterface/" + callDialog.getSipToUser()
				+ "@" + proxy
				+ " &park()";
	}

	public String getDtmfSeq(String uuid, String ipv4) {

		FSManager fsm = createFSManager();
		String dtmfSeq = fsm.runFSThread("uuid_getvar " + uuid + " dtmf_seq", ipv4, null, false);
		if (StringUtils.isBlank(dtmfSeq) || dtmfSeq.contains("-ERR") || dtmfSeq.contains("_undef_")) {
			logger.info("No DTMF Seq number for " + uuid + " on " + ipv4);
			dtmfSeq = "";
		}
		return dtmfSeq;
	}

	public String getBackendApi(String uuid, String ipv4) {

		FSManager fsm = createFSManager();
		String backendApi = fsm.runFSThread("uuid_getvar " + uuid + " backend_api", ipv4, null, false);
		if (StringUtils.isBlank(backendApi) || backendApi.contains("-ERR")
				|| backendApi.contains("_undef_")) {
			logger.info("Unable to get backendApi for uuid: " + uuid + " on VMS: " + ipv4);
			backendApi = "";
		}
		return backendApi;
	}

	public boolean setBackendApi(String uuid, String backendApi, String ipv4) {

		String cmd = "uuid_setvar_multi " + uuid + " backend_api="
				+ backendApi;

		FSManager fsm = createFSManager();
		String ret = fsm.runFSThread(cmd, ipv4, null, false);
		logger.info("Set backend api: " + backendApi + " for uuid:" + uuid + ". Response: " + ret);
		return StringUtils.isBlank(ret) || !ret.contains("-ERR");
	}

	public String getRecordMultiVariable(Map<String, Object> data, String eventId, ConfigDomain domain,
			StateDialog callDialog, String backendApi, String newUuid) throws UnsupportedEncodingException {

		if (data.get("file") == null || data.get("file").toString().isEmpty()) {
			logger.error("getRecordMultiVariable- Cannot find the file param in api :" + backendApi
					+ " ; eventId : " + eventId);
		}

		if (domain == null && (data.get("vccUrl") == null || data.get("vccUrl").toString().isEmpty()
				|| data.get("vccUrl").toString().contentEquals("0"))) {
			logger.warn("getRecordMultiVariable- Error getting domain, eventId : " + eventId);
			return null;
		}
		logger.debug(String.valueOf(domain));

		String uuid = "";
		String callid = "";
		if (callDialog != null) {
			uuid = callDialog.getUuid();
			callid = callDialog.getCallId();
		} else if (StringUtils.isNotEmpty(newUuid)) {
			uuid = newUuid;
			callid = uuid;
		}
		String delim = backendApi.contentEquals("dialAndRecord") ? "," : ";";

		if (data.get("vccRecordInfo") != null && !data.get("vccRecordInfo").toString().isEmpty()) {
			logger.debug("getRecordMultiVariable- vccRecordInfo in " + backendApi + " api:"
					+ data.get("vccRecordInfo") + " ; eventId : " + eventId);
			if (callDialog != null) {
				StateDialogTable.getInstance().updateVccRecordInfo(uuid, data.get("vccRecordInfo").toString());
			}
		}

		ArrayList<String> enabledFeatures = new ArrayList<>();
		if (callDialog == null && domain != null) {
			enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(domain.getDomainUid());
		} else if (callDialog != null) {
			enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
		}

		String channelVariables = "";

		String filePath = getRecordFilePath(data, eventId, backendApi);

		channelVariables += "playback_delimiter=|";

		if (data.get("recMaxSilence") != null
				&& StringUtils.isNotEmpty(data.get("recMaxSilence").toString())) {
			if (Integer.parseInt(data.get("recMaxSilence").toString()) > 0) {
				logger.debug("getRecordMultiVariable- recMaxSilence in " + backendApi + " api:"
						+ Integer.parseInt(data.get("recMaxSilence").toString()) + " ; eventId : "
						+ eventId);
				channelVariables += delim + "RECORD_FINAL_TIMEOUT_MS="
						+ Integer.parseInt(data.get("recMaxSilence").toString());
			}
		} else {
			logger.debug(
					"getRecordMultiVariable- Clearing recMaxSilence in api " + backendApi + " ; eventId : " + eventId);
			channelVariables += delim + "RECORD_FINAL_TIMEOUT_MS=0";
		}

		if (data.get("recMaxInitialSilence") != null
				&& StringUtils.isNotEmpty(data.get("recMaxInitialSilence").toString())) {
			if (Integer.parseInt(data.get("recMaxInitialSilence").toString()) > 0) {
				logger.debug("getRecordMultiVariable- recMaxInitialSilence in " + backendApi + " api:"
						+ Integer.parseInt(data.get("recMaxInitialSilence").toString()) + " ; eventId : "
						+ eventId);
				channelVariables += delim + "RECORD_INITIAL_TIMEOUT_MS="
						+ Integer.parseInt(data.get("recMaxInitialSilence").toString());
			}
		} else {
			logger.debug("getRecordMultiVariable- Clearing recMaxInitialSilence in api:" + backendApi
					+ " ; eventId : " + eventId);
			channelVariables += delim + "RECORD_INITIAL_TIMEOUT_MS=0";
		}

		if ((data.get("recMaxInitialSilence") != null
				&& StringUtils.isNotEmpty(data.get("recMaxInitialSilence").toString()))
				|| (data.get("recMaxSilence") != null
				&& StringUtils.isNotEmpty(data.get("recMaxSilence").toString()))) {

			boolean featureEnabled = false;
			if (domain != null && StringUtils.isNotBlank(domain.getDomainUid())) {
				featureEnabled = ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(),
						"CUSTOM_SILENCE_THRESHOLD");
			}

			logger.info("getRecordMultiVariable- Feature: CUSTOM_SILENCE_THRESHOLD"
					+ " is " + (featureEnabled ? "enabled" : "disabled") + " ; eventId : " + eventId);

			if (featureEnabled) {
				logger.debug(
						"getRecordMultiVariable- Adding RECORD_SILENCE_THRESHOLD ; eventId : " + eventId);
				channelVariables += delim + "RECORD_SILENCE_THRESHOLD="
						+ ConfManager.instance().getFsRecordSilenceThreshold();
			}
		} else {
			logger.debug("getRecordMultiVariable- Clearing RECORD_SILENCE_THRESHOLD"
					+ " ; eventId : " + eventId);
			channelVariables += delim + "RECORD_SILENCE_THRESHOLD=-1";
		}

		if (enabledFeatures.contains("RECORD_ADAPT_TO_PTIME")) {
			channelVariables += delim + "record_adapt_to_ptime=true";
		} else {
			channelVariables += delim + "record_adapt_to_ptime=false";
		}

		if (enabledFeatures.contains("RECORD_REPLACE_BAD_FRAMES_WITH_SILENCE")) {
			channelVariables += delim + "record_replace_bad_frame_with_silence=true";
		}


		String vccUrl = (data.get("vccUrl") == null) ? "" : data.get("vccUrl").toString();
		String userUid;

		if (data.get("vccUrl") == null || data.get("vccUrl").toString().isEmpty()) {
			vccUrl = FEEnvManager.instance().getVccUrl(domain);
		}
		if (callDialog != null) {
			userUid = (callDialog.getUserUid() == null) ? "" : callDialog.getUserUid();
		} else {
			userUid = "";
		}

		String recordComment = String.format(
				"user_id=%s&conf_id=&event_id=%s&vcc_url=%s&name=RECORD_DONE&uuid=%s&callId=%s&playfile=%s",
				userUid, eventId, URLEncoder.encode(vccUrl, "UTF-8"), uuid, callid,
				URLEncoder.encode(filePath, "UTF-8"));

		if (callDialog != null && !filePath.contains("echo_call") && ConfigFeatureTable.getInstance()
				.isFeatureEnabled(callDialog.getDomainUid(), "RECORDING_LENGTH_CONTROL")) {
			if (ConfigStationTable.instance().isStation(callDialog.getSipToUser())) {
				logger.debug("getRecordMultiVariable- Feature RECORDING_LENGTH_CONTROL_FEATURE is enabled, "
						+ "setting recordStartEpochTime for callId: " + callDialog.getCallId());

				String recordStartEpochTime = String.valueOf(Instant.now().toEpochMilli());
				recordComment += String.format("&recordStartEpochTime=%s", recordStartEpochTime);
				recordComment += String.format("&recordMinDurForLengthControl=%s",
						ConfManager.instance().getFsRecordMinDurForLengthControl());
			} else {
				logger.info("getRecordMultiVariable- Not applying RECORDING_LENGTH_CONTROL_FEATURE, "
						+ "could be echo call OR call record not on agent channel " + callDialog.getCallId());
			}
		}

		if (ConfManager.instance().getDataCenterType() == 1)
			recordComment += "&RECORD_REGION=DC";
		else
			recordComment += "&RECORD_REGION=POP";

		if (data.get("recordInG711Stereo") != null && !data.get("recordInG711Stereo").toString().isEmpty()) {
			logger.debug("getRecordMultiVariable- Setting RECORD_STEREO in " + backendApi + " api ; eventId : "+ eventId);
			channelVariables += delim + "RECORD_STEREO=true";
			recordComment += "&RECORD_STEREO=true";
		} else if (data.get("recordInG711StereoSwap") != null
				&& !data.get("recordInG711StereoSwap").toString().isEmpty()) {
			logger.debug("getRecordMultiVariable- Setting RECORD_STEREO_SWAP in " + backendApi + " api ; eventId : "+ eventId);
			channelVariables += delim + "RECORD_STEREO_SWAP=true";
			recordComment += "&RECORD_STEREO=true";
		} else {
			logger.debug("getRecordMultiVariable- resetting RECORD_STEREO in " + backendApi + " api ; eventId : "+ eventId);
			channelVariables += delim + "RECORD_STEREO=false";
			recordComment += "&RECORD_STEREO=false";
		}

		if (data.get("recordInG711") != null && !data.get("recordInG711").toString().isEmpty()) {
			logger.debug("getRecordMultiVariable- recordInG711 in " + backendApi + " api:"
					+ Integer.parseInt(data.get("recordInG711").toString()) + " ; eventId : "+ eventId);

			recordComment += "&RECORD_IN_G711=true";
		} else {
			recordComment += "&RECORD_IN_G711=false";
		}

		if (enabledFeatures.contains("PROCESS_EMPTY_RECORDING_FILES")) {
			channelVariables += delim + "record_processing_empty_files=true";
			recordComment += "&RECORD_EMPTY=true";
		}

		channelVariables += delim + "RECORD_COMMENT=" + recordComment;
		return channelVariables;
	}

	public String getRecMaxTime(Map<String, Object> data, String eventId, String backendApi) {

		if (data.get("recMaxTime") != null && !data.get("recMaxTime").toString().isEmpty()
				&& !data.get("recMaxTime").toString().contentEquals("0")) {
			logger.debug("getRecordMultiVariable- recMaxTime:" + data.get("recMaxTime")
					+ " ; eventId : " + eventId);
			logger.debug("getRecordMultiVariable- getRecordExtraSecs:"
					+ ConfManager.instance().getRecordExtraSecs() + " ; eventId : " + eventId);
			int limit = Integer.parseInt(data.get("recMaxTime").toString())
					+ ConfManager.instance().getRecordExtraSecs();
			logger.debug("getRecordMultiVariable- recMaxTime in " + backendApi + " api:"
					+ limit + " ; eventId : " + eventId);
			return " +" + limit;

		}
		return "";
	}

	public String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public FSManager createFSManager() {
		return new FSManager();
	}

	public String getRecordFilePath(Map<String, Object> data, String eventId, String backendApi) {
		String filePath = "";
		if (data.get("file") != null && !data.get("file").toString().isEmpty()) {
			filePath = data.get("file").toString() + "|event_id=" + eventId + "|backend_api="
					+ backendApi;
		} else {
			logger.error("getRecordFilePath- Cannot find the file param in api :" + backendApi + " ; eventId : "
					+ eventId);
		}
		return filePath;
	}
}

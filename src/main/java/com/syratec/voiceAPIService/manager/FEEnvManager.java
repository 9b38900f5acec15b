/*
 * Holds fixed settings for the voice service front end and a table that turns SIP response codes
 * into call result labels, all reached through a lazily created singleton. The first call to
 * instance() builds the one object, and its constructor fills the static code table, so
 * getResultString can be used straight away on any instance obtained that way. The farm and domain
 * helpers read values from ConfigFarm and ConfigDomain records. When a record is missing, empty or
 * holds "0", they fall back to a class constant, or to null in the case of the core address.
 * getCoreIp also picks one address out of a comma separated list using FEManager's random draw.
 */
package com.syratec.voiceAPIService.manager;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constants are static and can be read without an instance. The lookup and fallback methods
 * are instance methods, so callers go through instance(), and by then the code table has been
 * filled.
 */
public class FEEnvManager {

	/**
	 * EXT_ECHOTEST and EXT_MRCP below are both three characters long, which matches this length.
	 */
	public final static int EXTENSION_LENGTH = 3;
	public final static String EXT_ECHOTEST = "999";
	public final static String EXT_MRCP = "777";
	public final static int EVENT_SOCKET_PORT = 8021;
	public final static String EVENT_SOCKET_PASS = "<EVENT_SOCKET_PASSWORD>";
	/**
	 * The port in this URL has the same value as RPC_PORT, so the two must be kept in step if the
	 * local port changes.
	 */
	public final static String LOCAL_URL = "http://127.0.0.1:8080/";
	/**
	 * getVccUrl returns this value when the domain gives no usable Vcc Url.
	 */
	public final static String VCC_URL = "http://127.0.0.1/";
	/**
	 * getOutboundProxy returns this value when the farm gives no usable proxy.
	 */
	public final static String OUTBOUND_PROXY = "127.0.0.1";
	/**
	 * getCoreIp does not fall back to this value; it returns null when the farm has no core
	 * address.
	 */
	public final static String CORE_IP = "127.0.0.1";
	public final static String NVOIP_PREFIX_VERSION = "13.1";
	public final static String NVOIP_VERSION = "220";
	public final static String NVOIP_VERSION_DATE = "Fri May  9 16:49:08 UTC 2025";

	public final static int ESL_THREAD_POOL_SIZE = 600;
	public final static int EVENT_THREAD_POOL_SIZE = 700;
	public final static String SIP_INTERFACE = "sofia/sipinterface/";
	/**
	 * The ${...} parts are literal characters in this Java string, and nothing in this class
	 * evaluates them.
	 */
	public final static String SIP_AGENT_GATEWAY = "sofia/gateway/${distributor agent-gateways ${sofia profile sipinterface gwlist down}}/";
	/**
	 * This has the same shape as SIP_AGENT_GATEWAY but names the outbound-gateways group instead
	 * of agent-gateways.
	 */
	public final static String SIP_OUTBOUND_GATEWAY = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/";
	public final static String JITTER_BUFFER_SIZES = "jitterbuffer_msec=120:200:20";
	public final static int RPC_PORT = 8080;

	/**
	 * The field is volatile so the double-checked locking in instance() works. A thread that sees
	 * a non-null reference also sees the fully constructed object, including the code table filled
	 * in its constructor.
	 */
	private static volatile FEEnvManager envManager = null;
	

	private static final Logger logger = LoggerFactory.getLogger(FEEnvManager.class);
	/**
	 * This is resolved while the class is being initialized, so loading FEEnvManager also calls
	 * ExceptionManager.instance().
	 */
	private static final ExceptionManager exception = ExceptionManager.instance();

	/**
	 * This table is shared by the whole class and filled once, during the single construction in
	 * instance(). Keys are stored as autoboxed Integers, so a lookup must pass an int or an
	 * Integer. A Long or String key with the same digits would not match because the declared key
	 * type is Object.
	 */
	private static final HashMap<Object, String> DefaultSipErrorCodes = new HashMap<Object, String>();

	/**
	 * Writes one entry for every code from 300 to 699, so the table ends with 400 entries. Plain
	 * HashMap puts are not synchronized. They run only inside the locked construction path, and
	 * the volatile publication of the instance makes them visible to readers. The method returns
	 * true once every put has run.
	 */
	private static boolean initErrorCodes() {

		/* Define sip error code for 3XX... code range */

		DefaultSipErrorCodes.put(300, "OPERATOR_INTERCEPT");
		// Every code in the 300–399 range gets the same label, so a lookup here only tells the
		// caller which range the code came from.
		DefaultSipErrorCodes.put(301, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(302, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(303, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(304, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(305, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(306, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(307, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(308, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(309, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(310, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(311, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(312, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(313, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(314, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(315, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(316, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(317, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(318, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(319, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(320, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(321, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(322, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(323, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(324, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(325, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(326, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(327, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(328, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(329, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(330, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(331, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(332, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(333, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(334, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(335, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(336, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(337, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(338, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(339, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(340, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(341, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(342, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(343, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(344, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(345, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(346, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(347, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(348, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(349, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(350, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(351, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(352, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(353, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(354, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(355, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(356, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(357, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(358, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(359, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(360, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(361, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(362, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(363, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(364, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(365, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(366, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(367, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(368, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(369, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(370, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(371, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(372, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(373, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(374, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(375, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(376, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(377, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(378, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(379, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(380, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(381, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(382, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(383, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(384, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(385, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(386, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(387, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(388, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(389, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(390, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(391, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(392, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(393, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(394, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(395, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(396, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(397, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(398, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(399, "OPERATOR_INTERCEPT");

		/* Define sip error code for 4XX... code range */

		DefaultSipErrorCodes.put(400, "DIAL_ERROR");
		DefaultSipErrorCodes.put(401, "DIAL_ERROR");
		// The codes 402 to 404 break the DIAL_ERROR run and map to OPERATOR_INTERCEPT, like the
		// 3xx range.
		DefaultSipErrorCodes.put(402, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(403, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(404, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(405, "DIAL_ERROR");
		// The codes 406, 410 and 488 are the only 4xx entries labelled RESOURCE_UNAVAILABLE.
		DefaultSipErrorCodes.put(406, "RESOURCE_UNAVAILABLE");
		DefaultSipErrorCodes.put(407, "DIAL_ERROR");
		DefaultSipErrorCodes.put(408, "DIAL_ERROR");
		DefaultSipErrorCodes.put(409, "DIAL_ERROR");
		DefaultSipErrorCodes.put(410, "RESOURCE_UNAVAILABLE");
		DefaultSipErrorCodes.put(411, "DIAL_ERROR");
		DefaultSipErrorCodes.put(412, "DIAL_ERROR");
		DefaultSipErrorCodes.put(413, "DIAL_ERROR");
		DefaultSipErrorCodes.put(414, "DIAL_ERROR");
		DefaultSipErrorCodes.put(415, "DIAL_ERROR");
		DefaultSipErrorCodes.put(416, "DIAL_ERROR");
		DefaultSipErrorCodes.put(417, "DIAL_ERROR");
		DefaultSipErrorCodes.put(418, "DIAL_ERROR");
		DefaultSipErrorCodes.put(419, "DIAL_ERROR");
		DefaultSipErrorCodes.put(420, "DIAL_ERROR");
		DefaultSipErrorCodes.put(421, "DIAL_ERROR");
		DefaultSipErrorCodes.put(422, "DIAL_ERROR");
		DefaultSipErrorCodes.put(423, "DIAL_ERROR");
		DefaultSipErrorCodes.put(424, "DIAL_ERROR");
		DefaultSipErrorCodes.put(425, "DIAL_ERROR");
		DefaultSipErrorCodes.put(426, "DIAL_ERROR");
		DefaultSipErrorCodes.put(427, "DIAL_ERROR");
		DefaultSipErrorCodes.put(428, "DIAL_ERROR");
		DefaultSipErrorCodes.put(429, "DIAL_ERROR");
		DefaultSipErrorCodes.put(430, "DIAL_ERROR");
		DefaultSipErrorCodes.put(431, "DIAL_ERROR");
		DefaultSipErrorCodes.put(432, "DIAL_ERROR");
		DefaultSipErrorCodes.put(433, "DIAL_ERROR");
		DefaultSipErrorCodes.put(434, "DIAL_ERROR");
		DefaultSipErrorCodes.put(435, "DIAL_ERROR");
		DefaultSipErrorCodes.put(436, "DIAL_ERROR");
		DefaultSipErrorCodes.put(437, "DIAL_ERROR");
		DefaultSipErrorCodes.put(438, "DIAL_ERROR");
		DefaultSipErrorCodes.put(439, "DIAL_ERROR");
		DefaultSipErrorCodes.put(440, "DIAL_ERROR");
		DefaultSipErrorCodes.put(441, "DIAL_ERROR");
		DefaultSipErrorCodes.put(442, "DIAL_ERROR");
		DefaultSipErrorCodes.put(443, "DIAL_ERROR");
		DefaultSipErrorCodes.put(444, "DIAL_ERROR");
		DefaultSipErrorCodes.put(445, "DIAL_ERROR");
		DefaultSipErrorCodes.put(446, "DIAL_ERROR");
		DefaultSipErrorCodes.put(447, "DIAL_ERROR");
		DefaultSipErrorCodes.put(448, "DIAL_ERROR");
		DefaultSipErrorCodes.put(449, "DIAL_ERROR");
		DefaultSipErrorCodes.put(450, "DIAL_ERROR");
		DefaultSipErrorCodes.put(451, "DIAL_ERROR");
		DefaultSipErrorCodes.put(452, "DIAL_ERROR");
		DefaultSipErrorCodes.put(453, "DIAL_ERROR");
		DefaultSipErrorCodes.put(454, "DIAL_ERROR");
		DefaultSipErrorCodes.put(455, "DIAL_ERROR");
		DefaultSipErrorCodes.put(456, "DIAL_ERROR");
		DefaultSipErrorCodes.put(457, "DIAL_ERROR");
		DefaultSipErrorCodes.put(458, "DIAL_ERROR");
		DefaultSipErrorCodes.put(459, "DIAL_ERROR");
		DefaultSipErrorCodes.put(460, "DIAL_ERROR");
		DefaultSipErrorCodes.put(461, "DIAL_ERROR");
		DefaultSipErrorCodes.put(462, "DIAL_ERROR");
		DefaultSipErrorCodes.put(463, "DIAL_ERROR");
		DefaultSipErrorCodes.put(464, "DIAL_ERROR");
		DefaultSipErrorCodes.put(465, "DIAL_ERROR");
		DefaultSipErrorCodes.put(466, "DIAL_ERROR");
		DefaultSipErrorCodes.put(467, "DIAL_ERROR");
		DefaultSipErrorCodes.put(468, "DIAL_ERROR");
		DefaultSipErrorCodes.put(469, "DIAL_ERROR");
		DefaultSipErrorCodes.put(470, "DIAL_ERROR");
		DefaultSipErrorCodes.put(471, "DIAL_ERROR");
		DefaultSipErrorCodes.put(472, "DIAL_ERROR");
		DefaultSipErrorCodes.put(473, "DIAL_ERROR");
		DefaultSipErrorCodes.put(474, "DIAL_ERROR");
		DefaultSipErrorCodes.put(475, "DIAL_ERROR");
		DefaultSipErrorCodes.put(476, "DIAL_ERROR");
		DefaultSipErrorCodes.put(477, "DIAL_ERROR");
		DefaultSipErrorCodes.put(478, "DIAL_ERROR");
		DefaultSipErrorCodes.put(479, "DIAL_ERROR");
		// In the 4xx range, only 480 and 486 map to BUSY. For example, getResultString(486)
		// returns "BUSY".
		DefaultSipErrorCodes.put(480, "BUSY");
		DefaultSipErrorCodes.put(481, "DIAL_ERROR");
		DefaultSipErrorCodes.put(482, "DIAL_ERROR");
		// The codes 483 to 485 form a second OPERATOR_INTERCEPT run inside the 4xx block.
		DefaultSipErrorCodes.put(483, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(484, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(485, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(486, "BUSY");
		DefaultSipErrorCodes.put(487, "DIAL_ERROR");
		DefaultSipErrorCodes.put(488, "RESOURCE_UNAVAILABLE");
		DefaultSipErrorCodes.put(489, "DIAL_ERROR");
		DefaultSipErrorCodes.put(490, "DIAL_ERROR");
		DefaultSipErrorCodes.put(491, "DIAL_ERROR");
		DefaultSipErrorCodes.put(492, "DIAL_ERROR");
		DefaultSipErrorCodes.put(493, "DIAL_ERROR");
		DefaultSipErrorCodes.put(494, "DIAL_ERROR");
		DefaultSipErrorCodes.put(495, "DIAL_ERROR");
		DefaultSipErrorCodes.put(496, "DIAL_ERROR");
		DefaultSipErrorCodes.put(497, "DIAL_ERROR");
		DefaultSipErrorCodes.put(498, "DIAL_ERROR");
		DefaultSipErrorCodes.put(499, "DIAL_ERROR");

		/* Define sip error code for 5XX... code range */

		DefaultSipErrorCodes.put(500, "DIAL_ERROR");
		// The codes 501 and 502 map to OPERATOR_INTERCEPT, while 500 and 505 onward map to
		// DIAL_ERROR.
		DefaultSipErrorCodes.put(501, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(502, "OPERATOR_INTERCEPT");
		// The codes 503 and 504 are the only entries in the whole table labelled UNKNOWN_ERROR and
		// HARDWARE_TIMEOUT.
		DefaultSipErrorCodes.put(503, "UNKNOWN_ERROR");
		DefaultSipErrorCodes.put(504, "HARDWARE_TIMEOUT");
		DefaultSipErrorCodes.put(505, "DIAL_ERROR");
		DefaultSipErrorCodes.put(506, "DIAL_ERROR");
		DefaultSipErrorCodes.put(507, "DIAL_ERROR");
		DefaultSipErrorCodes.put(508, "DIAL_ERROR");
		DefaultSipErrorCodes.put(509, "DIAL_ERROR");
		DefaultSipErrorCodes.put(510, "DIAL_ERROR");
		DefaultSipErrorCodes.put(511, "DIAL_ERROR");
		DefaultSipErrorCodes.put(512, "DIAL_ERROR");
		DefaultSipErrorCodes.put(513, "DIAL_ERROR");
		DefaultSipErrorCodes.put(514, "DIAL_ERROR");
		DefaultSipErrorCodes.put(515, "DIAL_ERROR");
		DefaultSipErrorCodes.put(516, "DIAL_ERROR");
		DefaultSipErrorCodes.put(517, "DIAL_ERROR");
		DefaultSipErrorCodes.put(518, "DIAL_ERROR");
		DefaultSipErrorCodes.put(519, "DIAL_ERROR");
		DefaultSipErrorCodes.put(520, "DIAL_ERROR");
		DefaultSipErrorCodes.put(521, "DIAL_ERROR");
		DefaultSipErrorCodes.put(522, "DIAL_ERROR");
		DefaultSipErrorCodes.put(523, "DIAL_ERROR");
		DefaultSipErrorCodes.put(524, "DIAL_ERROR");
		DefaultSipErrorCodes.put(525, "DIAL_ERROR");
		DefaultSipErrorCodes.put(526, "DIAL_ERROR");
		DefaultSipErrorCodes.put(527, "DIAL_ERROR");
		DefaultSipErrorCodes.put(528, "DIAL_ERROR");
		DefaultSipErrorCodes.put(529, "DIAL_ERROR");
		DefaultSipErrorCodes.put(530, "DIAL_ERROR");
		DefaultSipErrorCodes.put(531, "DIAL_ERROR");
		DefaultSipErrorCodes.put(532, "DIAL_ERROR");
		DefaultSipErrorCodes.put(533, "DIAL_ERROR");
		DefaultSipErrorCodes.put(534, "DIAL_ERROR");
		DefaultSipErrorCodes.put(535, "DIAL_ERROR");
		DefaultSipErrorCodes.put(536, "DIAL_ERROR");
		DefaultSipErrorCodes.put(537, "DIAL_ERROR");
		DefaultSipErrorCodes.put(538, "DIAL_ERROR");
		DefaultSipErrorCodes.put(539, "DIAL_ERROR");
		DefaultSipErrorCodes.put(540, "DIAL_ERROR");
		DefaultSipErrorCodes.put(541, "DIAL_ERROR");
		DefaultSipErrorCodes.put(542, "DIAL_ERROR");
		DefaultSipErrorCodes.put(543, "DIAL_ERROR");
		DefaultSipErrorCodes.put(544, "DIAL_ERROR");
		DefaultSipErrorCodes.put(545, "DIAL_ERROR");
		DefaultSipErrorCodes.put(546, "DIAL_ERROR");
		DefaultSipErrorCodes.put(547, "DIAL_ERROR");
		DefaultSipErrorCodes.put(548, "DIAL_ERROR");
		DefaultSipErrorCodes.put(549, "DIAL_ERROR");
		DefaultSipErrorCodes.put(550, "DIAL_ERROR");
		DefaultSipErrorCodes.put(551, "DIAL_ERROR");
		DefaultSipErrorCodes.put(552, "DIAL_ERROR");
		DefaultSipErrorCodes.put(553, "DIAL_ERROR");
		DefaultSipErrorCodes.put(554, "DIAL_ERROR");
		DefaultSipErrorCodes.put(555, "DIAL_ERROR");
		DefaultSipErrorCodes.put(556, "DIAL_ERROR");
		DefaultSipErrorCodes.put(557, "DIAL_ERROR");
		DefaultSipErrorCodes.put(558, "DIAL_ERROR");
		DefaultSipErrorCodes.put(559, "DIAL_ERROR");
		DefaultSipErrorCodes.put(560, "DIAL_ERROR");
		DefaultSipErrorCodes.put(561, "DIAL_ERROR");
		DefaultSipErrorCodes.put(562, "DIAL_ERROR");
		DefaultSipErrorCodes.put(563, "DIAL_ERROR");
		DefaultSipErrorCodes.put(564, "DIAL_ERROR");
		DefaultSipErrorCodes.put(565, "DIAL_ERROR");
		DefaultSipErrorCodes.put(566, "DIAL_ERROR");
		DefaultSipErrorCodes.put(567, "DIAL_ERROR");
		DefaultSipErrorCodes.put(568, "DIAL_ERROR");
		DefaultSipErrorCodes.put(569, "DIAL_ERROR");
		DefaultSipErrorCodes.put(570, "DIAL_ERROR");
		DefaultSipErrorCodes.put(571, "DIAL_ERROR");
		DefaultSipErrorCodes.put(572, "DIAL_ERROR");
		DefaultSipErrorCodes.put(573, "DIAL_ERROR");
		DefaultSipErrorCodes.put(574, "DIAL_ERROR");
		DefaultSipErrorCodes.put(575, "DIAL_ERROR");
		DefaultSipErrorCodes.put(576, "DIAL_ERROR");
		DefaultSipErrorCodes.put(577, "DIAL_ERROR");
		DefaultSipErrorCodes.put(578, "DIAL_ERROR");
		DefaultSipErrorCodes.put(579, "DIAL_ERROR");
		DefaultSipErrorCodes.put(580, "DIAL_ERROR");
		DefaultSipErrorCodes.put(581, "DIAL_ERROR");
		DefaultSipErrorCodes.put(582, "DIAL_ERROR");
		DefaultSipErrorCodes.put(583, "DIAL_ERROR");
		DefaultSipErrorCodes.put(584, "DIAL_ERROR");
		DefaultSipErrorCodes.put(585, "DIAL_ERROR");
		DefaultSipErrorCodes.put(586, "DIAL_ERROR");
		DefaultSipErrorCodes.put(587, "DIAL_ERROR");
		DefaultSipErrorCodes.put(588, "DIAL_ERROR");
		DefaultSipErrorCodes.put(589, "DIAL_ERROR");
		DefaultSipErrorCodes.put(590, "DIAL_ERROR");
		DefaultSipErrorCodes.put(591, "DIAL_ERROR");
		DefaultSipErrorCodes.put(592, "DIAL_ERROR");
		DefaultSipErrorCodes.put(593, "DIAL_ERROR");
		DefaultSipErrorCodes.put(594, "DIAL_ERROR");
		DefaultSipErrorCodes.put(595, "DIAL_ERROR");
		DefaultSipErrorCodes.put(596, "DIAL_ERROR");
		DefaultSipErrorCodes.put(597, "DIAL_ERROR");
		DefaultSipErrorCodes.put(598, "DIAL_ERROR");
		DefaultSipErrorCodes.put(599, "DIAL_ERROR");

		/* Define sip error code for 6XX... code range */

		DefaultSipErrorCodes.put(600, "BUSY");
		// In the 6xx range, 600 and 603 map to BUSY, 604 maps to OPERATOR_INTERCEPT, and every
		// other code maps to DIAL_ERROR.
		DefaultSipErrorCodes.put(601, "DIAL_ERROR");
		DefaultSipErrorCodes.put(602, "DIAL_ERROR");
		DefaultSipErrorCodes.put(603, "BUSY");
		DefaultSipErrorCodes.put(604, "OPERATOR_INTERCEPT");
		DefaultSipErrorCodes.put(605, "DIAL_ERROR");
		DefaultSipErrorCodes.put(606, "DIAL_ERROR");
		DefaultSipErrorCodes.put(607, "DIAL_ERROR");
		DefaultSipErrorCodes.put(608, "DIAL_ERROR");
		DefaultSipErrorCodes.put(609, "DIAL_ERROR");
		DefaultSipErrorCodes.put(610, "DIAL_ERROR");
		DefaultSipErrorCodes.put(611, "DIAL_ERROR");
		DefaultSipErrorCodes.put(612, "DIAL_ERROR");
		DefaultSipErrorCodes.put(613, "DIAL_ERROR");
		DefaultSipErrorCodes.put(614, "DIAL_ERROR");
		DefaultSipErrorCodes.put(615, "DIAL_ERROR");
		DefaultSipErrorCodes.put(616, "DIAL_ERROR");
		DefaultSipErrorCodes.put(617, "DIAL_ERROR");
		DefaultSipErrorCodes.put(618, "DIAL_ERROR");
		DefaultSipErrorCodes.put(619, "DIAL_ERROR");
		DefaultSipErrorCodes.put(620, "DIAL_ERROR");
		DefaultSipErrorCodes.put(621, "DIAL_ERROR");
		DefaultSipErrorCodes.put(622, "DIAL_ERROR");
		DefaultSipErrorCodes.put(623, "DIAL_ERROR");
		DefaultSipErrorCodes.put(624, "DIAL_ERROR");
		DefaultSipErrorCodes.put(625, "DIAL_ERROR");
		DefaultSipErrorCodes.put(626, "DIAL_ERROR");
		DefaultSipErrorCodes.put(627, "DIAL_ERROR");
		DefaultSipErrorCodes.put(628, "DIAL_ERROR");
		DefaultSipErrorCodes.put(629, "DIAL_ERROR");
		DefaultSipErrorCodes.put(630, "DIAL_ERROR");
		DefaultSipErrorCodes.put(631, "DIAL_ERROR");
		DefaultSipErrorCodes.put(632, "DIAL_ERROR");
		DefaultSipErrorCodes.put(633, "DIAL_ERROR");
		DefaultSipErrorCodes.put(634, "DIAL_ERROR");
		DefaultSipErrorCodes.put(635, "DIAL_ERROR");
		DefaultSipErrorCodes.put(636, "DIAL_ERROR");
		DefaultSipErrorCodes.put(637, "DIAL_ERROR");
		DefaultSipErrorCodes.put(638, "DIAL_ERROR");
		DefaultSipErrorCodes.put(639, "DIAL_ERROR");
		DefaultSipErrorCodes.put(640, "DIAL_ERROR");
		DefaultSipErrorCodes.put(641, "DIAL_ERROR");
		DefaultSipErrorCodes.put(642, "DIAL_ERROR");
		DefaultSipErrorCodes.put(643, "DIAL_ERROR");
		DefaultSipErrorCodes.put(644, "DIAL_ERROR");
		DefaultSipErrorCodes.put(645, "DIAL_ERROR");
		DefaultSipErrorCodes.put(646, "DIAL_ERROR");
		DefaultSipErrorCodes.put(647, "DIAL_ERROR");
		DefaultSipErrorCodes.put(648, "DIAL_ERROR");
		DefaultSipErrorCodes.put(649, "DIAL_ERROR");
		DefaultSipErrorCodes.put(650, "DIAL_ERROR");
		DefaultSipErrorCodes.put(651, "DIAL_ERROR");
		DefaultSipErrorCodes.put(652, "DIAL_ERROR");
		DefaultSipErrorCodes.put(653, "DIAL_ERROR");
		DefaultSipErrorCodes.put(654, "DIAL_ERROR");
		DefaultSipErrorCodes.put(655, "DIAL_ERROR");
		DefaultSipErrorCodes.put(656, "DIAL_ERROR");
		DefaultSipErrorCodes.put(657, "DIAL_ERROR");
		DefaultSipErrorCodes.put(658, "DIAL_ERROR");
		DefaultSipErrorCodes.put(659, "DIAL_ERROR");
		DefaultSipErrorCodes.put(660, "DIAL_ERROR");
		DefaultSipErrorCodes.put(661, "DIAL_ERROR");
		DefaultSipErrorCodes.put(662, "DIAL_ERROR");
		DefaultSipErrorCodes.put(663, "DIAL_ERROR");
		DefaultSipErrorCodes.put(664, "DIAL_ERROR");
		DefaultSipErrorCodes.put(665, "DIAL_ERROR");
		DefaultSipErrorCodes.put(666, "DIAL_ERROR");
		DefaultSipErrorCodes.put(667, "DIAL_ERROR");
		DefaultSipErrorCodes.put(668, "DIAL_ERROR");
		DefaultSipErrorCodes.put(669, "DIAL_ERROR");
		DefaultSipErrorCodes.put(670, "DIAL_ERROR");
		DefaultSipErrorCodes.put(671, "DIAL_ERROR");
		DefaultSipErrorCodes.put(672, "DIAL_ERROR");
		DefaultSipErrorCodes.put(673, "DIAL_ERROR");
		DefaultSipErrorCodes.put(674, "DIAL_ERROR");
		DefaultSipErrorCodes.put(675, "DIAL_ERROR");
		DefaultSipErrorCodes.put(676, "DIAL_ERROR");
		DefaultSipErrorCodes.put(677, "DIAL_ERROR");
		DefaultSipErrorCodes.put(678, "DIAL_ERROR");
		DefaultSipErrorCodes.put(679, "DIAL_ERROR");
		DefaultSipErrorCodes.put(680, "DIAL_ERROR");
		DefaultSipErrorCodes.put(681, "DIAL_ERROR");
		DefaultSipErrorCodes.put(682, "DIAL_ERROR");
		DefaultSipErrorCodes.put(683, "DIAL_ERROR");
		DefaultSipErrorCodes.put(684, "DIAL_ERROR");
		DefaultSipErrorCodes.put(685, "DIAL_ERROR");
		DefaultSipErrorCodes.put(686, "DIAL_ERROR");
		DefaultSipErrorCodes.put(687, "DIAL_ERROR");
		DefaultSipErrorCodes.put(688, "DIAL_ERROR");
		DefaultSipErrorCodes.put(689, "DIAL_ERROR");
		DefaultSipErrorCodes.put(690, "DIAL_ERROR");
		DefaultSipErrorCodes.put(691, "DIAL_ERROR");
		DefaultSipErrorCodes.put(692, "DIAL_ERROR");
		DefaultSipErrorCodes.put(693, "DIAL_ERROR");
		DefaultSipErrorCodes.put(694, "DIAL_ERROR");
		DefaultSipErrorCodes.put(695, "DIAL_ERROR");
		DefaultSipErrorCodes.put(696, "DIAL_ERROR");
		DefaultSipErrorCodes.put(697, "DIAL_ERROR");
		DefaultSipErrorCodes.put(698, "DIAL_ERROR");
		DefaultSipErrorCodes.put(699, "DIAL_ERROR");

		// The constant true is reached only after all 400 puts have run.
		return true;
	}

	/**
	 * Looks the code up directly, with no range check or rounding to a class. For example, 404
	 * gives "OPERATOR_INTERCEPT", while 200 or 700 have no entry and return null. Callers must
	 * therefore handle null for codes outside 300–699.
	 */
	public String getResultString(int errorCode) {

		return DefaultSipErrorCodes.get(errorCode);
	}

	/**
	 * 
	 * Private restricted constructor method to ensure singleton instance
	 *
	 */
	private FEEnvManager() {

		// This is the only place the table is filled. Because instance() constructs at most once,
		// each put runs a single time and the entries are never overwritten afterwards.
		initErrorCodes();
	}

	/**
	 * This method will get the instance of Voice Env Manager
	 * 
	 * @return Env Manager instance
	 */
	public static FEEnvManager instance() {

		// This first check skips the lock on every call after the instance exists, which keeps the
		// common path cheap.
		if (envManager == null) {
			synchronized (FEEnvManager.class) {
				// This second check is needed because another thread may have created the instance
				// while this one waited for the lock. Without it, the constructor and the table
				// fill could run twice.
				if (envManager == null) {
					envManager = new FEEnvManager();
				}
			}
		}

		return envManager;
	}

	/**
	 * 
	 * Method to return core ip address
	 * 
	 * @param farm
	 * @return	Returns a randomly chosen core ip, or null if the farm has none
	 */
	public String getCoreIp(final ConfigFarm farm) {

		// The checks short-circuit, so getCoreVip() is not read when farm is null. The literal "0"
		// is treated the same as an empty value. A value such as " 0" with surrounding spaces does
		// not match and passes through.
		if (farm == null ||
			farm.getCoreVip().isEmpty() ||
			farm.getCoreVip().contentEquals("0")) {

			// The caller receives null after this log line, so it must check the result before
			// using it as an address.
			logger.error("This is a critical error we could not locate the core ip ");

			return null;
		}

		String coreIp = farm.getCoreVip();
			
		// The entries are not trimmed, so "a, b" yields "a" and " b". String.split drops trailing
		// empty pieces, so "a," yields only "a".
		String[] coreIps = coreIp.split(",");
	
		// The entries are tried in order. For "a,b,c", if the first draw is not 1 and the second
		// is, "b" is returned. If no draw is 1, the loop ends and the last entry, "c", is
		// returned.
		for(final String cip : coreIps) {
		
			// The candidate is kept in coreIp so that, if no draw selects one, the fallback after
			// the loop is the last entry and not the raw comma separated value.
			coreIp = cip;
				
			// An entry is taken only when FEManager's randInt(0,2) returns exactly 1. Any other
			// draw moves on to the next entry.
			if(1 == FEManager.instance().randInt(0,2)) {
				
				logger.debug("Randomly chose ip address [" + coreIp +"] ");
				
				return cip;
			}
		}
			

		// With a single address, this returns that address whatever the draws were. If the split
		// produced no entries at all, for example for the value ",", the loop never runs and the
		// whole raw value is returned unchanged.
		return coreIp;
	}

	/**
	 * 
	 * Method to return outbound proxy ip address
	 * 
	 * @param farm
	 * @return	Returns the outbound proxy of the farm, or the local default
	 */
	public String getOutboundProxy(final ConfigFarm farm) {

		// The same null, empty and "0" rules as getCoreIp apply here. Unlike getCoreIp, a missing
		// value yields a usable default instead of null.
		if (farm == null ||
			farm.getOutboundProxy().isEmpty() ||
			farm.getOutboundProxy().contentEquals("0")) {

			// The farm's value is returned as stored, with no splitting or trimming, so a comma
			// separated value would come back whole.
			return OUTBOUND_PROXY;
		}

		return farm.getOutboundProxy();
	}

	/**
	 * Method to return the Vcc Url associated with the domain
	 * @param domain
	 * @return the domain's Vcc Url, or the local default
	 */
	public String getVccUrl(final ConfigDomain domain) {
	
		// The checks short-circuit, so getVccUrl() is not read when domain is null. The literal
		// "0" counts as unset, just as it does for the farm fields.
		if (domain == null || 
			domain.getVccUrl().isEmpty() || 
			domain.getVccUrl().contentEquals("0")) {

			// This gives the same local default for a null domain, an empty value or "0", so
			// callers cannot tell those three cases apart from the result.
			return VCC_URL;
		}

		return domain.getVccUrl();
	}

}

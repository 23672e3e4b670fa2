/*
 * Gathers settings for QR code login in singleton holders. QrConfig holds a token length, key
 * length, key bytes and a date pattern, and AppCredentials holds app ids and two key byte arrays.
 * Enums name the login types and results. logMessage sends verbose logs to SyLog under the tag
 * "OK_qr", and getHandlers supplies the decoders.
 */
package app.qr;

import java.util.ArrayList;
import java.util.List;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import app.core.SyLog;

/**
 * QR 코드 로그인 관련 설정값 및 처리 도우미
 */
public final class QrLoginHelper {
	
	public static final QrLoginHelper instance = new QrLoginHelper();

	public final void logMessage(String msg) {
		// A null message is logged as "{null log}" instead of being passed on.
		String logMsg = msg == null ? "{null log}" : msg;
		SyLog.INSTANCE.verboseWithTag("OK_qr", logMsg, 7);
	}

	private QrLoginHelper() {
	}
	
	public static final class QrConfig {
		public static final QrConfig instance = new QrConfig();

		private static final int tokenLength;

		private static final int keyLength;

		private static final byte[] keyBytes;

		private static final String dateFormat;

		/**
		 * The values are set once in the static block below, and the getters read those static
		 * fields through the instance.
		 */
		public final int getTokenLength() {
			return this.tokenLength;
		}

		public final int getKeyLength() {
			return this.keyLength;
		}

		/**
		 * Returns the shared static array itself, so a caller writing into it changes what every
		 * later caller reads.
		 */
		public final byte[] getKeyBytes() {
			return this.keyBytes;
		}

		public final String getDateFormat() {
			return this.dateFormat;
		}

		private QrConfig() {
		}

		static {
			tokenLength = 26;
			keyLength = 12;
			// 키 값 (12바이트)
			keyBytes = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '1'};
			dateFormat = "ddssmmMMyyyyHH";
		}
	}

	public static final class AppCredentials {
		public static final AppCredentials instance = new AppCredentials();

		private static final int[] appIds;

		private static final byte[] secretKeyOne;
		private static final byte[] secretKeyTwo;

		public final int[] getAppIds() {
			return this.appIds;
		}

		public final byte[] getSecretKeyOne() {
			return this.secretKeyOne;
		}

		public final byte[] getSecretKeyTwo() {
			return this.secretKeyTwo;
		}

		private AppCredentials() {
		}

		static {
			appIds = new int[]{1, 2};

			secretKeyOne = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '1'};

			secretKeyTwo = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '2'};
		}
	}

	public final List getHandlers() {
		// Each call builds a new list of fresh decoder instances, with NatureQrDecoder first and
		// UdrkQrDecoder second.
		List handlers = new ArrayList<>();
		handlers.add(new NatureQrDecoder());
		handlers.add(new UdrkQrDecoder());
		return handlers;
	}

	/**
	 * Each login type carries a one-character code, 'N' or 'U', read through getCode.
	 */
	public enum LoginType {
		NATURE_LOGIN('N'),
		UDRK_AUTH('U');

		private static final EnumEntries entries;
		private final char code;

		public final char getCode() {
			return this.code;
		}

		static {
			entries = EnumEntriesKt.enumEntries(values());
		}

		private LoginType(char code) {
			this.code = code;
		}
	}

	public enum LoginResult {
		SUCCESS,
		ALREADY_LOGGED_IN,
		STOP,
		INVALID_QR_CODE,
		INVALID_ACC_TOKEN,
		FAIL_REQ,
		FAIL_UNKNOWN;

		private static final EnumEntries entries;

		static {
			entries = EnumEntriesKt.enumEntries(values());
		}
	}
}

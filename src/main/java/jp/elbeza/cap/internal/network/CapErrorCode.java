package jp.elbeza.cap.internal.network;

/**
 * Error codes answered by the CAP server in ECODE.
 */
public class CapErrorCode {

	public enum SERVER_ERROR_CODE {

		None(0);

		private final int value;

		SERVER_ERROR_CODE(int value) {
			this.value = value;
		}

		/**
		 * A code that no constant holds gives None.
		 */
		public static SERVER_ERROR_CODE fromInteger(int code) {
			for (SERVER_ERROR_CODE c : values()) {
				if (c.value == code) {
					return c;
				}
			}
			return None;
		}

		public int value() {
			return value;
		}
	}
}

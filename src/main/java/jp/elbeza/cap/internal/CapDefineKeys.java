package jp.elbeza.cap.internal;

/**
 * Names shared with the CAP server, the content page and the local store.
 */
public class CapDefineKeys {

    /**
     * Scheme of the urls through which the content page calls the SDK, e.g. "capsdk://close".
     */
    public static final String CAP_URLCHEME = "capsdk://";

    /**
     * Request and response names of the CAP server protocol.
     */
    public static class ProtocolKey {
        public static final String SVER = "SVER";
        public static final String TXID = "TXID";
        public static final String TXTIME = "TXTIME";
        /**
         * APPID, USER, UUID, FPRINT and LANG, together with ENV, also name the values that
         * CapWebViewHelper hands to the content page, so the page reads them under these names.
         */
        public static final String APPID = "APPID";
        public static final String USER = "USER";
        public static final String OTP = "OTP";
        public static final String UUID = "UUID";
        public static final String FPRINT = "FPRINT";
        public static final String LANG = "LANG";
        public static final String OPT = "OPT";
        public static final String ACTION = "ACTION";
        public static final String ATIME = "ATIME";
        public static final String OPTION = "OPTION";
        public static final String CMD = "CMD";
        public static final String BODY = "BODY";
        public static final String SECURE = "SECURE";
        public static final String RESPONSE = "RESPONSE";
        public static final String SUCCESS = "SUCCESS";
        public static final String ECODE = "ECODE";
        public static final String SERVERTIME = "SERVERTIME";
        /**
         * CapServerTimeResponse reads SERVICELIST, MAINTENANCE, WEBURL and the two reset interval
         * names from the server time response.
         */
        public static final String SERVICELIST = "SERVICELIST";
        public static final String MAINTENANCE = "MAINTENANCE";
        public static final String WEBURL = "WEBURL";
        public static final String RESETINTERVAL = "RESETINTERVAL";
        public static final String RESETINTERVALSANDBOX = "RESETINTERVALSANDBOX";
        public static final String ENV = "ENV";
        public static final String CONNECTTIMEOUTMSEC = "CONNECTTIMEOUTMSEC";
        public static final String READTIMEOUTMSEC = "READTIMEOUTMSEC";
        /**
         * Query names of the content page's calls.
         */
        public static final String REQID = "reqid";
        /**
         * Unlike the upper-case server names, these are lower case. CapWebViewHelper reads reqid,
         * path, params and options from the webrpc url, and fpid from the fingerprint url.
         */
        public static final String PATH = "path";
        public static final String PARAMS = "params";
        public static final String OPTIONS = "options";
        public static final String FPID = "fpid";
    }

    /**
     * Keys of the local store.
     */
    public static class UserDataStoreKeys {
        /**
         * USER, UUID, FPRINT and RESETINTERVAL repeat ProtocolKey strings but name stored entries,
         * so renaming one leaves entries saved under the old name unread.
         */
        public static final String USER = "USER";
        public static final String UUID = "UUID";
        public static final String FPRINT = "FPRINT";
        public static final String INSTALLED = "INSTALLED";
        public static final String QUESTACTIONDATA = "QUESTACTIONDATA";
        public static final String REQUESTWAITINGQUEUE = "REQUESTWAITINGQUEUE";
        public static final String RESETINTERVAL = "RESETINTERVAL";
    }

    public static class HttpMethod {
        public static final String GET = "GET";
        public static final String POST = "POST";
    }

    /**
     * Put before a host, e.g. "https://" + host.
     */
    public static class HttpProtocolScheme {
        /**
         * Each ends with "://", so a bare host such as CapConfig.sCapServerProductionHost, which
         * has no scheme, is appended directly.
         */
        public static final String HTTP = "http://";
        public static final String HTTPS = "https://";
    }
}

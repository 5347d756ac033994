/*
 * Persists SDK data in a SharedPreferences file named per app, and every read, write and removal
 * made through this class holds one shared lock. Strings and string sets are encrypted with a
 * salted AES-128 helper before they are written and decrypted when loaded; a value that decrypts
 * as unsalted is written back in salted form during the load. The typed load overloads return the
 * caller's default when the preferences cannot be reached. The wrapper methods map fixed keys onto
 * store and load, turning quest action maps and request queues into JSON through Jackson wrapper
 * classes. Cache clearing removes fixed groups of user keys, either on demand or on a first start
 * when the marker directory is absent.
 */
package jp.elbeza.cap.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.misc.CapFileUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;

/**
 * CAPで使用するローカルの永続データの保存場所
 */
public class CapSharedDataStore {

    /**
     * データ保存時に暗号化する際の暗号化シークレットキー
     */
    private static final String STORAGEDATA_SECURE_KEY = "REPLACE_ME_KEY16";

    /**
     * データを保存するSharedPreference名のプレフィックス
     */
    private static final String STORAGE_PREFIXNAME_PREF = "jp.elbeza.cap.";

    /**
     * ロック用のダミーObject
     */
    private final static String sSyncObject = "";


    /**
     * ユーザーに紐づくキャッシュデータを削除する
     */
    public static void clearUserCaches() {
        // All four keys are removed with one editor and one apply through remove(Collection).
        // INSTALLED, FPRINT and UUID are not in the list, so the install time and the identifiers
        // stay stored.
        try {
            List<String> keys = new ArrayList<>();
            keys.add(CapDefineKeys.UserDataStoreKeys.USER);
            keys.add(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA);
            keys.add(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE);
            keys.add(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL);

            remove(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 操作対象のSharePreferencesを取得する
     * @return 取得できない場合はnull
     */
    public static SharedPreferences getSharedPreferences() {
        try {
            // The appid is read from the current config on each call instead of being cached, so
            // the file this class uses follows whatever config is active at the time.
            int appid = CapClient.getInstance().getConfig().getAppid();

            String prefFileName = STORAGE_PREFIXNAME_PREF + appid;

            // The file is named per appid, e.g. appid 12 gives "jp.elbeza.cap.12", so each app
            // configuration keeps a separate store. Any failure to reach the client, config or
            // activity yields null instead of throwing.
            return CapClient.getInstance().getActivity().getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * すべての保存空間のkey,valueを取得する。
     * @return key,valueのMap
     */
    public static Map<String,?> loadAll() {
        // Holding the shared lock keeps this snapshot from running in the middle of a store or
        // remove made through this class.
        synchronized (sSyncObject) {
            try {
                CapLogUtil.debugLog("CapSharedDataStore.loadAll");

                SharedPreferences sharedPrefs = getSharedPreferences();
                // A missing preferences object is turned into an exception so the single catch
                // block logs it and the method falls through to return null.
                if (sharedPrefs == null) throw new Exception();

                // Values come back exactly as stored, so strings and string sets are still
                // encrypted here; only the typed load overloads decrypt.
                return sharedPrefs.getAll();
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.loadAll called but fail");
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * データを保存空間から削除
     * @param key   削除するデータのキー文字列
     */
    public static void remove(String key) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later load sees the removal before the file is written.
                SharedPreferences.Editor e = sharedPrefs.edit();
                e.remove(key);
                e.apply();

                CapLogUtil.debugLog("CapSharedDataStore.remove called get with key:" + key);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.remove called but fail with key:" + key);
                e.printStackTrace();
            }
        }
    }

    /**
     * データを保存空間から削除
     * @param keys   削除するデータのキー文字列Collection
     */
    public static void remove(Collection<String> keys) {
        synchronized (sSyncObject) {
            // The builder is created outside the try so the failure log can list the keys reached
            // before the exception, each followed by a comma, e.g. "a,b,".
            StringBuilder builder = new StringBuilder();
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // One editor and one apply cover all keys, so they are removed together. An empty
                // collection still calls apply, with no changes.
                SharedPreferences.Editor e = sharedPrefs.edit();
                for (String key : keys) {
                    e.remove(key);
                    builder.append(key).append(",");
                }
                e.apply();
                CapLogUtil.debugLog("CapSharedDataStore.remove called get with keys:" + builder.toString());
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.remove called but fail with keys:" + builder.toString());
                e.printStackTrace();
            }
        }
    }


    /**
     * データを保存空間に記録
     * @param key   保存するデータに対しての一意のキー文字列
     * @param val   保存するデータオブジェクト
     */
    public static void store(String key, Object val) {
            // The runtime type of val selects the editor method. Integer, Long, Float and Boolean
            // are stored unchanged, while a String or the elements of a Set are encrypted first.
            synchronized (sSyncObject) {
                try {
                    SharedPreferences sharedPrefs = getSharedPreferences();
                    if (sharedPrefs == null) throw new Exception();

                    SharedPreferences.Editor e = sharedPrefs.edit();
                    if (val instanceof Integer) {
                        e.putInt(key, (Integer) val);
                    } else if (val instanceof Long) {
                        e.putLong(key, (Long) val);
                    } else if (val instanceof Float) {
                        e.putFloat(key, (Float) val);
                    } else if (val instanceof Boolean) {
                        e.putBoolean(key, (Boolean) val);
                    } else if (val instanceof String) {
                        String secureVal = (String) val;
                        try {
                            // If encryption throws, the plain text is stored instead. The String
                            // load overload returns such text unchanged when it cannot decrypt it.
                            secureVal = CapAes128CryptUtil.encryptAes128Salted(STORAGEDATA_SECURE_KEY, secureVal);
                        } catch (Exception ee) {
                            CapLogUtil.debugLog("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + val);
                        }
                        e.putString(key, secureVal);
                    } else if (val instanceof Set) {
                        // Set<String> のみ使うようにする
                        @SuppressWarnings("unchecked") Set<String> src = (Set<String>) val;

                        // A new set is filled instead of changing the caller's set, because each
                        // element is swapped for its encrypted form.
                        Set<String> dst = new HashSet<>();
                        for (String s : src) {
                            try {
                                s = CapAes128CryptUtil.encryptAes128Salted(STORAGEDATA_SECURE_KEY, s);
                            } catch (Exception ee) {
                                CapLogUtil.debugLog("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + s);
                            }
                            dst.add(s);
                        }
                        e.putStringSet(key, dst);
                    } else {
                        // SharedPreferences では互換性の無い形式
                        throw new Exception();
                    }
                    // Reached only after a supported type was put. A null val or any other type,
                    // such as a Double, threw above, so the editor is never applied and the old
                    // value stays.
                    e.apply();
                    CapLogUtil.debugLog("CapSharedDataStore.store called with key:" + key + ", val: " + val);
                } catch (Exception e) {
                    CapLogUtil.debugLog("CapSharedDataStore.store called but fail with key:" + key + ", val: " + val);
                    e.printStackTrace();
                }
            }
        }

    /**
     * データを保存空間から取得
     * @param key   取得するデータのキー文字列
     * @return      保存されたデータ（保存されていない場合は引数で渡したdefaultReturn値）
     */
    public static Integer load(String key, Integer defaultReturn) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // Unboxing defaultReturn means a null default throws NullPointerException here. A
                // key that holds another type, such as a Long, makes getInt throw
                // ClassCastException. Both end in the catch, which returns defaultReturn.
                Integer  returnObject = sharedPrefs.getInt(key, defaultReturn);
                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + returnObject);
                return returnObject;
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }

            return defaultReturn;
        }
    }

    /**
     * データを保存空間から取得
     * @param key   取得するデータのキー文字列
     * @return      保存されたデータ（保存されていない場合は引数で渡したdefaultReturn値）
     */
    public static Float load(String key, Float defaultReturn) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // Same rules as the Integer overload: a null default or a key stored with another
                // type ends in the catch and returns defaultReturn.
                Float  returnObject = sharedPrefs.getFloat(key, defaultReturn);
                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + returnObject);
                return returnObject;
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return defaultReturn;
        }
    }

    /**
     * データを保存空間から取得
     * @param key   取得するデータのキー文字列
     * @return      保存されたデータ（保存されていない場合は引数で渡したdefaultReturn値）
     */
    public static Boolean load(String key, Boolean defaultReturn) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // A key stored as a non-boolean, or a null default, is caught below and gives back
                // defaultReturn.
                Boolean  returnObject = sharedPrefs.getBoolean(key, defaultReturn);
                CapLogUtil.debugLog("CapSharedDataStore.load called get with key:" + key + ", val: " + returnObject);
                return returnObject;
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return defaultReturn;
        }
    }


    /**
     * データを保存空間から取得
     * @param key   取得するデータのキー文字列
     * @return      保存されたデータ（保存されていない場合は引数で渡したdefaultReturn値）
     */
    public static Long load(String key, Long defaultReturn) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // Values written by storeInstalled and storeResetIntervalMSecs are read here; a
                // key stored as an Integer throws ClassCastException and yields defaultReturn.
                Long  returnObject = sharedPrefs.getLong(key, defaultReturn);
                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + returnObject);
                return returnObject;
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return defaultReturn;
        }
    }


    /**
     * データを保存空間から取得
     * @param key   取得するデータのキー文字列
     * @return      保存されたデータ（保存されていない場合は引数で渡したdefaultReturn値）
     */
    public static String load(String key, String defaultReturn) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();

                // The default is passed to getString, so for a missing key it goes through the
                // same decryption attempt as stored text. A non-empty default that cannot be
                // decrypted comes back unchanged.
                String encryptedReturnString = sharedPrefs.getString(key, defaultReturn);
                // Starts as "" so a missing value, an empty stored value and a null default all
                // produce "" instead of null.
                String returnString = "";

                if (!TextUtils.isEmpty(encryptedReturnString)) {
                    try {
                        // The returned pair holds the plain text and whether the stored value used
                        // the salted format.
                        Pair<String, Boolean> decryptedVal = CapAes128CryptUtil.decryptAes128Salted(STORAGEDATA_SECURE_KEY, encryptedReturnString);
                        if (decryptedVal == null) throw new Exception();

                        returnString = decryptedVal.first;
                        // store() takes the same lock again on this thread, which Java monitors
                        // allow. It rewrites the value salted, so the next load of this key skips
                        // this branch.
                        if (!decryptedVal.second) {
                            // saltなしの暗号化方式で暗号化されていた場合
                            // salt暗号化に移行する
                            store(key, returnString);
                        }
                    } catch (Exception e) {
                        // Covers text stored in plain form when encryption failed in store, and
                        // any value the helper cannot decrypt; the stored text is returned as is.
                        CapLogUtil.debugLog("CapSharedDataStore.load fail to decrypted with key:" + key + ", val: " + encryptedReturnString);
                        // failed to decrypted, not encrypted text.
                        returnString = encryptedReturnString;
                    }
                }

                // The plain and stored values are logged together only when the config reports
                // debug mode.
                if (CapClient.getInstance().getConfig().isDebug()) {
                    CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + returnString + ", encryptedVal: " + encryptedReturnString);
                }

                // decryptedVal.first may be null, and that is mapped to "".
                return returnString != null ? returnString : "";
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            // Reached only when the preferences are missing or a read throws. Unlike the success
            // path, this returns null when the default is null.
            return defaultReturn;
        }
    }

    /**
     * データを保存空間から取得
     * @param key   取得するデータのキー文字列
     * @return      保存されたデータ（保存されていない場合は引数で渡したdefaultReturn値）
     */
    public static Set<String> load(String key, Set<String> defaultReturn) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences();
                if (sharedPrefs == null) throw new Exception();
                // For a missing key the default set itself is iterated. With a null default the
                // loop throws NullPointerException, and the catch returns that null.
                Set<String> srcSet = sharedPrefs.getStringSet(key, defaultReturn);
                // Results go into a new set, so neither the stored set nor the default set is
                // changed.
                Set<String> dstSet = new HashSet<>();
                boolean isNeedSecureStore = false;

                for (String encryptedItem : srcSet) {
                    String item = encryptedItem;

                    try {
                        Pair<String, Boolean> decrypted = CapAes128CryptUtil.decryptAes128Salted(STORAGEDATA_SECURE_KEY, encryptedItem);
                        if (null == decrypted) {
                            throw new Exception();
                        }
                        String decryptedItem = decrypted.first;
                        if (!decrypted.second) {
                            // One unsalted element is enough to mark the whole set for rewriting
                            // in salted form.
                            isNeedSecureStore = true;
                        }
                        if (null == decryptedItem) {
                            // An element that decrypts to null is left out of the result, and also
                            // out of the rewritten set if a rewrite happens.
                            continue;
                        }
                        item = decryptedItem;
                    } catch (Exception e) {
                        // An element that cannot be decrypted is kept in its stored form.
                        CapLogUtil.debugLog("CapSharedDataStore.load fail to decrypted with key:" + key + ", val: " + item);
                    }
                    dstSet.add(item);
                }

                if (isNeedSecureStore) {
                    // saltなしの暗号化から、salt入りのセキュアな暗号化に更新する
                    CapLogUtil.debugLog("CapSharedDataStore.load store as New Secure:" + key + ", itemcount: " + dstSet.size());

                    // store encrypts the decrypted set again with salt. For example, a stored set
                    // with "a" unsalted and "b" salted returns {a, b} and is rewritten with both
                    // salted.
                    store(key, dstSet);
                }

                // The log shows srcSet, the stored encrypted items, not the values returned.
                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + srcSet);

                return dstSet;
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return defaultReturn;
        }
    }

    //=================================================================================================================
    // clear data
    //=================================================================================================================
    /**
     * インストール済みディレクトリが存在しない場合（初回起動時）にキャッシュストレージを削除する
     */
    public static void checkFirstStartupAndCleanCaches(Context context) {
        // A null context skips the check entirely and leaves all caches in place.
        if (context == null) return;

        try {
            String fullInstallFilePath = context.getFilesDir().getAbsolutePath();
            if (TextUtils.isEmpty(fullInstallFilePath)) return;
            // The marker path is the app's files directory followed by "/.capsdk".
            fullInstallFilePath += "/.capsdk";

            File f = new File(fullInstallFilePath);
            // When CapFileUtil reports the marker directory as existing, the app counts as already
            // set up and nothing is removed.
            if (CapFileUtil.isExistDirectory(f, true)) {
                // installed processed. skip cleaning
                return;
            }

            // clean cache files

            List<String> keys = new ArrayList<>();
            // Unlike clearUserCaches, this list includes INSTALLED and leaves out RESETINTERVAL. A
            // first start therefore also drops the recorded install time but keeps the reset
            // interval.
            keys.add(CapDefineKeys.UserDataStoreKeys.INSTALLED);
            keys.add(CapDefineKeys.UserDataStoreKeys.USER);
            keys.add(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA);
            keys.add(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE);

            remove(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=================================================================================================================
    // wrapper
    //=================================================================================================================

    /**
     * インストールされたflagを記録
     * @param installed
     */
    public static void storeInstalled(long installed) {
        // The long is boxed to Long, so store takes the putLong branch and loadInstalled reads it
        // back through the Long overload.
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.INSTALLED, installed);
    }

    /**
     * インストールされたflagを読み取る
     * @return 記録されたflag（未記録の場合は0）
     */
    public static Long loadInstalled() {
        // A long literal selects the Long overload. 0 means no install time was ever recorded.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.INSTALLED, 0L);
    }

    /**
     * フィンガープリントIDを保存
     * @param fingerPrintId
     */
    public static void storeFingerprintId(String fingerPrintId) {
        // Goes through the String branch of store, so the ID is saved encrypted.
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.FPRINT, fingerPrintId);
    }

    /**
     * フィンガープリントIDを読み込む
     * @return  storeFingerprintId()で保存したID
     */
    public static String loadFingerprintId() {
        // An empty default means a missing ID comes back as "" instead of null.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.FPRINT, "");
    }

    /**
     * UUIDを保存
     * @param uuid
     */
    public static void storeUUID(String uuid) {
        // Saved through the String branch, so it is encrypted like the other identifiers.
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.UUID, uuid);
    }

    /**
     * UUIDを読み込む
     * @return  storeUUID()で保存したUUID
     */
    public static String loadUUID() {
        // Returns "" when no UUID has been stored.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.UUID, "");
    }

    /**
     * ユーザーデータを保存
     * @param user
     */
    public static void storeUser(String user) {
        // User data is one of the keys removed by clearUserCaches and by the first-start clean-up.
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.USER, user);
    }

    /**
     * ユーザーデータを読み込む
     * @return  storeUser()で保存したユーザーデータ
     */
    public static String loadUser() {
        // Returns "" after either cache clearing has removed the key.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.USER, "");
    }



    /**
     * 現在の進行度のデータを保存
     * @param actions
     */
    public static void storeQuestActionData(Map<String, CapQuestAction> actions) {
        try {
            // Wrapping the map gives a JSON object with one questactions property, e.g.
            // {"questactions":{...}}, which is the shape loadQuestActionData reads.
            QuestActionDataWrapper wrapper = new QuestActionDataWrapper();
            wrapper.questactions = actions;
            ObjectMapper mapper = new ObjectMapper();
            // A serialization failure is caught below, so nothing is stored and the previous value
            // stays.
            String actionsStr = mapper.writeValueAsString(wrapper);

            // Stored as a String, so the JSON is encrypted before it reaches the preferences file.
            CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA, actionsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 現在の進行度のデータを読み込む
     * @return 進行度データ(空の場合はHashMapインスタンスが返る）
     */
    public static Map<String, CapQuestAction> loadQuestActionData() {
        try {
            // load has already decrypted the text, so the mapper receives plain JSON.
            String actionsStr = CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA, "");
            if (!TextUtils.isEmpty(actionsStr)) {
            ObjectMapper mapper = new ObjectMapper();
            // An empty string skips parsing and falls through to the empty map at the end.
            QuestActionDataWrapper wrapper = mapper.readValue(actionsStr, QuestActionDataWrapper.class);
            if (wrapper == null || wrapper.questactions == null) {
                    // return empty container is fail
                    return new HashMap<String, CapQuestAction>();
                } else {
                    return wrapper.questactions;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for an empty stored value or a parse failure. Each of these paths returns a new
        // empty HashMap, so callers never receive null.
        return new HashMap<String, CapQuestAction>();
    }

    /**
     * リクエスト待ちキューを保存
     * @param contextList
     */
    public static void storeRequestWaitingQueues(List<CapRequestContext> contextList) {
        try {
            // Uses the same wrapper pattern as the quest data, with a contextlist property at the
            // JSON root.
            RequestContextWrapper wrapper = new RequestContextWrapper();
            wrapper.contextlist = contextList;
            ObjectMapper mapper = new ObjectMapper();
            String contextListStr = mapper.writeValueAsString(wrapper);
            // Encrypted through the String branch of store; a serialization failure leaves the old
            // queue stored.
            CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE, contextListStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * リクエスト待ちキューを読み込む
     * @return キューのリスト
     */
    public static List<CapRequestContext> loadRequestWaitingQueues() {
        try {
            // An empty or missing value skips parsing and returns a new empty list.
            String contextListStr = CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE, "");
            if (!TextUtils.isEmpty(contextListStr)) {
            ObjectMapper mapper = new ObjectMapper();
            RequestContextWrapper wrapper = mapper.readValue(contextListStr, RequestContextWrapper.class);
            if (wrapper == null || wrapper.contextlist == null) {
                    // return empty container is fail
                    return new ArrayList<CapRequestContext>();
                } else {
                    return wrapper.contextlist;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A parse failure also ends here, so the caller always gets a list it can change.
        return new ArrayList<CapRequestContext>();
    }

    /**
     * サーバー側のキャッシュリセット指針情報を保存する
     * @param interval
     */
    public static void storeResetIntervalMSecs(long interval) {
        // Stored through the Long branch. clearUserCaches removes this key, after which the load
        // returns 0.
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL, interval);
    }

    /**
     * サーバー側のキャッシュリセット指針を取得する
     * @return キャッシュリセット指針となるサーバー時間milliseconds
     */
    public static Long loadResetIntervalMSecs() {
        // A result of 0 means no value is stored, for example after clearUserCaches.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL, 0L);
    }

    //==============================================================
    // wrapper
    //===============================================================
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestContextWrapper implements Serializable {
        /**
         * Jackson uses the public field name as the JSON property, so renaming it stops queues
         * stored under the old name from loading.
         */
        public List<CapRequestContext> contextlist;
    }

    /**
     * ignoreUnknown lets stored JSON with extra root properties still be read instead of failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class QuestActionDataWrapper implements Serializable {
        /**
         * The field name is the stored JSON property, so it must stay as it is for saved quest
         * data to load.
         */
        public Map<String, CapQuestAction> questactions;
    }


}

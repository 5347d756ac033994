/*
 * Estimates the server clock from one recorded server timestamp plus the local time that has
 * passed since it was recorded. Until updateServerTime gets a positive value, both bases are 0, so
 * the estimate equals the client clock.
 */
package jp.elbeza.cap.internal;

import java.util.Date;

/**
 * サーバー時間管理
 */
public class CapServerTime {

    /**
     * singleton
     */
    private static CapServerTime sInstance;

    public static synchronized CapServerTime getInstance() {
        if (sInstance == null) {
            sInstance = new CapServerTime();
        }
        return sInstance;
    }


    private long mServerTimeMSec = 0;
    private long mBaseClientTimeMSec = 0;

    /**
     * 現在のサーバー時間を取得する
     * @return 現在のサーバー時間
     */
    public long getServerTimeMsec() {
        // サーバー側の時間 + (現在のクライアントの時間 - 最後にクライアント側で保持した時のクライアント時間)
        long clientTimeMSec = (new Date()).getTime();
        // For example, server time 1000 recorded at client time 5000 and read at client time 5300
        // gives 1000 + 300 = 1300.
        return mServerTimeMSec + (clientTimeMSec - mBaseClientTimeMSec);
    }

    /**
     * サーバー時間を記録
     * @param time    サーバー時間（0以下の場合は無視される）
     */
    public void updateServerTime(long time) {
        if (time > 0) {
            // サーバー時間と、クライアント時間を更新
            mServerTimeMSec = time;
            mBaseClientTimeMSec = (new Date()).getTime();
        }
    }

}

/*
 * Drains the waiting request queue on a pooled background thread, sending at most four requests
 * per run with growing pauses between them. checkAndRun starts a run only when CapClient reports
 * it is initialized and no earlier run still has the running flag set. Each pass waits in 500 ms
 * steps while the active queue is non-empty, then pops one waiting request. It drops the request
 * if its expire time is already past by server time, and otherwise hands it to CapClientConnector.
 * A run ends on the fifth count, an empty waiting queue or any exception. Its finally block then
 * resets the count and the running flag so the next checkAndRun can start afresh.
 */
package jp.elbeza.cap.internal.network;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapClientConnector;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.misc.CapLogUtil;

/**
 * リクエストの実行スケジューラ
 *
 */

public class CapRequestScheduledExecutor {
  public static synchronized CapRequestScheduledExecutor getInstance() {
      if (sInstance == null) {
          sInstance = new CapRequestScheduledExecutor();
      }
      return sInstance;
  }
  /**
   * The pool has two threads, but the mRunning check in checkAndRun lets only one run start until
   * the previous run clears the flag.
   */
  static ScheduledExecutorService sExecutor = Executors.newScheduledThreadPool(2);
  private static CapRequestScheduledExecutor sInstance = null;
  /**
   * 30 s, the pause used after the fourth request of a run.
   */
  private static long THIRY_SECONDS_MSEC = 30 * 1000;

  /**
   * Counts requests taken in the current run, not retries of one request. It is reset to 0 when
   * the run ends.
   */
  private int mRequestRetryCount;
  private boolean mRunning;

  /**
   * コンストラクタ
   */
  public CapRequestScheduledExecutor() {
      mRequestRetryCount = 0;
      mRunning = false;
  }

  /**
   * Counts 1 to 4 pass and 5 stops. Since increaseAndGetRequestRetryCount increments before
   * returning, one run sends at most four waiting requests.
   */
  private static boolean canRetry(int requestRetryCount) {
      if (requestRetryCount > 4) {
          return false;
      }
      return true;
  }

  /**
   * スケジューラスレッドを開始
   */
  private static void executeRequestScheduler() {
      sExecutor.execute(new Runnable() {
          @Override
          public void run() {
              try {
                  try {
                      while (true) {
                          CapRequestQueue queue = CapRequestQueue.getInstance();
                          // Active requests take priority. This branch sleeps 500 ms and checks
                          // again without using up a count.
                          if (queue.isActiveRunning()) {
                              // アクティブがある場合はループ
                              CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler isActiveRunning and continue");
                              Thread.sleep(500);
                          } else {
                              // The count is taken before the pop, so finding the queue empty
                              // still uses one count. The finally block resets it either way.
                              int retryCnt = getInstance().increaseAndGetRequestRetryCount();
                              if (!canRetry(retryCnt)) {
                                  CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler retryCount max reached and reset.");
                                  break;
                              }
                              // Removes the request from the in-memory waiting list. pop does not
                              // write the list to storage.
                              final CapRequestContext ctx = queue.pop(CapRequestQueue.QUEUE_TYPE.WaitingType);
                              if (ctx == null) {
                                  // ウェイティングキューが空
                                  CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler queue is empty.");
                                  break;
                              }
                              // An expire time of 0 or less means no expiry. For example, expire
                              // 1000 with server time 2000 drops the request, which still costs a
                              // count and a pause.
                              long currentTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
                              long expireTimeMSec = ctx.getRequestOption().getExpireTimeMSec();
                              if (expireTimeMSec > 0 && expireTimeMSec < currentTimeMSec) {
                                  // 期限切れのリクエスト
                                  CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler expired request");
                              } else {
                                  // リクエストを実行
                                  CapClientConnector.getInstance().sendSecureRequestUsingHttpContext(ctx, null);
                              }

                              // Counts 1, 2, 3 and 4 pause for 1 s, 5 s, 15 s and 30 s. The next
                              // pass reaches count 5 and stops, so a full run sleeps about 51 s in
                              // total.
                              long sleepMSec = getRetrySleepTimeMSec(retryCnt);
                              CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler sent and sleep sleepMSec: " + sleepMSec + ", retryCnt: " + retryCnt);
                              Thread.sleep(sleepMSec);
                          }
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              } finally {
                  // This block runs even when the loop throws, including an InterruptedException
                  // from sleep, so a failed run does not leave the running flag set.
                  try {
                      CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler finished.");
                      getInstance().setRequestRetryCount(0);
                      getInstance().setIsRunning(false);
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }
          }
      });
  }

  /**
   * Any count other than 1 to 3, including 0 or a negative value, gives 30 s.
   */
  private static long getRetrySleepTimeMSec(int retryCount) {
      long ret = 0;
      if (retryCount == 1) {
          ret = 1000;
      } else if (retryCount == 2) {
          ret = 5000;
      } else if (retryCount == 3) {
          ret = 15000;
      } else {
          ret = THIRY_SECONDS_MSEC;
      }
      return ret;
  }

  /**
   * リクエストを実行
   */
  public void checkAndRun() {
      CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndrun called.");
      try {
          // A false result from isInitialized is turned into an exception so it shares the catch
          // path with a failure inside CapClient.getInstance or isInitialized.
          if (!CapClient.getInstance().isInitialized()) {
              throw new Exception();
          }
      } catch (Exception e) {
          CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndrun SDK not initialized.");
          return;
      }
      // The check and the set happen under one lock, so two concurrent calls cannot both start a
      // run. The flag is cleared by the run's finally block, not here.
      synchronized(this){
          if (mRunning) {
              // すでにRequestスケジューラースレッドが実行中
              CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndRun already running.");
              return;
          }
          mRunning = true;
          executeRequestScheduler();
      }
  }

  /**
   * リクエストのリトライカウントを増加させて取得
   * @return
   */
  public int increaseAndGetRequestRetryCount() {
      synchronized(this){
          return ++mRequestRetryCount;
      }
  }

  /**
   * リクエストのリトライカウントを増加
   */
  public void increaseRequestRetryCount() {
      synchronized(this){
          ++mRequestRetryCount;
      }
  }

  /**
   * 実行中かチェック
   * @return
   */
  public boolean isRunning() {
      synchronized(this){
          return mRunning;
      }
  }

  /**
   * 実行中フラグを変更
   * @param flg
   */
  public void setIsRunning(boolean flg) {
      synchronized(this){
          mRunning = flg;
      }
  }

  /**
   * リクエストのリトライカウントを設定
   * @param count
   */
  public void setRequestRetryCount(int count) {
      synchronized(this){
          mRequestRetryCount = count;
      }
  }
}

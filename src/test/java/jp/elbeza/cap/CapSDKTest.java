/*
 * Exercises `CapSDK` through the fields and helpers inherited from `SdkHarness`: `activity`,
 * `config`, `recorder`, `server`, `newStart`, `initialize`, `waitUntil` and `waitForRequests`.
 * Each test drives the public calls and then checks which requests the server recorded and with
 * what params. `newStart` stands between simulated app starts. Across it the stored user, quest
 * progress and request waiting queue carry over, and so does the server's record of requests, so
 * counts in later asserts include earlier starts. `actions` counts recorded action requests by
 * action name, and those counts include attempts the server was told to fail.
 */
package jp.elbeza.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.network.CapRequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CapServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CapSDKTest extends SdkHarness {

    static final String SERVERTIME = "/cap/rpc/client/servertime";
    static final String INSTALL = "/cap/rpc/client/install";
    static final String UUID = "/cap/rpc/client/uuid";
    static final String ACTION = "/cap/rpc/client/action";

    @Test
    public void initializeThroughEachOverloadSendsInstallOnceAndRefusesASecondCall() throws Exception {
        CapSDK.setActivity(activity);
        SdkHarness.Recorder appIdRecorder = new SdkHarness.Recorder();
        CapSDK.initialize(SdkHarness.APP_ID, appIdRecorder);
        waitUntil(() -> !appIdRecorder.initialized.isEmpty());
        assertEquals(Arrays.asList(true), appIdRecorder.initialized);
        CapSDK.setUserId("dana");
        // Setting a user after initialization sends one UUID request carrying that user.
        waitUntil(() -> server.received(UUID).size() == 1);
        assertEquals("the app's key reaches the app-id config", 12, server.received(INSTALL).get(0).params.get("APPID"));
        assertEquals(12, server.received(UUID).get(0).params.get("APPID"));
        assertEquals("dana", server.received(UUID).get(0).params.get("USER"));

        // The install request went out during the first start; this start and the later ones must
        // not send it again.
        SdkHarness.newStart();
        CapSDK.setActivity(activity);
        CapSDK.initialize(SdkHarness.APP_ID);
        waitUntil(CapSDK::isInitialized);
        waitForRequests();
        assertEquals("the install event is not sent again", 1, server.received(INSTALL).size());

        SdkHarness.newStart();
        assertTrue(SdkHarness.initialize(activity, config, recorder));
        assertTrue(CapSDK.isInitialized());
        CapSDK.initialize(activity, config, recorder);
        // A second initialize on the same start is refused, and the refusal reaches the listener
        // as `false`.
        assertEquals(Arrays.asList(true, false), recorder.initialized);

        SdkHarness.newStart();
        CapSDK.initialize(activity, config);
        waitUntil(CapSDK::isInitialized);
        waitForRequests();
        // Each of the four starts fetched server time once: the app-id start with a listener, the
        // app-id start without one, the config start (its refused second call sent none) and this
        // one, giving 4.
        assertEquals(4, server.received(SERVERTIME).size());
    }

    @Test
    public void aFailingServerLeavesItUninitializedUntilTheNextForeground() {
        // Only the first server-time request fails. Initialization reports `false` and no install
        // is sent.
        server.failHttp(SERVERTIME, 1);
        assertFalse(SdkHarness.initialize(activity, config, recorder));
        assertFalse(CapSDK.isInitialized());
        assertTrue(server.received(INSTALL).isEmpty());

        // Entering the foreground retries initialization, so the listener sees `false` and then
        // `true`.
        CapSDK.onApplicationWillEnterForeground();
        waitUntil(() -> recorder.initialized.size() == 2);
        assertEquals(Arrays.asList(false, true), recorder.initialized);
        assertTrue(CapSDK.isInitialized());
    }

    @Test
    public void setUserIdStoresTheUserSendsItAndClearsTheOldUsersQuests() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        assertTrue(server.received(UUID).isEmpty());
        CapSDK.setUserId("alice");
        // Setting the same user again sends nothing new; only one UUID request is expected.
        CapSDK.setUserId("alice");
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitUntil(() -> server.received(ACTION).size() == 1);
        waitForRequests();
        assertEquals(1, server.received(UUID).size());
        assertEquals("alice", server.received(UUID).get(0).params.get("USER"));

        SdkHarness.newStart();
        SdkHarness.initialize(activity, config, recorder);
        // After a new start the stored user is loaded and sent again during initialize, which is
        // the second UUID request.
        assertEquals("alice", CapClient.getInstance().getUserId());
        assertEquals("alice", server.received(UUID).get(1).params.get("USER"));

        // Switching to a different user empties the quest action data. That is why the task
        // already sent for alice is sent again for bob, as the second action request.
        CapSDK.setUserId("bob");
        assertTrue(CapClient.getInstance().getQuestActionData().isEmpty());
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitUntil(() -> server.received(ACTION).size() == 2);
        assertEquals("bob", server.received(ACTION).get(1).params.get("USER"));
        assertEquals("bob", server.received(UUID).get(2).params.get("USER"));
    }

    @Test
    public void sendUserAndDeviceInfoNeedsInitAndAUser() throws Exception {
        CapSDK.setActivity(activity);
        // Before initialization, and after it while no user is set, `sendUserAndDeviceInfo` sends
        // nothing.
        CapSDK.sendUserAndDeviceInfo();
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.sendUserAndDeviceInfo();
        waitForRequests();
        assertTrue(server.received(UUID).isEmpty());

        CapSDK.setUserId("carol");
        CapSDK.sendUserAndDeviceInfo();
        // `setUserId` sent the first UUID request and the explicit call the second, so index 1 is
        // the explicit one.
        waitUntil(() -> server.received(UUID).size() == 2);
        CapServerStandIn.Request sent = server.received(UUID).get(1);
        assertEquals("carol", sent.params.get("USER"));
        assertEquals(CapDevice.getInstance().getDeviceUniqueId(), sent.params.get("UUID"));
        assertTrue(sent.params.containsKey("FPRINT"));
    }

    @Test
    public void performActionSendsDailyOncePerIntervalAndTasksOnce() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY);
        CapSDK.setUserId("dave");
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 2);
        waitForRequests();
        // With an amount of 2, the single call made after `setUserId` leaves the count short, and
        // the earlier call made with no user set does not make up the difference, so nothing is
        // sent yet.
        assertEquals("sent when the count reaches the amount", 0, actions("login"));
        // This call brings the count to 2 and sends "login". The next one sends nothing because
        // the daily action was already sent in this interval, and the second task call is likewise
        // dropped, leaving one of each.
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 2);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 2);
        waitForRequests();
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitForRequests();
        assertEquals(1, actions("login"));
        assertEquals(1, actions("tutorial"));

        SdkHarness.newStart();
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 1);
        waitForRequests();
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitForRequests();
        assertEquals("progress survives a new start", 1, actions("login"));
        assertEquals(1, actions("tutorial"));

        // Moving the server clock two days ahead starts a new daily interval. "login" is sent a
        // second time, while the task stays at one send.
        server.moveClock(2 * 24 * 60 * 60 * 1000L);
        SdkHarness.newStart();
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 1);
        waitUntil(() -> actions("login") == 2);
        waitForRequests();
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitForRequests();
        assertEquals(1, actions("tutorial"));
    }

    @Test
    public void anActionThatTheServerFailsIsQueuedAndSentAgain() {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.setUserId("erin");
        // The first action request fails. It is sent again with the same `TXID`, and the waiting
        // queue ends empty.
        server.failHttp(ACTION, 1);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitUntil(() -> actions("login") == 2);
        waitForRequests();
        assertEquals("the retry keeps its TXID", server.received(ACTION).get(0).params.get("TXID"), server.received(ACTION).get(1).params.get("TXID"));
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());
    }

    @Test
    public void onlyTheRetryEcodesOfAnActionQueueItAgain() {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.setUserId("erin");
        // An answer with ecode 1234 does not lead to a resend, while 6808 does. The counts end at
        // one send for "other" and two for "login".
        server.answerEcode(ACTION, 1, 1234);
        CapSDK.performAction("other", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitUntil(() -> actions("other") == 1);
        waitForRequests();
        server.answerEcode(ACTION, 1, 6808);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitUntil(() -> actions("login") == 2);
        waitForRequests();
        assertEquals(1, actions("other"));
    }

    @Test
    public void theStoredWaitingQueueIsSentOnANewStart() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.setUserId("frank");
        waitForRequests();

        SdkHarness.newStart();
        // With server time failing, this start's initialization fails. The action request is still
        // recorded once, fails too, and is stored in the waiting queue.
        server.failHttp(SERVERTIME, 1);
        server.failHttp(ACTION, 1);
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_TASK);
        waitUntil(() -> CapSharedDataStore.loadRequestWaitingQueues().size() == 1);
        CapRequestContext stored = CapSharedDataStore.loadRequestWaitingQueues().get(0);
        assertTrue(stored.getUrl().endsWith(ACTION));
        assertEquals(1, actions("login"));

        SdkHarness.newStart();
        // The next successful start sends the stored request, which is the second "login", and
        // empties the stored queue.
        SdkHarness.initialize(activity, config, recorder);
        waitUntil(() -> actions("login") == 2);
        waitForRequests();
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());
    }

    @Test
    public void clearingOrRemovingQueuedRequestsFreesTheirIdsAndStorage() {
        SdkHarness.initialize(activity, config, recorder);
        CapRequestQueue queue = CapRequestQueue.getInstance();
        queue.push(new CapRequestContext().setRequestId(1001).setWebRpcRequestId(5), CapRequestQueue.QUEUE_TYPE.WaitingType);
        // Clearing the waiting queue also clears its stored copy. Afterwards request id 1001 can
        // be pushed again, and `push` reports `true`.
        queue.removeAllWaitingQueue();
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());
        assertTrue(queue.push(new CapRequestContext().setRequestId(1001), CapRequestQueue.QUEUE_TYPE.ActiveType));
        queue.remove(1001, CapRequestQueue.QUEUE_TYPE.ActiveType);
        assertNull(queue.getRequestContext(1001));

        queue.push(new CapRequestContext().setRequestId(1002).setWebRpcRequestId(7), CapRequestQueue.QUEUE_TYPE.ActiveType);
        // Removing by web RPC id 7 drops request 1002. A new 1002 without that web id is then
        // unaffected by the same removal, which the `assertSame` checks.
        queue.removeByWebRpcRequestId(7, CapRequestQueue.QUEUE_TYPE.ActiveType);
        CapRequestContext next = new CapRequestContext().setRequestId(1002);
        queue.push(next, CapRequestQueue.QUEUE_TYPE.ActiveType);
        queue.removeByWebRpcRequestId(7, CapRequestQueue.QUEUE_TYPE.ActiveType);
        assertSame("the removed web RPC id takes nothing more", next, queue.getRequestContext(1002));
        // Removes the last pushed context so the active queue ends empty.
        queue.remove(next, CapRequestQueue.QUEUE_TYPE.ActiveType);
    }

    @Test
    public void theForegroundRefreshesAtMostEveryThirtySeconds() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.setUserId("gina");
        waitUntil(() -> server.received(UUID).size() == 1);
        CapSDK.onApplicationDidEnterBackground();
        // A foreground right after initialization is within 30 seconds, so no second server-time
        // or UUID request is sent.
        CapSDK.onApplicationWillEnterForeground();
        waitForRequests();
        assertEquals(1, server.received(SERVERTIME).size());
        assertEquals(1, server.received(UUID).size());

        // 31 s later
        SdkHarness.set(CapClient.class, "sLastForegroundCalledTimeMSec", System.currentTimeMillis() - 31000);
        CapSDK.onApplicationDidEnterBackground();
        CapSDK.onApplicationWillEnterForeground();
        // With the last foreground time backdated by 31000 ms, the next foreground refreshes both
        // server time and the UUID, but still sends no second install.
        waitUntil(() -> server.received(SERVERTIME).size() == 2 && server.received(UUID).size() == 2);
        waitForRequests();
        assertEquals(1, server.received(INSTALL).size());
    }

    @Test
    public void storedStringsAreSaltedAndOldUnsaltedOnesAreRewritten() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        // The store's preferences file is named from the app id. Its `USER` value must not contain
        // the plain user name and must differ on each store of the same name.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("jp.elbeza.cap." + SdkHarness.APP_ID, Context.MODE_PRIVATE);
        CapSDK.setUserId("henry");
        String first = prefs.getString("USER", null);
        CapSharedDataStore.storeUser("henry");
        String second = prefs.getString("USER", null);
        assertFalse(first.contains("henry"));
        assertNotEquals("a new salt each time", first, second);
        assertEquals("henry", CapSharedDataStore.loadUser());

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_ME_KEY16".getBytes(StandardCharsets.UTF_8), "AES"));
        // Builds a `USER` value in the older unsalted form, AES/ECB over the plain name.
        // `loadUser` still reads it and rewrites it in the salted form, which contains a colon and
        // reads back the same name.
        String unsalted = Base64.encodeToString(cipher.doFinal("iris".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        prefs.edit().putString("USER", unsalted).commit();
        assertEquals("iris", CapSharedDataStore.loadUser());
        String rewritten = prefs.getString("USER", null);
        assertNotEquals(unsalted, rewritten);
        assertTrue(rewritten.contains(":"));
        assertEquals("iris", CapSharedDataStore.loadUser());
    }

    @Test
    public void debugLogsReachTheListenerMarkedWithTheEnvironment() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        // Lines logged before initialization carry no environment prefix; later ones are prefixed
        // "[production]", or "[sandbox]" with a sandbox config.
        assertTrue("unmarked before init", recorder.logs.stream().anyMatch(l -> l.startsWith("CapClient.initialize called with config")));
        assertTrue(recorder.logs.stream().anyMatch(l -> l.startsWith("[production] CapClient.checkAndSendInstalled")));

        SdkHarness.newStart();
        SdkHarness.Recorder sandbox = new SdkHarness.Recorder();
        SdkHarness.initialize(activity, config.setSandbox(true), sandbox);
        assertTrue(sandbox.logs.stream().anyMatch(l -> l.startsWith("[sandbox] CapClient.checkAndSendInstalled")));

        SdkHarness.newStart();
        SdkHarness.Recorder quiet = new SdkHarness.Recorder();
        // With debug off, not even `setUserId` logs a line to the listener.
        SdkHarness.initialize(activity, config.setDebug(false), quiet);
        CapSDK.setUserId("jack");
        assertTrue(quiet.logs.isEmpty());
    }

    @Test
    public void withoutGooglePlayServicesTheSdkGoesOnWithoutTheAdvertisingId() {
        assertTrue(SdkHarness.initialize(activity, config, recorder));
        // Under Robolectric no advertising id is obtained. The SDK still initializes, reports an
        // empty id with tracking not limited, and sends an empty `UUID` with the install.
        assertEquals("", CapDevice.getInstance().getAdvertisingId());
        assertFalse(CapDevice.getInstance().isLimitedAdvertisingTracking());
        assertTrue(CapSDK.isAdSupportEnabled());
        assertEquals("", server.received(INSTALL).get(0).params.get("UUID"));
    }

    /**
     * Counts every action request the server recorded whose `ACTION` param equals the given name,
     * including attempts it was told to fail.
     */
    private int actions(String action) {
        List<CapServerStandIn.Request> list = new ArrayList<CapServerStandIn.Request>();
        for (CapServerStandIn.Request request : server.received(ACTION)) {
            if (action.equals(request.params.get("ACTION"))) {
                list.add(request);
            }
        }
        return list.size();
    }
}

package jp.elbeza.cap.internal.quest;

import java.io.Serializable;

/**
 * Progress of one quest action. Stored with Jackson, so its fields carry the names of its
 * getters.
 */
public class CapQuestAction implements Serializable {

    private String actionName = "";
    /**
     * "D" for daily, "T" for task.
     */
    private String actionType = "";
    /**
     * The count at which the action is sent.
     */
    private int actionValue = 0;
    /**
     * How often the action was performed, from 0.
     */
    private int actionCount = 0;
    /**
     * Server time when the record was built.
     */
    private long actionTime = 0;
    /**
     * Server time that the daily reset is measured from: the build time, then the time the action
     * was sent.
     */
    private long updateTime = 0;
    private String txid = "";

    public static CapQuestAction build(String actionName, String actionType, int actionValue, long actionTime, String txid) {
        CapQuestAction action = new CapQuestAction();
        action.actionName = actionName;
        action.actionType = actionType;
        action.actionValue = actionValue;
        action.actionTime = actionTime;
        action.updateTime = actionTime;
        action.txid = txid;
        return action;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionType() {
        return actionType;
    }

    public int getActionValue() {
        return actionValue;
    }

    public int getActionCount() {
        return actionCount;
    }

    public long getActionTime() {
        return actionTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getTxid() {
        return txid;
    }

    /**
     * @return the new count
     */
    public int increaseActionCount() {
        return ++actionCount;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}

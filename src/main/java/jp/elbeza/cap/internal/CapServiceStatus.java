package jp.elbeza.cap.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Service state reported by the CAP server time response.
 */
public class CapServiceStatus {

    /**
     * One day until the server says otherwise.
     */
    private long mResetIntervalMSec = 1000L * 60 * 60 * 24;
    private List<String> mServiceList = new ArrayList<String>();
    private boolean mMaintenance = false;
    private String mContentViewUrl = "";

    /**
     * The service is available while the server reports no maintenance.
     */
    public boolean isAvailableService() {
        return !mMaintenance;
    }

    public String getContentViewUrl() {
        return mContentViewUrl;
    }

    public long getResetIntervalMSec() {
        return mResetIntervalMSec;
    }

    public void setContentViewUrl(String url) {
        mContentViewUrl = url;
    }

    public void setMainenance(boolean maintenance) {
        mMaintenance = maintenance;
    }

    public void setResetIntervalMSec(long resetIntervalMSec) {
        mResetIntervalMSec = resetIntervalMSec;
    }

    public void setServiceList(List<String> serviceList) {
        mServiceList = serviceList;
    }
}

// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.LeRefreshNotifyParameters: how often LightService.autoRefreshNotify asks the lights for their state.
package com.telink.bluetooth.light;

public class LeRefreshNotifyParameters extends Parameters {

    int refreshRepeatCount;
    int refreshInterval;

    public void setRefreshRepeatCount(int refreshRepeatCount) {
        this.refreshRepeatCount = refreshRepeatCount;
    }

    /**
     * In milliseconds.
     */
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}

/*
 * Data-binding row model for a light in an update list, holding its mesh identity, firmware
 * details, scan state and OTA progress. Fields marked @Bindable feed the layout. The setters only
 * assign the field and call no notifyPropertyChanged, so views see new values when the binding is
 * evaluated again.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

public class BltcUpdateLight extends BaseObservable{
    @Bindable
    public String mac;
    public int type;
    public int meshAddress;
    public int firmwareVersion;
    public String firmwareRevision;
    @Bindable
    public String deviceName;
    /**
     * Boxed Byte fields start null, so unboxing one before it is set throws NullPointerException.
     */
    public Byte meshOTA;
    public Byte sType;
    public Byte roleType;
    public Byte chipsType;
    @Bindable
    public String rssi;
    @Bindable
    public boolean scanExist;
    @Bindable
    public boolean selected;
    @Bindable
    public int progress;
    @Bindable
    public boolean showProgress;
    @Bindable
    public View.OnClickListener onClickListener;

    public boolean otafinish;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setScanExist(boolean scanExist) {
        this.scanExist = scanExist;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

}

/*
 * Keeps a GatewayItem in step with the device's settings reply. sendCommand posts a command
 * through the WebAPIDigest built in the constructor. When a reply arrives, its single-argument
 * PostCallBack hands the body to parseJson, which copies each JSON field onto the GatewayItem,
 * stores the item through EBEEDB and then reports it with settingCallBack. If the transport fails
 * after its retries, or a required key is missing or has the wrong type, the Fail callback is
 * called instead. The GatewayItem given to the constructor is changed in place, so the caller sees
 * every update.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * 列舉設定參數
 */
public class GatewaySetting {
    private GatewaySettingCallBack callBack;
	private GatewayItem gatewayItem;
	private EBEEDB eBEEDB;
	private DBItem dbItem;
	private WebAPIDigest webAPIDigest;

	/**
	 * settingCallBack receives the same GatewayItem instance that was just updated. Fail receives
	 * the raw reply body after a JSON error, or the posted command when the request itself failed.
	 */
	public interface GatewaySettingCallBack {
		void settingCallBack(GatewayItem gatewayItem);

		void Fail(String JsonString);
	}

	/**
	 * Optional: every use of callBack checks for null, so results are dropped until a listener is
	 * set. Set it before sendCommand, because replies can arrive at any time after that.
	 */
	public void set_GatewaySettingCallBack(GatewaySettingCallBack callBack) {
		this.callBack = callBack;
	}

	public GatewaySetting(GatewayItem gatewayItem, EBEEDB eBEEDB) {
		this.gatewayItem = gatewayItem;
		this.eBEEDB = eBEEDB;
		dbItem = new DBItem();
		// WebAPIDigest takes the digest user name from mFriendlyName up to its first underscore,
		// so that name must contain one.
		webAPIDigest = new WebAPIDigest(gatewayItem.mFriendlyName, gatewayItem.mPassword);
		// Only the single-argument PostCallBack and Fail do anything here. sendCommand issues only
		// requestCommand, and that method reports through those two alone.
		webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
			@Override
			public void PostCallBack(String JsonString) {
				// This runs on the OkHttp worker thread that delivered the response, so parseJson,
				// the database update and settingCallBack all run off the Handler's thread.
				parseJson(JsonString);
			}

			@Override
			public void PostCallBack(String JsonString, String password) {

			}

			@Override
			public void GetCallBack(String JsonString) {

			}

			@Override
			public void GetRecPhoto(String fileName, Bitmap bitmap) {
                            
			}

			@Override
			public void Fail(String JsonString) {
				if (callBack != null) {
					callBack.Fail(JsonString);
				}
			}

			@Override
			public void GetSnapshot(Bitmap bitmap) {
			}
		});
	}

	/**
	 * connect_flag is the retry count. Each failed attempt waits one second and resends with one
	 * fewer, so 2 gives up to three attempts before Fail.
	 */
	public void sendCommand(String url, String command, int connect_flag) {
        webAPIDigest.requestCommand(url, command, connect_flag);
	}

	/**
	 * <STRONG>解析回傳值並判斷事件狀態</STRONG>
	 */
	private void parseJson(String JsonString) {
        // getString and getInt throw JSONException when a required key is missing or has the wrong
        // type. Fields copied before that point stay changed on gatewayItem, but nothing is
        // written to the database.
        try {
            JSONObject result;
            result = new JSONObject(JsonString);
            String rec_mode = result.getString("rec_mode");
            // rec_mode "off" gives 0, "full" gives 1, and any other value gives 2.
            if (rec_mode.equals("off")) {
                gatewayItem.mVideoStatus = 0;
            } else if (rec_mode.equals("full")) {
                gatewayItem.mVideoStatus = 1;
            } else {
                gatewayItem.mVideoStatus = 2;
            }
            String night_mode = result.getString("night_mode");
            // The numbering differs from rec_mode: "off" is 0, "auto" is 2, and any other value is
            // 1.
            if (night_mode.equals("off")) {
                gatewayItem.mNight = 0;
            } else if (night_mode.equals("auto")) {
                gatewayItem.mNight = 2;
            } else {
                gatewayItem.mNight = 1;
            }
            int night_light_level = result.getInt("night_light_level");
            gatewayItem.mNightLux = night_light_level;

            String event_push = result.getString("event_push");
            // Any value other than "off", including an unexpected one, turns the flag on;
            // event_light below follows the same rule.
            if (event_push.equals("off")) {
                gatewayItem.mPushNotification = false;
            } else {
                gatewayItem.mPushNotification = true;
            }


            String event_light = result.getString("event_light");
            if (event_light.equals("off")) {
                gatewayItem.mEventLight = false;
            } else {
                gatewayItem.mEventLight = true;
            }


            int night_auto_off_h = result.getInt("night_auto_off_h");
            gatewayItem.mNightAutoH = night_auto_off_h;
            int night_auto_off_m = result.getInt("night_auto_off_m");
            gatewayItem.mNightAutoM = night_auto_off_m;

            int sd_status = result.getInt("sd_status");
            // An sd_status outside 0..2 leaves mSDStatus as it was.
            switch (sd_status) {
                case 0:
                    gatewayItem.mSDStatus = "SD_UNMOUNT";
                    break;
                case 1:
                    gatewayItem.mSDStatus = "SD_MOUNT";
                    break;
                case 2:
                    gatewayItem.mSDStatus = "SD_ERROR";
                    break;
            }
            // Only an event_end_time of exactly 0 counts as ended; any other number sets
            // EVENT_START.
            if (result.getInt("event_end_time") == 0) {
                gatewayItem.mEventStatus = "EVENT_END";
            } else {
                gatewayItem.mEventStatus = "EVENT_START";
            }
            if (result.getInt("is_recording") == 0) {
                gatewayItem.mRecordStatus = "REC_STOP";
            } else {
                gatewayItem.mRecordStatus = "REC_START";
            }

            // This is derived from three fields parsed above, so it must stay below them. For
            // example, push off and light off with a rec_mode other than off or full still give
            // true.
            gatewayItem.mEventEnable = gatewayItem.mPushNotification || gatewayItem.mEventLight || (gatewayItem.mVideoStatus == 2);
            if (result.getInt("is_night_light_on") != 0) {
                gatewayItem.mNightLight = true;
            } else {
                gatewayItem.mNightLight = false;
            }
            if (result.getInt("is_alert_light_on") != 0) {
                gatewayItem.mEventLightON = true;
            } else {
                gatewayItem.mEventLightON = false;
            }
            // tz uses the inverted-sign form sent by requestInfoSetandGet, and this turns it into
            // GMT±hh:00. For example, "GMT-8" splits to ["", "8"] and becomes "GMT+08:00", "GMT5"
            // becomes "GMT-05:00", and "GMT0" becomes "GMT-00:00".
            String tz = result.getString("tz");
            // "GMT-" is tested first because any string containing it also contains "GMT". A value
            // with neither is stored unchanged. A remainder that is not a plain integer makes
            // parseInt throw NumberFormatException, which propagates out of parseJson.
            if (tz.indexOf("GMT-") != -1) {
                String str[] = tz.split("GMT-");
                int temp_number = Integer.parseInt(str[1]);
                if (temp_number < 10) {
                    tz = "GMT+0" + str[1] + ":00";
                } else {
                    tz = "GMT+" + str[1] + ":00";
                }

            } else if (tz.indexOf("GMT") != -1) {
                String str[] = tz.split("GMT");
                int temp_number = Integer.parseInt(str[1]);
                if (temp_number < 10) {
                    tz = "GMT-0" + str[1] + ":00";
                } else {
                    tz = "GMT-" + str[1] + ":00";
                }

            }
            // These keys are optional. Their presence is tested by a substring match on the raw
            // text, so the key name appearing inside another string value would also pass, and
            // getInt could then throw.
            if (JsonString.contains("force_day_night_mode")) {
                gatewayItem.mForce_day_night_mode = result.getInt("force_day_night_mode");
            }
            if (JsonString.contains("tip_voice")) {
                gatewayItem.mTip_Voice = result.getInt("tip_voice");
            }
            // When len_v_direct is present, len_h_degree is required too.
            if (JsonString.contains("len_v_direct")) {
                gatewayItem.mLen_V_Direct = result.getInt("len_v_direct");
                gatewayItem.mLen_H_Degree = result.getInt("len_h_degree");
            }

            // The converted time zone is assigned just before persisting, so the stored record and
            // the callback both carry it.
            gatewayItem.mTimeZone = tz;
            // The database is updated before settingCallBack runs, so the stored copy is already
            // current when the listener is called.
            dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
            eBEEDB.update(dbItem);
            if (callBack != null) {
                callBack.settingCallBack(gatewayItem);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.Fail(JsonString);
            }

        }
    }
}

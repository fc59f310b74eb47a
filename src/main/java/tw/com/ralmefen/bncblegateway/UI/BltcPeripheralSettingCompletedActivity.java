/*
 * Shows a confirmation picture and message for a newly set-up peripheral, chosen from the "TYPE"
 * int extra. After one second it returns to MainActivity, but only when a gateway is set. onCreate
 * fills the views once, onResume schedules the return and onPause cancels it. The jump therefore
 * happens only if the screen stays in front for the whole delay.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcPeripheralSettingCompletedActivity extends Bltc_eBEEActivity
{
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_peripheral_setting_completed);

        setView();
    }

    private void setView()
    {
        ImageView image = findViewById(R.id.image_peripheral);
        TextView text = findViewById(R.id.setting_complete);
        // Called from onCreate, which runs on the UI thread, so runOnUiThread runs this block at
        // once. A missing extra defaults to TYPE_SWITCH. A type with no case here, such as a bulb,
        // leaves the layout's own image and text.
        runOnUiThread(()->
        {

            int type = getIntent().getIntExtra("TYPE", BltcNodesIconListAdapter.TYPE_SWITCH);
            switch (type)
            {
                case BltcNodesIconListAdapter.TYPE_SWITCH:
                    image.setImageResource(R.drawable.switch_logo);
                    text.setText(getString(R.string.light_switch_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_TRIAC:
                    image.setImageResource(R.drawable.triac_logo);
                    text.setText(getString(R.string.light_triac_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_TRIAC_1_10V:
                    image.setImageResource(R.drawable.triac_logo);
                    text.setText(getString(R.string.light_triac_1_10_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_ADAPTER:
                case BltcNodesIconListAdapter.TYPE_ADAPTER_MICROWAVE:
                    image.setImageResource(R.drawable.triac_logo);
                    text.setText(getString(R.string.light_adapter_0_10_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_STRIP:
                    image.setImageResource(R.drawable.triac_logo);
                    text.setText(getString(R.string.strip_message_complete));
                    break;

                // The 1-4 key wall switch has its own picture but reuses the remote's completion
                // message.
                case BltcNodesIconListAdapter.TYPE_SWITCH_1_4KEY:
                    image.setImageResource(R.drawable.wall_switch_1key_white);
                    text.setText(getString(R.string.light_remote_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_REMOTE:
                case BltcNodesIconListAdapter.TYPE_REMOTE18KEY:
                    image.setImageResource(R.drawable.remote_logo);
                    text.setText(getString(R.string.light_remote_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_MOTION:
                    image.setImageResource(R.drawable.motion_logo);
                    text.setText(getString(R.string.light_motion_message_complete));
                    break;

                case BltcNodesIconListAdapter.TYPE_WN196:
                case BltcNodesIconListAdapter.TYPE_WN196_OUT:
                case BltcNodesIconListAdapter.TYPE_WN198:
                    image.setImageResource(R.drawable.motion_logo);
                    text.setText(getString(R.string.sensor_setting_completed));
                    break;

            }

        });
    }



    @Override
    protected void onResume()
    {
        super.onResume();

        // Without eBEE_gateway nothing is scheduled, and the screen stays until the user leaves
        // it. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top. It
        // finishes the activities above it and delivers this intent to that instance rather than
        // creating a new one, with eBEE_position passed as "POSITION".
        if (eBEE_gateway != null)
        {
            handler.postDelayed(()->
            {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }, 1000);

        }
    }

    @Override
    protected void onPause()
    {
        // Drops the pending return, so leaving early does not launch MainActivity later; the next
        // onResume posts it again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

}

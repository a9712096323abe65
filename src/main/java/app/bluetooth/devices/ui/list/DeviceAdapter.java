/*
 * Binds each DeviceItem to a device_item row. A tap writes that device's address, name and offered
 * profiles to the default shared preferences as the current headset. After the synchronous commit
 * it redraws both widget kinds. If the main activity has registered itself, it also reloads that
 * activity's fields, pushes them to each HeadsetFragment that has a view, and refreshes the
 * profile page. The list is kept as given, not copied, so whoever changes it must call the
 * adapter's notify methods.
 */
package app.bluetooth.devices.ui.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.headset.ui.HeadsetFragment;
import mag.com.example.bluetoothwidget.InfoWidget;
import mag.com.example.bluetoothwidget.InfoWidgetBatsmall;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;

/**
 * The bonded devices list. Tapping a row makes that device the headset every other part reads.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

    /**
     * Set by MainActivity.onStart; reloads its headset fields after a choice.
     */
    public static MainActivity mainActivity;

    public final Context context;
    public final ArrayList<DeviceItem> items;

    /**
     * Looks up the row's four views once, so each later bind reuses them without searching the
     * layout.
     */
    public static class DeviceHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;
        public final TextView description;
        public final TextView address;

        public DeviceHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgDevice);
            name = itemView.findViewById(R.id.textDeviceName);
            description = itemView.findViewById(R.id.textDeviceDesc);
            address = itemView.findViewById(R.id.textDeviceAddress);
        }
    }

    public DeviceAdapter(Context context, ArrayList<DeviceItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        final DeviceItem item = items.get(position);
        holder.icon.setImageResource(item.icon);
        holder.name.setText(item.name);
        holder.description.setText(item.description);
        holder.address.setText(item.address);
        // The listener is set again on every bind because a recycled row still carries the
        // listener of the item it showed before. item is final, so the click always sees this
        // row's item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseHeadset(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Saves the device as the headset with the profiles it offers, then refreshes the widgets and
     * the main screen, whose headset tab and profile page stay resumed beside this tab.
     */
    public void chooseHeadset(DeviceItem item) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("btHeadAddress", item.address);
        editor.putString("btHeadName", item.name);
        // Types 1 and 2 offer the headset profile and types 2 and 3 offer audio, so type 2 sets
        // both flags and type 0 sets neither.
        editor.putBoolean("blPROFILE_HEADSET", item.profileType == 1 || item.profileType == 2);
        editor.putBoolean("blPROFILE_A2DP", item.profileType == 2 || item.profileType == 3);
        // commit rather than apply, so the widget updates and loadPreferences that follow read the
        // new headset.
        editor.commit();

        InfoWidget.updateWidgets(context);
        InfoWidgetBatsmall.updateWidgets(context);
        if (mainActivity != null) {
            mainActivity.loadPreferences();
            for (Fragment page : mainActivity.getSupportFragmentManager().getFragments()) {
                // The fragment manager can still list pages whose view has been destroyed or not
                // yet created; those pages are skipped.
                if (page instanceof HeadsetFragment && page.getView() != null) {
                    ((HeadsetFragment) page).updateStatus(mainActivity.headsetProfile, mainActivity.a2dpProfile, mainActivity.headName);
                }
            }
            // refresh itself also returns early when the profile page has no view, so only the
            // missing-page case needs this check.
            if (MainActivity.getThirdPage(mainActivity) != null) {
                MainActivity.getThirdPage(mainActivity).refresh();
            }
        }
    }
}

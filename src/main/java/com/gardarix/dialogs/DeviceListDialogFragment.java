/*
 * Lets the user pick one device from a list of found devices. onCreateDialog binds a
 * DeviceListHelper to the inflated layout and clears its list, and callers then push devices in
 * through addItem. A tap on a row comes back through onItemClick, which passes the device address
 * and date to the OnDeviceSelectedListener and closes the dialog. Refresh, long-click and count
 * callbacks from the helper are ignored.
 */
package com.gardarix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.gardarix.R;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.DeviceListHelper;

import java.util.Date;

//Dialog to choose device among available ones
public class DeviceListDialogFragment extends DialogFragment
        implements DeviceListHelper.DeviceListMainOnItemClickListener {

    public static final String DEVICE_DIALOG_TAG = "Device dialog fragment";

    private DeviceListHelper deviceListHelper;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String selectedAddress, Date selectedDate);
    }

    private OnDeviceSelectedListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_device_list, null);

        view.findViewById(R.id.button_dialogDevice_cancel).setOnClickListener(v -> dismiss());

        builder.setView(view);

        // The helper is made once per fragment instance and reused if the dialog is built again,
        // then pointed at the current activity and views before its list is cleared.
        if (deviceListHelper == null) {
            deviceListHelper = new DeviceListHelper(R.layout.item_device_list_diff_settings);
        }
        deviceListHelper.updateContext(getActivity());
        deviceListHelper.initViews(view);

        deviceListHelper.setMainListener(this);

        deviceListHelper.clearList();

        return builder.create();
    }

    //Forwards the selected item to the listener
    @Override
    public void onItemClick(MyType.TMessageAdv item) {
        if (listener != null) {
            listener.onDeviceSelected(item.address, item.date);
        }
        dismiss();
    }

    //Adds a found device to the list
    public void addItem(MyType.TMessageAdv item) {
        // Needs onCreateDialog to have run first, since the helper is only created there.
        deviceListHelper.addMessage(item);
    }

    public void setListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * These helper callbacks are accepted but do nothing in this dialog.
     */
    @Override
    public void onRefreshList() {}

    @Override
    public void onItemLongClick(String address) {}

    @Override
    public void onCountChanged(int total) {}
}

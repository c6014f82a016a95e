/*
 * Service screen that shows the connected unit's passport, with buttons for disconnecting and for
 * starting a firmware update, both handed to the host MainActivity. Unlike the bootloader screen,
 * it does not read the passport itself in onResume but adds it to the inherited pgnProfileList.
 */
package com.gardarix.activity.fragments_FMs.S6;

import android.view.View;

import androidx.annotation.NonNull;

import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.activity.fragments_FMs.FrBaseS6;
import com.gardarix.data.DB_S6.PGN;

public class Fr_Service extends FrBaseS6 {

    public Fr_Service() {
        title = R.string.service;
        layout = R.layout.frag_service;
        // The passport PGN is added to pgnProfileList in the constructor, so it is listed once per
        // instance before any view exists.
        pgnProfileList.add(PGN.PGN_UNIT_PASSPORT);
    }

    @Override
    protected void initViews(@NonNull View rootView) {
        rootView.findViewById(R.id.but_service_disconnect).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity)getActivity()).createAlertDialogDisconnect();
            }
        });

        // Opens the bootloader dialog in MainActivity rather than choosing a firmware file
        // directly.
        rootView.findViewById(R.id.but_service_fwUpdate).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity)getActivity()).createBootloaderDialog();
            }
        });

        // The same inherited passport fields as on the bootloader screen, bound to this layout's
        // own view ids.
        tV_ValSerialNumber = rootView.findViewById(R.id.tV_service_valSerialNumber);
        tV_ValModel = rootView.findViewById(R.id.tV_service_ValModel);
        tV_ValProductLine = rootView.findViewById(R.id.tV_service_valProductLine);
        tV_ValBrand = rootView.findViewById(R.id.tV_service_valBrand);
        tV_ValFWVersion = rootView.findViewById(R.id.tV_service_valFWVersion);
        tV_ValManufDate = rootView.findViewById(R.id.tV_service_valManufDate);
        tV_ValS6Address = rootView.findViewById(R.id.tV_service_valS6Address);
    }
}

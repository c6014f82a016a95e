/*
 * Bootloader screen that shows the connected unit's passport details and offers two actions, both
 * handled by the host MainActivity: disconnecting and choosing a firmware file. The passport is
 * requested once, on the first resume of this instance.
 */
package com.gardarix.activity.fragments_FMs.S6;

import android.view.View;

import androidx.annotation.NonNull;

import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.activity.fragments_FMs.FrBaseS6;
import com.gardarix.data.DB_S6.PGN;

public class Fr_Bootloader extends FrBaseS6 {

    private boolean isStartFirstTime;

    public Fr_Bootloader() {
        title = R.string.bootloader;
        layout = R.layout.frag_bootloader;
        isStartFirstTime = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is set only in the constructor, so the passport is read on the first resume of
        // this instance and not again when the screen is revisited.
        if (isStartFirstTime) {
            readPGN(PGN.PGN_UNIT_PASSPORT);
            isStartFirstTime = false;
        }
    }

    @Override
    protected void initViews(@NonNull View rootView) {
        // Both buttons cast the host to MainActivity, so this screen works only inside it; a tap
        // while detached does nothing.
        rootView.findViewById(R.id.but_service_disconnect).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity)getActivity()).createAlertDialogDisconnect();
            }
        });


        rootView.findViewById(R.id.but_bootloader_selectFW).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity)getActivity()).getFWFile();
            }
        });

        // These passport fields are inherited, not declared here; this layout supplies its own
        // view ids for them.
        tV_ValSerialNumber = rootView.findViewById(R.id.tV_bootloader_ValSerialNumber);
        tV_ValModel = rootView.findViewById(R.id.tV_bootloader_ValModel);
        tV_ValProductLine = rootView.findViewById(R.id.tV_bootloader_ValProductLine);
        tV_ValBrand = rootView.findViewById(R.id.tV_bootloader_ValBrand);
        tV_ValFWVersion = rootView.findViewById(R.id.tV_bootloader_ValFWVersion);
        tV_ValManufDate = rootView.findViewById(R.id.tV_bootloader_ValManufDate);
        tV_ValS6Address = rootView.findViewById(R.id.tV_bootloader_ValS6Address);
    }
}

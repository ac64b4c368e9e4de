package com.alronix.pettime.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.log.LogUtils;

/**
 * The "digging..." message of the dig map. It stays up while the pet's collar is looked for and
 * the chest is opened; the caller makes it non-cancelable and closes it.
 */
public class DigChestDialog extends Dialog {
    private TextView chestNameText;

    public DigChestDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dig_chest_dialog);
        chestNameText = (TextView) findViewById(R.id.dig_chest_name);
    }

    /**
     * Shows the dialog for the chest being dug.
     */
    public void show(String chestId) {
        LogUtils.d("--- show(): chestId=" + chestId);
        chestNameText.setText(getContext().getString(R.string.dig_chest_dialog_chest) + chestId);
        show();
    }
}

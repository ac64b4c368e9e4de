/*
 * Builds a dialog fragment whose style, theme and gravity are fixed in newInstance, and whose
 * content view is handed over through setContentView before it is shown. onCreateView gives that
 * view to the dialog, and onStart makes the window full width at that gravity.
 */
package com.alronix.pettime.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog that shows a given view at the edge of the screen that its gravity names.
 */
public class MySampleDialogFragment extends DialogFragment {

    private View contentView;

    public static MySampleDialogFragment newInstance(int style, int theme, int gravity) {
        MySampleDialogFragment fragment = new MySampleDialogFragment();
        Bundle args = new Bundle();
        // Gravity goes in the arguments Bundle so it survives recreation; the content view lives
        // only in a field, hence the null check in onCreateView.
        args.putInt("gravity", gravity);
        fragment.setArguments(args);
        fragment.setStyle(style, theme);
        return fragment;
    }

    public void setContentView(View view) {
        contentView = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            // Recreated by the system without its view: nothing to show.
            dismiss();
            return null;
        }
        // A view can have only one parent, so it is detached from a previous dialog before being
        // returned again.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(getArguments().getInt("gravity"));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}

/*
 * Inflates fragment_exit and forwards its exit button's tap to the hosting activity's onExit.
 */
package com.evtevio.mercermettl.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evtevio.mercermettl.R;

// The exit screen shown over the test page; its button leaves the test.
public class ExitScanAndUploadFragment extends Fragment {
    public interface Listener {
        void onExit();
    }

    public ExitScanAndUploadFragment() {
        super(R.layout.fragment_exit);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must implement Listener; any other activity makes this cast throw
        // ClassCastException on the first tap.
        view.findViewById(R.id.exit_button).setOnClickListener(v -> ((Listener) requireActivity()).onExit());
    }
}

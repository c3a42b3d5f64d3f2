/*
 * Builds the fragment's view once in onCreateView: it inflates the bottom sheet layout, opens the
 * sheet fully, and fills the branch name, address and distance text fields from string arguments
 * set on the fragment.
 */
package com.telnonix.mobile.android.ui.widget;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonix.mobile.android.R;

public class BottomSheetFragment extends Fragment {

    private ImageView imgFeedback;

    private ImageView imgRetailer;

    private TextView txtTimeDuration;

    private TextView txtBranchName;

    private TextView txtBranchAdress;

    private BottomSheetBehavior bottomSheetBehavior;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so nothing is attached here; the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.bottom_sheet_main, null, false);
        imgFeedback = (ImageView) view.findViewById(R.id.imgFeedBack);
        imgRetailer = (ImageView) view.findViewById(R.id.imgRetailerIcon);
        txtTimeDuration = (TextView) view.findViewById(R.id.txtTimeDuration);
        txtBranchName = (TextView) view.findViewById(R.id.txtBranchName);
        txtBranchAdress = (TextView) view.findViewById(R.id.txtBranchAddress);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the bottomSheet view is
        // a CoordinatorLayout child that carries a BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottomSheet));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // With no arguments the text views keep their layout text; a missing key yields null,
        // which a TextView shows as empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            txtBranchName.setText(bundle.getString("branch_name"));
            txtBranchAdress.setText(bundle.getString("branch_address"));
            // The value under the distance key is shown in the time duration field.
            txtTimeDuration.setText(bundle.getString("distance"));
        }
        return view;
    }
}

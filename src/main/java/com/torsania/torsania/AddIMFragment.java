package com.torsania.torsania;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import java.util.HashMap;

/**
 * Dialog for editing instant messaging accounts.
 * Changes are reported to the listener set with
 * {@link #setListener(AddIMFragment.OnFragmentInteractionListener)}.
 */
public class AddIMFragment extends DialogFragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Must be set through setImData before the view is created. Values take the form
     * "enabled:account", with "none" meaning no account.
     */
    private HashMap<String, String> imData;
    private EditText weChatTextView, skypeTextView, whatsappTextView;
    private Switch lineSwitch;
    private Button saveButton;

    public interface OnFragmentInteractionListener {
        public void onIMDataChanged(HashMap<String, String> data);
    }

    public void setListener(OnFragmentInteractionListener l) {
        this.mListener = l;
    }

    /**
     * Kept in the arguments, so a dialog that the system recreates still has the map.
     */
    public void setImData(HashMap<String, String> data) {
        Bundle args = new Bundle();
        args.putSerializable("imData", data);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        imData = (HashMap<String, String>) getArguments().getSerializable("imData");
        // A dialog that the system recreates gets its listener back from the target fragment.
        if (mListener == null) {
            mListener = (OnFragmentInteractionListener) getTargetFragment();
        }
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_im, container, false);

        weChatTextView = (EditText) v.findViewById(R.id.weChatEditText);
        skypeTextView = (EditText) v.findViewById(R.id.skypeEditText);
        whatsappTextView = (EditText) v.findViewById(R.id.whatsappEditText);
        lineSwitch = (Switch) v.findViewById(R.id.switch1);
        saveButton = (Button) v.findViewById(R.id.saveButton);

        // The "skype" and "whatsapp" entries must exist and contain a colon, or this throws. The
        // field is shown blank when the account is "none".
        skypeTextView.setText((imData.get("skype").split(":")[1].equals("none")) ? "" : imData.get("skype").split(":")[1]);
        whatsappTextView.setText((imData.get("whatsapp").split(":")[1].equals("none")) ? "" : imData.get("whatsapp").split(":")[1]);

        // Inside the anonymous listener, this refers to the listener, so the dialog is kept here
        // for dismiss.
        final AddIMFragment fragment = this;

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The enabled flag is kept from the existing entry and only the account is
                // replaced. An empty field is stored as "none", so the entry keeps both parts.
                String enabled = imData.get("skype").split(":")[0];
                String account = (skypeTextView.getText().toString().length() == 0) ? "none" : skypeTextView.getText().toString();
                imData.put("skype", enabled + ":" + account);

                enabled = imData.get("whatsapp").split(":")[0];
                account = (whatsappTextView.getText().toString().length() == 0) ? "none" : whatsappTextView.getText().toString();
                imData.put("whatsapp", enabled + ":" + account);

                // mListener must be set. It receives the map passed to setImData (a copy once the
                // dialog was recreated), now updated in place.
                mListener.onIMDataChanged(imData);

                fragment.dismiss();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}

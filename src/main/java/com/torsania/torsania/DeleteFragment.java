package com.torsania.torsania;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dialog asking the user to confirm deleting a contact.
 * The confirmation is reported through the
 * {@link DeleteFragment.OnFragmentInteractionListener} set with
 * {@link #setListener(OnFragmentInteractionListener)}.
 */
public class DeleteFragment extends DialogFragment {

    private String TAG = "DeleteFragment";

    private DialogFragment dialogFragment;

    private OnFragmentInteractionListener mListener;

    private Button noButton;
    private Button yesButton;
    private ImageView photo;
    private TextView nameText;
    private String name;
    private Drawable drawable;

    public DeleteFragment()
    {

    }

    /**
     * Must be set, or the listener given as the target fragment, before the Yes button can be
     * tapped, or onDeleteContact throws a NullPointerException.
     */
    public void setListener(OnFragmentInteractionListener l)
    {
        mListener = l;
    }

    /**
     * Stores the name and photo that onCreateView shows, so call this before the dialog is shown.
     * The values live only in fields and are not saved in a Bundle.
     */
    public void setContactData(String name, Drawable d)
    {
        this.name = name;
        drawable = d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        dialogFragment = this;
        // A dialog that the system recreates gets its listener back from the target fragment.
        if (mListener == null) {
            mListener = (OnFragmentInteractionListener) getTargetFragment();
        }

        View v = inflater.inflate(R.layout.fragment_delete, container, false);

        photo = (ImageView) v.findViewById(R.id.imageView);
        nameText = (TextView) v.findViewById(R.id.textView);

        noButton = (Button) v.findViewById(R.id.noButton);
        yesButton = (Button) v.findViewById(R.id.yesButton);

        nameText.setText(name);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, while the dialog is still showing; the dialog is
                // dismissed only after it returns.
                mListener.onDeleteContact();
                dialogFragment.dismiss();
            }
        });

        photo.setImageDrawable(drawable);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Hides the dialog's title bar. The feature has to be requested before the dialog's
        // content view is set.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return d;
    }


    /**
     * Receives the user's confirmation that the contact should be deleted.
     */
    public interface OnFragmentInteractionListener {
        void onDeleteContact();
    }

}

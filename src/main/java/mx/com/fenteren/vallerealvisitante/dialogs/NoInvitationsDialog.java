/*
 * Tells the visitor there are no invitations. Accept closes the dialog and also finishes the
 * activity that showed it.
 */
package mx.com.fenteren.vallerealvisitante.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mx.com.fenteren.vallerealvisitante.R;

public class NoInvitationsDialog extends DialogFragment {

    private View rootView;
    private TextView textNoInvitationsText;

    public NoInvitationsDialog() {
    }

    /**
     * Returns a plain fragment; this dialog reads no arguments.
     */
    public NoInvitationsDialog newInstance() {
        NoInvitationsDialog frag = new NoInvitationsDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The text and button get the bundled fonts, and the inflated view is placed inside the
        // title-less dialog from onCreateDialog.
        rootView = inflater.inflate(R.layout.dialog_no_invitations, container, false);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        textNoInvitationsText = rootView.findViewById(R.id.textNoInvitationsText);
        TextView textDialogAccept = rootView.findViewById(R.id.textDialogAccept);


        textNoInvitationsText.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        // Accept finishes the host activity before dismissing, so the visitor leaves that screen
        // instead of returning to it.
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                getActivity().finish();
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because the dialog is cancelable, the back key closes only the dialog and leaves the
        // host activity open, unlike Accept.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_no_invitations);
        return dialog;
    }
}

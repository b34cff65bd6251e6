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

/**
 * Informs the visitor that no vehicles are available. Its only button closes both the dialog and
 * the screen that opened it.
 */
public class NoVehiclesDialog extends DialogFragment{

    private TextView textNoVehiclesText;
    private View rootView;

    /**
     * Creates a new instance of the dialog
     * @return
     */
    public NoVehiclesDialog newInstance() {
        NoVehiclesDialog noVehiclesDialog = new NoVehiclesDialog();
        return noVehiclesDialog;
    }

    /**
     * Sets the fonts for the dialog screen texts and instance the views
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        rootView = inflater.inflate(R.layout.dialog_no_vehicles, container, false);
        //Fonts
        final Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        final Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
        //TextViews
        textNoVehiclesText = rootView.findViewById(R.id.textNoVehiclesText);
        final TextView textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        //SetTypeface
        textNoVehiclesText.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        return rootView;
    }//end of onCreateView 

    /**
     * Assigns the actions for each button contained in the dialog screen
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RelativeLayout relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Accept closes the whole host activity, not only the dialog. Going back with the
                // back key dismisses the dialog and leaves the activity open.
                getActivity().finish();
                dismiss();
            }
        });

    }//end of onViewCreated

    /**
     * Creates the dialog without a title
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // A window feature must be requested before any content is set, so this line has to stay
        // ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // DialogFragment replaces this content with the view returned by onCreateView.
        dialog.setContentView(R.layout.dialog_no_vehicles);
        return dialog;
    }//end of onCreateDialog



}//end of NoVehiclesDialog

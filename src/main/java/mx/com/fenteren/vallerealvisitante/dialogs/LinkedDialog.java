package mx.com.fenteren.vallerealvisitante.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import mx.com.fenteren.vallerealvisitante.R;

/**
 * Shown once after a login by SMS code: tells the visitor that this phone is now linked to their
 * account. Accept closes it.
 */
public class LinkedDialog {

    public void showDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_linked);

        dialog.findViewById(R.id.relativeDialogAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

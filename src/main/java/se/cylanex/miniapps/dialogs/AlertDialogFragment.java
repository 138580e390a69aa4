/*
 * Builds an alert dialog whose title and up to three button labels are string resource IDs.
 * newInstance stores the IDs in the fragment arguments so they survive recreation, and
 * onCreateDialog reads them back and sends clicks from each added button to the parent fragment,
 * or to the activity when there is no parent fragment.
 */
package se.cylanex.miniapps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment
{
    public static AlertDialogFragment newInstance(int titleID, int positiveText, int negativeText, int neutralText)
    {
        AlertDialogFragment adf = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("titleID", titleID);
        args.putInt("positiveText", positiveText);
        args.putInt("negativeText", negativeText);
        args.putInt("neutralText", neutralText);
        adf.setArguments(args);
        
        return adf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int title = getArguments().getInt("titleID");
        int positiveText = getArguments().getInt("positiveText");
        int negativeText = getArguments().getInt("negativeText");
        int neutralText = getArguments().getInt("neutralText");

        // The cast throws ClassCastException if the parent fragment, or the activity, does not
        // implement DialogInterface.OnClickListener. The listener's which argument tells the
        // buttons apart.
        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener)getParentFragment();
        if (listener == null)
        {
            listener = (DialogInterface.OnClickListener)getActivity();
        }

        AlertDialog.Builder dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(title);
        // A label ID of 0 leaves that button out, so newInstance(title, ok, 0, 0) shows only a
        // positive button.
        if (positiveText != 0)
            dialog.setPositiveButton(positiveText, listener);
        if (negativeText != 0)
            dialog.setNegativeButton(negativeText, listener);
        if (neutralText != 0)
            dialog.setNeutralButton(neutralText, listener);
        
        return dialog.create();
    }
}

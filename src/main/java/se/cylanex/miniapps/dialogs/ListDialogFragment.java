package se.cylanex.miniapps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import se.cylanex.miniapps.R;

/**
 * A fragment for creating and displaying a dialog containing a list taking the place of a messsage.
 * <p>
 * The fragment requires that the {@link Callbacks} target fragment exists and supplies the correct list adapter.
 * </p>
 * 
 */

public class ListDialogFragment extends DialogFragment
{

    /**
     * The key used for definition header resource ID in the
     * {@link #setArguments(Bundle) arguments} {@link Bundle}
     */
    public static final String HEADER = "header";

    /**
     * The key used for definition title resource ID in the
     * {@link #setArguments(Bundle) arguments} {@link Bundle}.
     */
    public final static String TITLE = "title";

    /**
     * The key used for finding the tag in the {@link #setArguments(Bundle) arguments} {@link Bundle}.
     */
    public final static String TAG = "tag";

    private ListView list;
    private String tag;
    private Callbacks callbacks;

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args == null)
        {
            args = new Bundle();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.list_dialog_fragment, null);
        list = (ListView) view.findViewById(R.id.list1);
        builder.setView(view);

        // TITLE may hold a resource ID or a CharSequence. getInt returns 0 when the value is not
        // an int, so the text form is tried next, and an empty title is the fallback.
        int titleId = args.getInt(TITLE);
        if (titleId == 0)
        {
            CharSequence title = args.getCharSequence(TITLE);
            if (title == null)
            {
                title = "";
            }
            builder.setTitle(title);
        }
        else
        {
            builder.setTitle(titleId);
        }

        // The header is added only when the HEADER key is present, even if its text ends up empty.
        // It must be added before setAdapter below, which older ListView versions require.
        if (args.containsKey(HEADER))
        {
            TextView header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
            int headerId = args.getInt(HEADER);
            if (headerId == 0)
            {
                CharSequence h = args.getCharSequence(HEADER);
                if (h == null)
                {
                    h = "";
                }
                header.setText(h);
            }
            else
            {
                header.setText(headerId);
            }
            list.addHeaderView(header);
        }

        tag = args.getString(TAG);

        // The tag lets one target fragment supply adapters for several dialogs. If no target
        // fragment was set, callbacks is null here and this throws.
        list.setAdapter(callbacks.onGetListAdapter(tag));

        return builder.create();
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the target fragment does not implement Callbacks.
        callbacks = (Callbacks) getTargetFragment();
    }

    /** {@inheritDoc} */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that the detached fragment no longer references the target.
        callbacks = null;
    }

    /**
     * The target fragment should implement this callback interface.
     */
    public interface Callbacks
    {
        /** Called during creation */
        public ListAdapter onGetListAdapter(String tag);
    }
}

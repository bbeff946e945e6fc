/*
 * One Dialog class with three layouts, chosen by the constructor: a progress spinner with an
 * optional message, an edit box whose confirm button unlocks at a set length, and a single-choice
 * list that marks the chosen row with an arrow. mDialogType records which constructor ran, and
 * several methods check it so that calls meant for another type do nothing or return null. The
 * list type shares mSelected and mListData with its inner adapter: a tap or showListDialog updates
 * mSelected, then setListData pushes the data again so the rows redraw. The three layout
 * constructors each cast the context to Activity to inflate.
 */
package com.peldevo.measure.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;

import java.util.List;

public class CustomDialog extends Dialog
{
    /**
     * Values held in mDialogType; each layout constructor stores its own value.
     */
    public static final int DIALOG_TYPE_PROGRESS = 1;
    public static final int DIALOG_TYPE_EDIT = 2;
    public static final int DIALOG_TYPE_LIST = 3;
    private int mDialogType;
    private ImageView mProgressImageView;
    private TextView mMessgaeTextView;
    private EditText mEditText;
    private Button mConfirmButton;
    private ListView mListView;
    private DialogListAdapter mListAdapter;
    private List<String> mListData;
    /**
     * Index of the row that shows the arrow, where -1 means none. getSelectedIndex returns it as
     * is, so callers see -1 until a row is tapped or showListDialog sets one.
     */
    private int mSelected = -1;
    /**
     * Text length that enables confirm in the edit type. While it is 0 no length has been set, and
     * the watcher leaves the button alone.
     */
    private int mEditMaxLenth = 0;

    public CustomDialog(Context context)
    {
        super(context);
    }

    public CustomDialog(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * Progress constructor. A null or empty message hides the message view; otherwise the message
     * is shown.
     */
    public CustomDialog(Context context, CharSequence progressMsg, boolean indeterminate,
                        boolean cancelable, OnCancelListener cancelListener, int dialogType)
    {
        super(context, R.style.CustomProgressDialog);

        setTitle("");

        View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.progress_dialog_custom, null);
        // The content view must be set before the findViewById calls below, because Dialog
        // searches its content view.
        setContentView(layout);

        if (progressMsg == null || progressMsg.length() == 0)
        {
            findViewById(R.id.message).setVisibility(View.GONE);
        }
        else
        {

            TextView txt = (TextView)findViewById(R.id.message);
            txt.setText(progressMsg);
        }

        // Keeps the spinner and message views for startAnimate and setProgressMessage.
        mProgressImageView = (ImageView)layout.findViewById(R.id.spinnerImageView);
        mMessgaeTextView = (TextView)layout.findViewById(R.id.message);
        mDialogType = DIALOG_TYPE_PROGRESS;
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        // Gravity is written into the live window attributes. The same object then gets a 0.2 dim
        // amount and is applied again through setAttributes, so both settings take effect.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        getWindow().setAttributes(lp);

        // Swallow the search key so it doesn't close the dialog
        setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    /**
     * Edit constructor. Confirm starts disabled, and only the watcher can enable it, after
     * setEditTextMaxLength has set a positive length.
     */
    public CustomDialog(Context context, String title, View.OnClickListener cancelListener,
                        View.OnClickListener confirmListener, int dialogType)
    {
        super(context, R.style.CustomProgressDialog);

        View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.edit_dialog, null);

        TextView titleTextView = (TextView)layout.findViewById(R.id.edit_dialog_title);
        titleTextView.setText(title);

        View cancelButton = layout.findViewById(R.id.edit_dialog_cancel);
        cancelButton.setOnClickListener(cancelListener);

        mConfirmButton = (Button)layout.findViewById(R.id.edit_dialog_confirm);
        mConfirmButton.setOnClickListener(confirmListener);

        mEditText = (EditText)layout.findViewById(R.id.edit_dialog_edit);

        mDialogType = DIALOG_TYPE_EDIT;
        mConfirmButton.setEnabled(false);
        mEditText.addTextChangedListener(mWatcher);

        setContentView(layout);
        setTitle("");

        // The window is stretched to fill the screen, unlike the fixed-size list type.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Example with a maximum of 6: typing "12345" keeps confirm disabled and "123456" enables it.
     * The LengthFilter stops input at 6, so confirm is on only at exactly the maximum.
     */
    private TextWatcher mWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Skipped while no maximum has been set.
            if (mEditMaxLenth > 0)
            {
                if (s != null && s.toString().length() >= mEditMaxLenth)
                    mConfirmButton.setEnabled(true);
                else
                    mConfirmButton.setEnabled(false);
            }
        }
    };

    /**
     * List constructor. Confirm is enabled from the start, and no row is marked at first because
     * mSelected starts at -1.
     */
    public CustomDialog(Context context, String title, View.OnClickListener cancelListener,
                        View.OnClickListener confirmListener, List<String> listData)
    {
        super(context, R.style.CustomProgressDialog);

        View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.list_dialog, null);

        TextView titleTextView = (TextView)layout.findViewById(R.id.list_dialog_title);
        titleTextView.setText(title);

        View cancelButton = layout.findViewById(R.id.list_dialog_cancel);
        cancelButton.setOnClickListener(cancelListener);

        mConfirmButton = (Button)layout.findViewById(R.id.list_dialog_confirm);
        mConfirmButton.setOnClickListener(confirmListener);

        mListView = (ListView)layout.findViewById(R.id.list_dialog_list);

        mDialogType = DIALOG_TYPE_LIST;
        mConfirmButton.setEnabled(true);

        // The adapter starts with no data. Rows appear once setListData or showListDialog passes
        // mListData to it.
        mListAdapter = new DialogListAdapter(context);
        mListView.setAdapter(mListAdapter);
        mListData = listData;

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Records the tap, then sets the same list again to trigger notifyDataSetChanged,
                // so getView moves the arrow to this row.
                mSelected = position;
                setListData(mListData);
            }
        });

        setContentView(layout);
        setTitle("");

        // Fixed pixel size taken from dimension resources.
        int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.d_850px);
        int dialogHeight = context.getResources().getDimensionPixelSize(R.dimen.d_660px);
        getWindow().setLayout(dialogWidth, dialogHeight);
    }

    /**
     * On a progress dialog, starts the spinner on every focus change. The background of
     * spinnerImageView must be an AnimationDrawable, or the cast fails.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (mDialogType == DIALOG_TYPE_PROGRESS)
        {
            ImageView imageView = (ImageView)findViewById(R.id.spinnerImageView);

            if (imageView != null)
            {
                AnimationDrawable spinner = (AnimationDrawable)imageView.getBackground();
                spinner.start();
            }
            Logger.e("onWindowFocusChanged", "onWindowFocusChanged");
        }
    }

    /**
     * Same start as onWindowFocusChanged, done through the stored view so callers can trigger it
     * directly.
     */
    public void startAnimate()
    {
        if (mDialogType == DIALOG_TYPE_PROGRESS)
        {
            if (mProgressImageView != null)
            {
                AnimationDrawable spinner = (AnimationDrawable)mProgressImageView.getBackground();
                spinner.start();
            }
        }
    }

    /**
     * A null or empty message is ignored, so this cannot clear the text. A non-empty message also
     * makes visible the view that the constructor may have set to GONE.
     */
    public void setProgressMessage(CharSequence message)
    {
        if (mDialogType == DIALOG_TYPE_PROGRESS && message != null && message.length() > 0)
        {
            mMessgaeTextView.setVisibility(View.VISIBLE);
            mMessgaeTextView.setText(message);
            mMessgaeTextView.invalidate();
        }
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    /**
     * Shows the dialog first, then marks the selection and pushes mListData so the list redraws.
     * For example, showListDialog(2) puts the arrow on the third row, and -1 marks no row.
     */
    public void showListDialog(int selected)
    {
        show();
        mSelected = selected;
        setListData(mListData);
    }

    /**
     * Returns null for any type other than edit.
     */
    public String getEditText()
    {
        if (mDialogType == DIALOG_TYPE_EDIT && mEditText != null)
        {
            return mEditText.getText().toString();
        }
        return null;
    }

    /**
     * Replaces any existing filters with a single length cap and stores the same value for the
     * watcher. Only valid on the edit type, where mEditText exists; it does not recheck text
     * already entered.
     */
    public void setEditTextMaxLength(int value)
    {
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(value);
        mEditText.setFilters(new InputFilter[]{lengthFilter});
        mEditMaxLenth = value;
    }

    /**
     * setText runs the watcher, so setting text of the maximum length enables confirm.
     */
    public void setEditText(String value)
    {
        mEditText.setText(value);
    }

    public EditText getmEditText() { return mEditText; }

    /**
     * Replaces only the field. The watcher stays on the view the constructor found, while
     * getEditText and setEditTextMaxLength then use the new one.
     */
    public void setmEditText(EditText mEditText) { this.mEditText = mEditText; }

    /**
     * Ignored unless this is a list dialog. Otherwise it stores the list and makes the adapter
     * redraw.
     */
    public void setListData(List<String> listData)
    {
        if (mDialogType == DIALOG_TYPE_LIST && mListView != null)
        {
            mListAdapter.setData(listData);
            mListData = listData;
        }
    }

    /**
     * Adapter over the list type's strings; it reads the outer mSelected to decide which row shows
     * the arrow.
     */
    private class DialogListAdapter extends BaseAdapter
    {
        private Context mContext;
        private List<String> mDataList;

        class ViewHolder
        {
            TextView txtName;
            ImageView arrowIcon;
        }

        public DialogListAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public int getCount()
        {
            // A null list and an empty list both count as zero rows.
            return ((mDataList != null) && (mDataList.size() > 0)) ? mDataList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        public void setData(List<String> dataList)
        {
            mDataList = dataList;
            notifyDataSetChanged();
        }

        /**
         * Inflates a new row on each call instead of reusing convertView; the holder only groups
         * the two view lookups made in this call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (mDataList != null && mDataList.size() > 0)
            {
                convertView = ((Activity)mContext).getLayoutInflater()
                        .inflate(R.layout.list_dialog_item, null);

                String item = mDataList.get(position);
                ViewHolder holder = new ViewHolder();

                holder.txtName = (TextView)convertView.findViewById(R.id.list_dialog_item_name);
                holder.arrowIcon = (ImageView)convertView.findViewById(R.id.list_dialog_item_arrow);
                holder.txtName.setText(item);

                // Only the selected row shows the arrow. INVISIBLE keeps the arrow's space, so
                // text lines up in every row.
                if (mSelected == position)
                {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.arrowIcon.setVisibility(View.INVISIBLE);
                }

            }

            return convertView;
        }
    }

    /**
     * Returns -1 when no row has been chosen.
     */
    public int getSelectedIndex()
    {
        return mSelected;
    }
}

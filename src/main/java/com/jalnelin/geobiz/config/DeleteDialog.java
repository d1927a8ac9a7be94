/*
 * Shows a title-less confirmation dialog with the delete-account layout and passes its two text
 * buttons to a listener supplied by the caller. The delete text calls setPositiveListener and the
 * cancel text calls setNegativeListener; neither click dismisses the dialog, so the listener must
 * close it.
 */
package com.jalnelin.geobiz.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalnelin.geobiz.R;

public class DeleteDialog extends Dialog {

    public Activity mActivity;
    public ItemClickListener mItemClickListener;
    public TextView mTextViewDelete,mTextViewCancel;


    public DeleteDialog(Activity mActivity, ItemClickListener mItemClickListener) {
        super(mActivity);
        this.mActivity=mActivity;
        this.mItemClickListener=mItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_account);
        mTextViewDelete=(TextView)findViewById(R.id.delete_acc_textview_delete);
        mTextViewCancel=(TextView)findViewById(R.id.delete_acc_textview_cancel);

        mTextViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.setPositiveListener();
            }
        });
        mTextViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.setNegativeListener();
            }
        });
    }

    /**
     * Callbacks for the delete and cancel taps, in that order of declaration.
     */
    public interface ItemClickListener{
        void setPositiveListener();
        void setNegativeListener();
    }
}

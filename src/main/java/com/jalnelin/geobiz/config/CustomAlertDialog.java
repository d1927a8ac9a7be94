/*
 * Shows a title-less dialog with a message and either one labelled button or a positive/negative
 * pair, chosen by which constructor built it. The constructors only store the text and listener.
 * onCreate inflates the layout, fills the views and routes clicks to the stored listener. A
 * non-null single-button listener hides the negative button and takes every positive click.
 */
package com.jalnelin.geobiz.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalnelin.geobiz.R;

/**
 * A message with one button (SinglesItemClickListener) or Yes/No (ItemClickListener). Like
 * DeleteDialog it does not dismiss itself: the listener has to.
 */
public class CustomAlertDialog extends Dialog {

    public Activity mActivity;
    public String mStringMessage, mStringButton;
    public ItemClickListener mItemClickListener;
    public SinglesItemClickListener mSinglesItemClickListener;
    public TextView mTextViewMessage, mTextViewPositive, mTextViewNegative;

    /**
     * Two-button form: mStringButton stays null, so the positive button keeps the layout's own
     * label and both buttons report to mItemClickListener.
     */
    public CustomAlertDialog(Activity mActivity, String mStringMessage, ItemClickListener mItemClickListener) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mStringMessage = mStringMessage;
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * One-button form: mStringButton becomes the positive label, and mItemClickListener stays
     * null.
     */
    public CustomAlertDialog(Activity mActivity, String mStringMessage, String mStringButton, SinglesItemClickListener mSinglesItemClickListener) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mStringMessage = mStringMessage;
        this.mStringButton = mStringButton;
        this.mSinglesItemClickListener = mSinglesItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since asking for a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_alert);
        // Only the buttons close it, so the caller's listener always runs.
        setCancelable(false);
        mTextViewMessage = (TextView) findViewById(R.id.custom_alert_textview_message);
        mTextViewPositive = (TextView) findViewById(R.id.custom_alert_textview_positive);
        mTextViewNegative = (TextView) findViewById(R.id.custom_alert_textview_negative);

        mTextViewMessage.setText(mStringMessage);
        // Mode test: the single listener wins whenever it was given.
        if (mSinglesItemClickListener != null) {
            mTextViewPositive.setText(mStringButton);
            mTextViewNegative.setVisibility(View.GONE);
        }

        mTextViewPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same test as in onCreate, so the label shown and the listener called always
                // match.
                if (mSinglesItemClickListener != null) {
                    mSinglesItemClickListener.setPositiveListener();
                } else {
                    mItemClickListener.setPositiveListener();
                }
            }
        });
        mTextViewNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached only in two-button mode, because the negative view is GONE when the
                // single listener is set.
                mItemClickListener.setNegativeListener();
            }
        });
    }

    public interface ItemClickListener {
        void setPositiveListener();

        void setNegativeListener();
    }

    public interface SinglesItemClickListener {
        void setPositiveListener();
    }
}

/*
 * Lets the user report a problem by picking a category from a spinner and writing a message.
 * Categories come first from a Paper cache and are then refreshed from the server by
 * FetchCategoriesAsyncTask, which rewrites the cache; both paths end in updateSpinner. The report
 * button is disabled while a postReport task runs. It is enabled again when that task ends or when
 * callService rejects the input. On success the message box is cleared and the server's message
 * appears in a dialog.
 */
package com.jalnelin.geobiz.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.Async_functions;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.model.GetCategories;

import dmax.dialog.SpotsDialog;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentReportProblem extends BaseFragment implements View.OnClickListener {

    private AppCompatEditText compatedt_usercomment;
    private Spinner compatspinner_report;
    private TextView tv_report;

    private Async_functions mAsync_functions;
    /**
     * The message must be longer than this: 30 characters are rejected, 31 are accepted.
     */
    private int LIMIT_MESSAGE_CHAR = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Creates the helpers this fragment uses for its network calls, shared utilities and the
        // progress dialog.
        mAsync_functions = new Async_functions(getActivity());
        mCommonClass = new CommonClass();
        mCustomProgressDialog = new SpotsDialog(mHomeActivity, R.style.Custom);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reportproblem, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findviews(view);
        // Fills the spinner from the cache first. The result tells the fetch task whether a
        // progress dialog is needed: with cached categories, the refresh runs without one.
        boolean isLocal = updateSpinner(null);
        // Runs on the thread pool, so it is not queued behind tasks started with execute() on the
        // serial executor.
        new FetchCategoriesAsyncTask(isLocal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null or empty argument means read from the cache. Returns false only when no categories
     * are available, which also disables the spinner.
     */
    private boolean updateSpinner(ArrayList<GetCategories> mGetCategories) {
        boolean isUpdated = true;
        // An empty list is treated like null, so an empty or failed refresh keeps the cached
        // categories in the spinner.
        if (mGetCategories == null || mGetCategories.isEmpty()) {
            //read the cached categories
            mGetCategories = Paper.book("CATEGORIES").read("CATEGORIES_ITEM");
        }

        if (mGetCategories != null) {
            compatspinner_report.setEnabled(true);
            compatspinner_report.setAdapter(new MySpinnerAdapter(mHomeActivity,
                    R.layout.item_spinner_categories,
                    mGetCategories));
        } else {
            compatspinner_report.setEnabled(false);
            isUpdated = false;
        }

        return isUpdated;
    }

    private void findviews(View view) {
        compatspinner_report = (Spinner) view.findViewById(R.id.compatspinner_report);
        compatedt_usercomment = (AppCompatEditText) view.findViewById(R.id.compatedt_usercomment);
        tv_report = (TextView) view.findViewById(R.id.tv_report);

        tv_report.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.setTitle(getString(R.string.report_problem));


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_report:
                // Disabling the button first stops repeat taps from sending the same report twice;
                // callService or postReport enables it again.
                if (view.isEnabled()) {
                    view.setEnabled(false);
                    callService(view);
                }
                break;
        }
    }

    /**
     * Without a selected category, or with too short a text, the button is enabled again and the
     * user is told why.
     */
    private void callService(View vi) {
        if (compatspinner_report.getSelectedItem() != null &&
                compatedt_usercomment.getText().length() > LIMIT_MESSAGE_CHAR) {
            GetCategories getCategories = (GetCategories) compatspinner_report.getSelectedItem();
            new postReport(vi, compatedt_usercomment, getCategories).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (compatedt_usercomment.getText().length() <= LIMIT_MESSAGE_CHAR) {
            vi.setEnabled(true);
            Toast.makeText(mHomeActivity, getString(R.string.write_some_more), Toast.LENGTH_SHORT).show();
        } else {
            vi.setEnabled(true);
            Toast.makeText(mHomeActivity, "Please choose a category", Toast.LENGTH_SHORT).show();
        }
    }

    class postReport extends AsyncTask<String, String, String> {
        boolean isServiceCallOk = false;
        private String message = "";
        private View tvSendReport;
        private AppCompatEditText acEdt_Message;
        private GetCategories getCategories;

        public postReport(View vi, AppCompatEditText compatedt_usercomment, GetCategories getCategories) {
            tvSendReport = vi;
            acEdt_Message = compatedt_usercomment;
            this.getCategories = getCategories;
            // The text is read here, on the UI thread, so that doInBackground does not touch the
            // view.
            message = acEdt_Message.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCustomProgressDialog != null) {
                mCustomProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Sends the selected category's id with the text captured in the constructor.
            String mResponse = mAsync_functions.postReport(getCategories.getId(), this.message);
            String message = "";
            if (mResponse != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(mResponse);
                    // msg is only kept on success. A failure, a null response or unparsable JSON
                    // returns an empty string and leaves isServiceCallOk false, so onPostExecute
                    // shows no dialog.
                    isServiceCallOk = jsonObject.getInt("success") == 1;
                    if (isServiceCallOk) {
                        message = jsonObject.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            if (mCustomProgressDialog != null) {
                mCustomProgressDialog.dismiss();
            }
            if (tvSendReport != null) {
                tvSendReport.setEnabled(true);
            }
            // Only a successful report clears the text; after a failure the user's message stays
            // for another try.
            if (isServiceCallOk) {
                acEdt_Message.setText("");
            }
            // The dialog is skipped when the fragment was detached while the request ran.
            if (FragmentReportProblem.this.isAdded() && FragmentReportProblem.this.getActivity() != null) {
                if (message != null && message.trim().length() > 0) {
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity,
                            message, "OK",
                            new CustomAlertDialog.SinglesItemClickListener() {

                                @Override
                                public void setPositiveListener() {
                                    mCustomAlertDialog.dismiss();
                                }
                            });
                    mCustomAlertDialog.show();
                }
            }
        }
    }

    /**
     * Plain ArrayAdapter: each category is shown by its toString() in the item layout, and
     * getSelectedItem returns the GetCategories object that callService casts back. Only the List
     * constructor is used in this fragment.
     */
    class MySpinnerAdapter extends ArrayAdapter<GetCategories> {

        public MySpinnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        public MySpinnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public MySpinnerAdapter(Context context, int resource, GetCategories[] objects) {
            super(context, resource, objects);
        }

        public MySpinnerAdapter(Context context, int resource, int textViewResourceId, GetCategories[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public MySpinnerAdapter(Context context, int resource, List<GetCategories> objects) {
            super(context, resource, objects);
        }

        public MySpinnerAdapter(Context context, int resource, int textViewResourceId, List<GetCategories> objects) {
            super(context, resource, textViewResourceId, objects);
        }
    }

    class FetchCategoriesAsyncTask extends AsyncTask<String, String, ArrayList<GetCategories>> {
        /**
         * True when the cache already filled the spinner; the refresh then shows no progress
         * dialog.
         */
        private boolean isLocal = true;

        public FetchCategoriesAsyncTask(boolean isLocal) {
            this.isLocal = isLocal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isLocal) {
                mCustomProgressDialog.show();
            }
        }

        @Override
        protected ArrayList<GetCategories> doInBackground(String... strings) {
            ArrayList<GetCategories> mGetCategories = mAsync_functions.getCategories();
            // Only a non-empty result overwrites the cache, so an empty or failed fetch leaves the
            // last good list stored.
            if (mGetCategories != null && mGetCategories.size() > 0) {
                Paper.book("CATEGORIES").write("CATEGORIES_ITEM", mGetCategories);
            }
            return mGetCategories;
        }

        @Override
        protected void onPostExecute(ArrayList<GetCategories> mGetCategories) {
            super.onPostExecute(mGetCategories);
            if (!isLocal) {
                mCustomProgressDialog.dismiss();
            }
            // A null or empty result from the server falls back to the cache in updateSpinner.
            updateSpinner(mGetCategories);
        }
    }
}

/*
 * Shows the saved measurements in a grid and opens MeasureEditCreateActivity when a cell is
 * tapped. Each resume starts a background thread that reloads the list from MeasurementAccess into
 * mMeasureList, then sends an empty message to mLoadHandler. The handler hides the progress
 * dialog, hands the list to the adapter and shows the bottom layout once the count reaches
 * MeasureConstants.MAX_MEASUREMENT. The adapter adds one trailing cell without a measurement while
 * the list is below that limit.
 */
package com.peldevo.measure.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.ImageAsyncTask;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.CustomProgressDialog;
import com.peldevo.measure.view.Title;

import java.util.ArrayList;
import java.util.List;

/**
 * measure list
 */
public class DataMeasureListActivity extends BaseActivity {

    private final static String TAG = "DataMeasureListActivity";

    GridView mGridView;
    RelativeLayout mBottomLayout;
    Title mTitleView;
    MeasureListGridAdapter mGridAdapter;
    List<Measurement> mMeasureList = new ArrayList<Measurement>();
    private CustomProgressDialog mProgressDialog;
    /**
     * True from onCreate until the first load message arrives; that message is what attaches the
     * adapter, so the grid stays empty until data has been read.
     */
    boolean mInit;
    private Handler mLoadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The loading thread can finish after the activity has been destroyed; returning here
            // keeps the handler away from its views and dialog.
            if (isDestroyed()) {
                return;
            }

            dismissProgressDialog();

            // Both branches pass the new list to the adapter; only the first load after onCreate
            // also attaches the adapter to the grid and clears the flag.
            if(mInit){
                mGridView.setAdapter(mGridAdapter);
                mInit = false;
                mGridAdapter.setData(mMeasureList);
            }else{
                mGridAdapter.setData(mMeasureList);
            }

            //check the list number to show or hide the bottom
            if(mMeasureList != null && mMeasureList.size() >= MeasureConstants.MAX_MEASUREMENT){
                //over measure count limit, show bottom
                mBottomLayout.setVisibility(View.VISIBLE);
            }else{
                //hide bottom
                mBottomLayout.setVisibility(View.GONE);
            }
        }
    };
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Intent intent = new Intent(DataMeasureListActivity.this, MeasureEditCreateActivity.class);

            // Positions at or past the list size belong to the trailing cell, so the editor is
            // then started without a KEY_MEASUREMENT extra.
            if(pos<mMeasureList.size()){
                Measurement measurement = mMeasureList.get(pos);
                Bundle b = new Bundle();
                b.putSerializable(MeasureConstants.KEY_MEASUREMENT, measurement);
                intent.putExtras(b);
            }
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_measure_main);
        initView();

        // Set after initView so the first message from mLoadHandler knows the adapter is not yet
        // attached.
        mInit = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the grid is read again after returning from the editor. The
        // thread replaces the mMeasureList field and only then sends message 0; the handler
        // ignores the message's contents.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMeasureList = MeasurementAccess.getMeasurementList(DataMeasureListActivity.this);
                mLoadHandler.sendEmptyMessage(0);
            }
        }).start();
        // Shown right after the thread starts; mLoadHandler dismisses it when the load message
        // arrives.
        showProgressDialog();
    }

    //show the progress dialog
    private void showProgressDialog() {
        // The dialog is built once and reused on later resumes.
        if (mProgressDialog == null) {
            mProgressDialog = CustomProgressDialog.show(this, getResources().getString(R.string.loading), true, false, null);
        } else {
            mProgressDialog.show();
        }
    }
    //dismiss the progress dialog
    private void dismissProgressDialog() {
        // Called from both onDestroy and the load handler, so it skips a missing or hidden dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void initView(){
        mTitleView = (Title) findViewById(R.id.title_data_measure_list);
        mTitleView.setTitleName(R.string.select_test_unit);
        mTitleView.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //hide the right title item
        mTitleView.setRightItemHide(true);
        mGridView = (GridView) findViewById(R.id.data_measure_gridView);
        // Starts with an empty list; real data arrives through setData on the first load.
        mGridAdapter = new MeasureListGridAdapter(this, new ArrayList<Measurement>());
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mBottomLayout = (RelativeLayout) findViewById(R.id.data_measure_bottom);
    }

    /**
     * adapter for measure list
     */
    private class MeasureListGridAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private Context mContext;
        private List<Measurement> meaureList = new ArrayList<Measurement>();


        public MeasureListGridAdapter(Context context, List<Measurement> list){
            inflater = LayoutInflater.from(context);
            mContext = context;
            meaureList = list;
        }

        @Override
        public int getCount() {

            // With MAX_MEASUREMENT at 10, a list of 3 gives a count of 4, and position 3 becomes
            // the trailing cell; a list of 10 gives 10 and no trailing cell.
            if(meaureList!=null && meaureList.size()>=MeasureConstants.MAX_MEASUREMENT){
                return meaureList.size();
            }else{
                return meaureList.size()+1;
            }
        }

        @Override
        public Object getItem(int position) {
            return meaureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.e("DataMeasureListActivity", "getView:"+position);
            View cellView = convertView;
            if(cellView == null){
                cellView = inflater.inflate(R.layout.data_measure_cell, null);
                Logger.e("DataMeasureListActivity", "getView: init a view:"+position);
            }
            TextView name = (TextView) cellView.findViewById(R.id.datameasure_cell_text);
            TextView info = (TextView) cellView.findViewById(R.id.datameasure_cell_sub_text);
            ImageView iv = (ImageView) cellView.findViewById(R.id.datameasure_cell_imageView);
            if(position<meaureList.size()){
                name.setText(meaureList.get(position).getName().trim());
                String path = meaureList.get(position).getImgUrlSmall();
                if(path != null && path.length() != 0){

                    // The ImageView's tag holds the path last requested for it. Because
                    // convertView reuses cells, a new ImageAsyncTask starts only when the path
                    // differs, and the task gets just the view with the path already set as its
                    // tag.
                    String tag = iv.getTag()!=null? iv.getTag().toString():null;
                    if(tag == null|| !tag.equals(path)){
                        iv.setTag(path);
                        ImageAsyncTask imageAsyncTask = new ImageAsyncTask();
                        imageAsyncTask.execute(iv);
                    }

                }else{
                    // Clearing the tag makes a later bind with a real path start a fresh load
                    // instead of matching a stale tag.
                    iv.setImageResource(R.drawable.img);
                    iv.setTag(null);
                }

                // The sub text joins the measurement's data count with the bracket and group
                // string resources.
                info.setText(getResources().getString(R.string.bracket_prefix)
                        +meaureList.get(position).getDataCount()
                        +getResources().getString(R.string.group)
                        +getResources().getString(R.string.bracket_suffix));

                Logger.e(TAG,"getResources().getDrawable(R.drawable.add111)+:"+position);
            }else{
                Logger.e(TAG,"getResources().getDrawable(R.drawable.add2)");
                name.setText("");
                info.setText("");
                // A recycled view may still show a measurement, so the texts, image and tag are
                // all reset for the trailing cell.
                iv.setImageDrawable(getResources().getDrawable(R.drawable.add2));
                iv.setTag(null);
            }
            return cellView;
        }

        //set data
        public void setData(List<Measurement> list){
            // Keeps the list reference passed in, so the adapter and the activity share the same
            // list object.
            this.meaureList = list;
            notifyDataSetChanged();
        }
    }
}

/*
 * Shows the stored topos as a three-column grid of thumbnails with labels, and lets the user start
 * a new topo from a picked image. The floating button opens the image picker. A picked URI becomes
 * a fresh Topo that is handed to the edit screen, and tapping a cell opens the view screen for
 * that topo. The adapter reads rows straight from a Storage Cursor and reloads it asynchronously
 * whenever Storage reports an added, changed or deleted topo. It keeps that Cursor until onDestroy
 * closes it.
 */
package org.solovyev.android.topomaker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The picker is created in the field initializer, so it exists before any activity result can
     * arrive. onActivityResult forwards every result to it, and it reports back through this
     * listener.
     */
    private final ImagePicker mImagePicker = ImagePicker.create(this, new ImagePicker.Listener() {
        @Override
        public void onPicked(@NonNull Uri uri) {
            final Topo topo = new Topo();
            topo.setImage(uri);
            EditTopoActivity.open(topo, MainActivity.this);
        }

        @Override
        public void onCancelled() {
        }
    });
    @BindView(R.id.actionbar)
    Toolbar mActionbar;
    @BindView(R.id.recycler)
    RecyclerView mRecycler;
    @BindView(R.id.fab)
    FloatingActionButton mFab;
    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(mActionbar);
        mFab.setOnClickListener(this);
        mRecycler.setLayoutManager(new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false));
        // The column count must match the GridLayoutManager's span of 3 above for the spacing to
        // line up with the cells. The 4dp gap is converted to pixels for the current screen.
        mRecycler.addItemDecoration(new GridSpacingItemDecoration(3, Utils.dpsToPxs(4, getResources()), true));
        mRecycler.setHasFixedSize(true);
        mAdapter = new MyAdapter(this, TopoMakerApp.get(this).storage());
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        mAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mImagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                mImagePicker.show();
                break;
        }
    }

    /**
     * Item count is the cursor's row count, and each row becomes a Topo only when asked for, so
     * topos are never copied into a list.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> implements Storage.Listener {
        private final Storage mStorage;
        private final Activity mActivity;
        private Cursor mCursor;
        private Storage.LoadTask mLoadTask;

        MyAdapter(@NonNull Activity activity, @NonNull Storage storage) {
            mStorage = storage;
            mActivity = activity;
            // Stable ids come from getItemId, which uses the topo id, so RecyclerView can match
            // cells across the full reloads below.
            setHasStableIds(true);
            // The first load starts before this adapter registers as a listener; every later
            // storage change triggers another reload.
            reload();
            mStorage.addListener(this);
        }

        private void reload() {
            // Only the newest task is kept. The previous one is cancelled without interrupting it,
            // since several storage events in a row each call reload.
            if (mLoadTask != null) {
                mLoadTask.cancel(false);
            }
            mLoadTask = mStorage.load(new Storage.LoadCallback() {
                @Override
                public void onLoaded(@Nullable Cursor cursor) {
                    set(cursor);
                }

                @Override
                public void onFailed() {

                }
            });
        }

        void set(@Nullable Cursor cursor) {
            // The previous cursor is closed before the new one is stored, so at most one cursor is
            // open at a time. A null cursor empties the grid.
            closeCursor();
            mCursor = cursor;
            notifyDataSetChanged();
        }

        private void closeCursor() {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new MyViewHolder(inflater.inflate(R.layout.item_topo, parent, false), mActivity);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final Topo topo = get(position);
            // A null topo clears the holder, so it keeps no stale click target or image request.
            if (topo == null) {
                holder.unbind();
            } else {
                holder.bind(topo);
            }
        }

        @Nullable
        private Topo get(int position) {
            if (mCursor == null) return null;
            return Storage.fromCursor(mCursor, position);
        }

        @Override
        public long getItemId(int position) {
            final Topo topo = get(position);
            // With no cursor there is no topo, so the row reports NO_ID.
            return topo == null ? RecyclerView.NO_ID : topo.getId();
        }

        @Override
        public int getItemCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public void onViewRecycled(MyViewHolder holder) {
            holder.unbind();
        }

        void onDestroy() {
            // The listener is removed first, so a storage event cannot start a new load after the
            // pending one is cancelled and the cursor is closed.
            mStorage.removeListener(this);
            mLoadTask.cancel(false);
            closeCursor();
        }

        @Override
        public void onTopoAdded(@NonNull Topo topo) {
            // Every storage event triggers a full reload of the cursor, whatever topo it concerns.
            reload();
        }

        @Override
        public void onTopoChanged(@NonNull Topo topo) {
            reload();
        }

        @Override
        public void onTopoDeleted(@NonNull Topo topo) {
            reload();
        }
    }

    /**
     * Holds the topo it shows so that a click can open it, and clears its Glide request whenever
     * that topo is dropped.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Activity mActivity;
        private final RequestManager mGlide;
        @BindView(R.id.image)
        ImageView mImage;
        @BindView(R.id.label)
        TextView mLabel;
        private Topo mTopo;

        MyViewHolder(View view, Activity activity) {
            super(view);
            mActivity = activity;
            mGlide = Glide.with(activity);
            view.setOnClickListener(this);
            ButterKnife.bind(this, view);
        }

        void bind(@NonNull Topo topo) {
            // Clears any Glide request left from the previous topo before a new image is loaded
            // into the same ImageView.
            unbind();
            mTopo = topo;
            final String title = topo.getName();
            mImage.setContentDescription(title);
            mGlide.load(topo.getImage())
                    .placeholder(ContextCompat.getDrawable(mActivity, R.drawable.ic_image_grey))
                    .centerCrop()
                    .into(mImage);
            // An empty or null name hides the label entirely instead of leaving a blank strip.
            mLabel.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            mLabel.setText(title);
        }

        void unbind() {
            // Only a bound holder has a request to clear, so calling this twice does nothing the
            // second time.
            if (mTopo != null) {
                Glide.clear(mImage);
                mTopo = null;
            }
        }

        @Override
        public void onClick(View v) {
            if (mTopo == null) return;
            ViewTopoActivity.open(mTopo, mActivity);
        }
    }
}

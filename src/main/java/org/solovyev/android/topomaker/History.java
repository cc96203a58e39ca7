/*
 * An undo/redo list of entries with a cursor, mCurrent, that points at the last applied entry. add
 * drops everything after the cursor and then appends. undo applies the reverse of the entry at the
 * cursor and steps back; redo steps forward and applies that entry. Every callback goes through
 * ProxyListener, which raises mChanging while the listener runs, so entries the listener adds
 * while applying history are ignored rather than recorded. The entries and the cursor are
 * parcelled together; the listener is not, so it has to be set again after restoring.
 */
package org.solovyev.android.topomaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

class History implements Parcelable {
    private final ProxyListener mProxy = new ProxyListener();
    private final List<Entry> mEntries;

    /**
     * -1 means nothing can be undone; the cursor stays between -1 and size - 1.
     */
    private int mCurrent = -1;

    History() {
        mEntries = new ArrayList<>(0);
    }

    private History(Parcel in) {
        mEntries = in.createTypedArrayList(Entry.CREATOR);
        mCurrent = in.readInt();
    }

    public void add(Entry entry) {
        // Adds made from inside a listener callback are dropped here.
        if (!mProxy.mChanging) {
            // Example: with entries [a, b, c] and mCurrent 0 after two undos, add(d) removes c and
            // b, leaving [a, d] with mCurrent 1.
            while (mCurrent != mEntries.size() - 1) {
                mEntries.remove(mEntries.size() - 1);
            }
            mEntries.add(entry);
            mCurrent++;
            mProxy.onHistoryChanged();
        }
    }

    boolean undo() {
        final boolean result;
        if (!canUndo()) {
            result = false;
        } else {
            // The entry stays in the list, so redo can apply the original again later.
            final Entry entry = mEntries.get(mCurrent).reverse();
            mCurrent--;
            mProxy.applyHistory(entry);
            mProxy.onHistoryChanged();
            result = true;
        }
        return result;
    }

    boolean canUndo() {
        return mCurrent >= 0;
    }

    boolean redo() {
        final boolean result;
        if (!canRedo()) {
            result = false;
        } else {
            // The cursor moves first; for example, mCurrent 0 with three entries applies entry 1.
            mCurrent++;
            mProxy.applyHistory(mEntries.get(mCurrent));
            mProxy.onHistoryChanged();
            result = true;
        }
        return result;
    }

    boolean canRedo() {
        return mCurrent < mEntries.size() - 1;
    }

    void setListener(Listener listener) {
        // This replaces any earlier listener. While none is set, the callbacks do nothing and
        // mChanging stays false, so every add is recorded.
        mProxy.mListener = listener;
    }

    /*
    ** Parcelable
     */

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mEntries);
        dest.writeInt(mCurrent);
    }

    static class Entry implements Parcelable {
        private final Op mOp;
        private final Parcelable mObj;

        private Entry(Op op, Parcelable obj) {
            mOp = op;
            mObj = obj;
        }

        private Entry(Parcel in) {
            // Op is stored by ordinal, so reordering its constants changes how saved parcels are
            // read.
            mOp = Op.values()[in.readInt()];
            mObj = in.readParcelable(mOp.getClass().getClassLoader());
        }

        static Entry added(Parcelable parcelable) {
            return new Entry(Op.ADDED, parcelable);
        }

        static Entry removed(Parcelable parcelable) {
            return new Entry(Op.REMOVED, parcelable);
        }

        /**
         * A change must be Reversable so that undo can build its inverse.
         */
        static Entry changed(Reversable parcelable) {
            return new Entry(Op.CHANGED, parcelable);
        }

        enum Op {
            ADDED,
            REMOVED,
            CHANGED
        }

        /*
        ** Parcelable
         */

        public static final Creator<Entry> CREATOR = new Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel in) {
                return new Entry(in);
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        Entry reverse() {
            // A change reverses through its object; ADDED and REMOVED swap and keep the same
            // object, so undoing added(x) gives removed(x).
            return mOp == Op.CHANGED ? new Entry(mOp, ((Reversable) mObj).reverse())
                    : new Entry(mOp == Op.ADDED ? Op.REMOVED : Op.ADDED, mObj);
        }

        public Op getOp() {
            return mOp;
        }

        public Parcelable getObj() {
            return mObj;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mOp.ordinal());
            out.writeParcelable(mObj, flags);
        }
    }

    /*
    ** Inner classes
     */

    static class ProxyListener implements Listener {
        private boolean mChanging;
        private Listener mListener;

        @Override
        public void onHistoryChanged() {
            if (mListener != null) {
                mChanging = true;
                mListener.onHistoryChanged();
                mChanging = false;
            }
        }

        @Override
        public void applyHistory(Entry entry) {
            if (mListener != null) {
                mChanging = true;
                mListener.applyHistory(entry);
                mChanging = false;
            }
        }
    }

    /**
     * A change that can produce its own inverse and can be parcelled into history.
     */
    interface Reversable extends Parcelable {
        Reversable reverse();
    }

    interface Listener {
        void onHistoryChanged();
        void applyHistory(Entry entry);
    }
}

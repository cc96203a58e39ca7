/*
 * Binds the topo's name, description and grade inputs, fills them from the topo on first creation,
 * and copies them back with applyInputs. The grade seek bar's range follows the length of the
 * grades string array, and its label shows the grade string at the current progress.
 */
package org.solovyev.android.topomaker;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

class InfoUi {
    private final Activity mActivity;
    @BindView(R.id.name)
    EditText mName;
    @BindView(R.id.description)
    EditText mDescription;
    @BindView(R.id.grade_seekbar)
    SeekBar mGradeSeekBar;
    @BindView(R.id.grade)
    TextView mGrade;

    InfoUi(Activity activity) {
        mActivity = activity;
    }

    void onCreate(Topo topo, @Nullable Bundle in) {
        ButterKnife.bind(this, mActivity);
        // The listener is attached on every creation, including a restore, so the label keeps
        // following the bar.
        new GradeSeekBarListener(mGradeSeekBar, mGrade);
        if (in == null) {
            mName.setText(topo.getName());
            mDescription.setText(topo.getDescription());
            mGradeSeekBar.setProgress(topo.getGrade());
        }
    }

    /**
     * Grade is stored as the bar's progress, which is the index into the grades array.
     */
    void applyInputs(Topo topo) {
        topo.setName(mName.getText().toString());
        topo.setDescription(mDescription.getText().toString());
        topo.setGrade(mGradeSeekBar.getProgress());
    }

    void onHidden() {
        Utils.showIme(mName);
    }

    private static class GradeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final CharSequence[] mGrades;
        private final TextView mLabel;

        private GradeSeekBarListener(SeekBar seekBar, TextView label) {
            mGrades = label.getResources().getStringArray(R.array.grades);
            mLabel = label;
            seekBar.setOnSeekBarChangeListener(this);
            // Max is the array length minus one, so progress stays a valid index: with 10 grades,
            // progress runs from 0 to 9.
            seekBar.setMax(mGrades.length - 1);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mLabel.setText(mGrades[progress]);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}

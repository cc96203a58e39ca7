/*
 * Assigns InfoUi's name, description, grade seek bar and grade label from the given root view, and
 * unbind sets all four back to null.
 */
package org.solovyev.android.topomaker;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

public class InfoUi_ViewBinding implements Unbinder {
  private InfoUi target;

  public InfoUi_ViewBinding(InfoUi target, View source) {
    this.target = target;

    // Each lookup fails when the id is missing or the view is of another type; the quoted field
    // name is used in that error.
    target.mName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", EditText.class);
    target.mDescription = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", EditText.class);
    target.mGradeSeekBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.grade_seekbar, "field 'mGradeSeekBar'", SeekBar.class);
    target.mGrade = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.grade, "field 'mGrade'", TextView.class);
  }

  @Override
  public void unbind() {
    InfoUi target = this.target;
    // Calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
    target.mDescription = null;
    target.mGradeSeekBar = null;
    target.mGrade = null;
  }
}

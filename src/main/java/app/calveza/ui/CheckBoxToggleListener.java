package app.calveza.ui;

import android.view.View;
import android.widget.CheckBox;

/**
 * Kind 0: a click on a restore row toggles its checkbox.
 */
public final class CheckBoxToggleListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public final int kind;

    public CheckBoxToggleListener(CheckBox checkBox, int kind) {
        this.checkBox = checkBox;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        checkBox.toggle();
    }
}

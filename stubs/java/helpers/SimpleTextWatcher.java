/*
 * Stand-in for Material Components' internal TextWatcher adapter (its package can't be used
 * here): only afterTextChanged is left to subclasses.
 */
package helpers;

import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

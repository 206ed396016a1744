/*
 * Reacts to each edit of a ChipTextInputComboView's input. The text goes through the view's static
 * helper formatText, and the result is set on the view's chip. An empty edit, or an empty result
 * from the helper, falls back to the helper's output for "00".
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;

import helpers.SimpleTextWatcher;

/**
 * 监听 ChipTextInputComboView 中输入文本的变化，并在文本变化后更新显示内容。
 * 当输入框内容为空时，显示默认的 "00"，否则显示格式化后的文本。
 */
public final class TextFormatter extends SimpleTextWatcher {

    // 对应的 ChipTextInputComboView 实例
    public final ChipTextInputComboView comboView;

    /**
     * 构造方法，关联到指定的 ChipTextInputComboView 实例。
     *
     * @param view ChipTextInputComboView 的实例，用于更新和显示文本。
     */
    public TextFormatter(ChipTextInputComboView view) {
        // Keeps the combo view so every afterTextChanged call can reach both its helper and its
        // chip.
        this.comboView = view;
    }

    /**
     * 当输入框内容改变后的回调方法。根据输入内容判断并更新 ChipTextInputComboView 的文本显示。
     *
     * @param editable 输入框的可编辑内容。
     */
    @Override
    public final void afterTextChanged(Editable editable) {
        // 检查输入框内容是否为空
        if (TextUtils.isEmpty(editable)) {
            // 如果输入框内容为空，更新显示为默认值 "00"
            comboView.chip.setText(ChipTextInputComboView.formatText(comboView, "00"));
        } else {
            // 格式化输入内容
            String text = ChipTextInputComboView.formatText(comboView, editable);
            // 检查格式化后的文本是否为空，如果为空则显示默认值 "00"
            comboView.chip.setText(TextUtils.isEmpty(text) ? ChipTextInputComboView.formatText(comboView, "00") : text);
        }
    }
}

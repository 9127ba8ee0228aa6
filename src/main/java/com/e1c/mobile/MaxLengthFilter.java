package com.e1c.mobile;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Length filter for UIEdit; a maxLength of 0 disables it.
 */
public final class MaxLengthFilter implements InputFilter
{
    public final UIEdit edit;
    public int maxLength;

    public MaxLengthFilter(UIEdit edit) {
        this.edit = edit;
        maxLength = 0;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if(maxLength == 0)
            return null; // не обрабатываем

        // Ограничиваем по реальному размеру
        final int keep = maxLength - (dest.length() - (dend - dstart));

        // Reset on every call so a stale enter flag never carries into the next edit.
        edit.enterKeyPressed = false;
        if(!edit.multiline) {
            // Если в однострочном не осталось места и вводят не текст а скорее всего код функциональной клавиши
            if(end - start > 0 && source.charAt(end - 1) == '\n')
                edit.enterKeyPressed = true;
                //здесь обрезаем '\n'
        }

        if (keep <= 0)
            return "";
        else if (keep >= end - start) {
            return edit.enterKeyPressed ? source.subSequence(start, end - 1) : null; // keep original
        } else {
            // Example: maxLength 10, 8 chars kept in dest, inserting "abcd" gives keep 2, so "ab"
            // is inserted.
            int len = start + keep;
            // проверить что символ не меняет расположения start и len
            if (Character.isHighSurrogate(source.charAt(len - 1))) {
                len--;
                if (len == start) {
                    return "";
                }
            }
            return source.subSequence(start, len);
        }
    }
}

/*
 * Memoises the span-formatted form of the most recent summary passed in.
 */
package com.symelio.mypill.generic.prefcontrols;

import com.symelio.mypill.utils.Utils;

public class SpannableResultHolder {
    private CharSequence result = null;
    private CharSequence original = null;

    public CharSequence getValue(CharSequence newOriginal)
    {
        // reuse the cached result while the same original instance is passed
        if(newOriginal == original)
            return result;

        // Equal text in a new instance is formatted again, and null maps to a null result. A first
        // call with null matches the initial null original and returns null without formatting.
        original = newOriginal;

        if(original == null)
            result = null;
        else
            result = Utils.getSpannableString(String.valueOf(original));

        return result;
    }
}

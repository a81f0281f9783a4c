/*
 * Keeps one named key/value tag of the form "<name:value>" inside a cart's free-text memo, so that
 * structured values can travel in the memo field. Subclasses choose the tag name and decide when
 * the tag applies, whether it is mandatory and which values are valid. The instance methods move
 * the tag's value between this object and Cart.memo. The static helpers strip or append tags on
 * plain memo strings.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import android.text.TextUtils;

import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MemoAnnotation {

    /** Pattern: .*<[tag]:(.+?)>.* */
    private final Pattern mPattern;
    
    private final String mName;
    /**
     * Holds no '<' or '>' once set through setValue, so toString always yields a single
     * well-formed tag.
     */
    private String mValue;

    public MemoAnnotation(final String name) {
        mName = name;
        mPattern = Pattern.compile(".*<" + name + ":(.+?)>.*");
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(final String pValue) {
        //protect annotation tags in the value
        mValue = (pValue == null ? pValue : pValue.replace("<", "").replace(">", ""));
    }

    @Override
    public String toString() {
        // An empty or null value renders as "", so the memo carries no empty tag such as "<x:>".
        return (!TextUtils.isEmpty(mValue) ? "<" + mName + ":" + mValue + ">" : "");
    }

    public abstract boolean shouldApplyOn(Cart pCart);

    public abstract int getAnnotationMissingErrorResId();

    public abstract int getLabel();

    public boolean isMandatory() {
        return true;
    }

    public boolean isValidValue(String pValue) {
        return true;
    }

    public final static String clearAllAnnotations(final String pMemo) {
        String mod = pMemo;
        if (mod != null) {
            // Everything that looks like a tag is removed. A null memo comes back as "", unlike
            // clearAnnotation, which passes null through.
            mod = Pattern.compile("<.+?:(.+?)>").matcher(mod).replaceAll("");
        }
        return (mod != null ? mod : "");
    }

    public final String clearAnnotation(final String pMemo) {
        return clearAnnotation(mName, pMemo);
    }

    /** Adds the given annotations to the memo tag; already existing annotations will be removed. */
    public final static String addAllAnnotations(final String pMemo, final List<MemoAnnotation> pTags) {
        // A null list becomes a null array for the varargs overload.
        return addAllAnnotations(pMemo, pTags == null ? null : pTags.toArray(new MemoAnnotation[0]));
    }

    /** Adds the given annotations to the memo tag; already existing annotations will be removed. */
    public final static String addAllAnnotations(final String pMemo, final MemoAnnotation... pTags) {
        String erg = pMemo;
        if (pMemo != null) {
            // Old tags are removed first so that re-adding never duplicates a key. A null memo is
            // returned unchanged as null.
            erg = clearAllAnnotations(pMemo); // Remove old
            final StringBuilder sb = new StringBuilder(erg);
            for (final MemoAnnotation curTag : pTags) {
                sb.append(curTag.toString());
            }
            erg = sb.toString();
        }
        return erg;
    }

    public final static String clearAnnotation(final String pAnnotationKey, final String pMemo) {
        String mod = pMemo;
        if (mod != null) {
            mod = Pattern.compile("<" + pAnnotationKey + ":(.+?)>").matcher(mod).replaceAll("");
        }
        return mod;
    }

    /**
     * Returns the annotation keys of all memo tags.
     */
    public final static Set<String> findAnnotationsIn(final String pMemo) {
        final Set<String> erg = new HashSet<String>();
        if (pMemo != null) {
            final Pattern pat = Pattern.compile(".*?<(.+?):.+?>.*");
            int pos = 0;
            // The search restarts at every character offset. The set collapses the keys that are
            // found repeatedly from successive offsets.
            for (Matcher matcher = pat.matcher(pMemo); matcher.find(pos); pos++) {
                erg.add(matcher.group(1));
            }
        }
        return erg;
    }

    public boolean storeValueToCart(final Cart pCart) {
        final boolean ok;
        if (pCart != null) {
            String oldMemo = pCart.memo;
            if (oldMemo == null) {
                // A null memo is treated as empty, so storing onto a fresh cart still works.
                oldMemo = "";
            }
            // Any existing tag with this name is replaced by the current one, appended at the end.
            // An empty value therefore just removes the tag.
            pCart.memo = clearAnnotation(oldMemo) + toString();
            ok = true;
        }
        else {
            ok = false;
        }
        return ok;
    }

    public boolean restoreValueFromCart(final Cart pCart) {
        final boolean ok;
        final String oldMemo;
        if (pCart != null && (oldMemo = pCart.memo) != null) {
            final Matcher erg = mPattern.matcher(oldMemo);
            // When the memo has no tag with this name, the method returns false and the current
            // value is left untouched.
            if (erg.find()) {
                setValue(erg.group(1));
                ok = true;
            }
            else {
                ok = false;
            }
        }
        else {
            ok = false;
        }
        return ok;
    }
}

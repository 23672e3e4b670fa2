/*
 * Exposes two constant int arrays of attribute ids: one entry in tabIndexAttrs and twelve in
 * styleableIds.
 */
package app.ui.attrs;

public abstract class StyleableAttrs {
    // styleable attributes
    public static final int[] tabIndexAttrs = new int[]{
            16842930,
    };

    public static final int[] styleableIds = new int[]{
            2130968663,
            2130969139,
            2130969363,
            2130969446,
            2130969447,
            2130969512,
            2130969516,
            2130969576,
            2130969606,
            2130969616,
            2130969617,
            2130969618
    };
}

/*
 * Wraps the BlendModeColorFilter constructor in a static factory that builds a filter from a
 * colour and a blend mode.
 */
package de.sollazo.weekliwebwidgets.download;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendColorFilters {

    public static BlendModeColorFilter createColorFilter(int color, BlendMode blendMode){
        return new BlendModeColorFilter(color, blendMode);
    }
}

package com.mivorio.dev781143.app1039984;

/**
 * Attribute arrays of the app's custom views, as R.styleable declares them.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * Indexes: 0 adjustMode, 1 heightRatio, 2 parentId, 3 widthRatio (res/values/attrs.xml).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}

/*
 * Static nested classes that copy ids from the framework's generated R into named constants,
 * grouped by resource type. Each value is read when its nested class is first loaded.
 */
package com.garnolia.framework;

/**
 * The framework's own resource ids, as aapt generates them for com.garnolia.framework.
 */
public class AppResources {

    public static class BoolResources {
        /**
         * Copied from R when BoolResources is first loaded; the value is not inlined at the places
         * that use it.
         */
        public static final int portrait_only = R.bool.portrait_only;
    }

    public static class StringResources {
        public static final int ok = R.string.ok;
    }

    public static class LayoutResources {
        public static final int skinned_dialog = R.layout.skinned_dialog;
    }

    /**
     * View ids copied from R.id under the same names, so code can look views up without referring
     * to R directly.
     */
    public static class IdResources {
        public static final int icon = R.id.icon;
        public static final int cancel_icon = R.id.cancel_icon;
        public static final int alertTitle = R.id.alertTitle;
        public static final int message = R.id.message;
        public static final int contentPanel = R.id.contentPanel;
        public static final int button1 = R.id.button1;
        public static final int button2 = R.id.button2;
        public static final int button3 = R.id.button3;
        public static final int customPanel = R.id.customPanel;
    }
}

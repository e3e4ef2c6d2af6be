/*
 * Static resource helpers behind one eagerly created instance. getIds, getStrings and getLayouts
 * each return a new instance of the generated R nested class, whose fields are static, and every
 * no-argument hook has an empty body, so calling the hooks in any order changes nothing.
 */
package applicationUtilities;

import com.garnolia.beame.R;

/**
 * Resource access for the screens. The no-argument hooks are called before a resource lookup and
 * have no work to do; getIds, getStrings and getLayouts give the generated R values.
 */
public class AppUtilities {

    /**
     * Made once at class load, so getInstance always returns this same object.
     */
    private static final AppUtilities instance = new AppUtilities();

    public static AppUtilities getInstance() { return instance; }

    /**
     * A new instance is made on every call; the ids themselves are static fields of R.id.
     */
    public static R.id getIds() { return new R.id(); }

    public static R.string getStrings() { return new R.string(); }

    public static R.layout getLayouts() { return new R.layout(); }

    /**
     * This hook and all the ones below are empty: they hold no state and return nothing.
     */
    public static void beforeLayout() {}
    public static void beforeStringLookup() {}
    public static void beforeViewLookup() {}
    public static void ensureInitialized() {}
    public static void enterScreen() {}
    public static void exitScreen() {}
    public static void getIdResolver() {}
    public static void getLayoutResolver() {}
    public static void getStringResolver() {}
    public static void initAnims() {}
    public static void initDrawables() {}
    public static void initIds() {}
    public static void initLayouts() {}
    public static void initStrings() {}
    public static void logDialogShown() {}
    public static void prepareContentView() {}
    public static void prepareIdResources() {}
    public static void prepareImageCache() {}
    public static void prepareImageView() {}
    public static void prepareLayoutResources() {}
    public static void prepareStringResources() {}
    public static void prepareViewLookup() {}
}

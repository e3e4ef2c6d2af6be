/*
 * Changes the process-wide default Typeface through reflection. It reads the named public static
 * Typeface field and passes that value to Typeface's declared setDefault method, logging any
 * failure and leaving the default unchanged.
 */
package applicationUtilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;

public class FontUtils {

    /**
     * Makes the typeface named by staticTypefaceFieldName ("MONOSPACE", "SERIF", ...) the app's
     * default, so views without a typeface of their own use it.
     */
    public static void overrideDefaultFont(Context context, String staticTypefaceFieldName) {
        try {
            // The name must match a static field of Typeface exactly; an unknown name throws
            // NoSuchFieldException, which is caught below.
            Typeface typeface = (Typeface) Typeface.class.getField(staticTypefaceFieldName).get(null);
            Method setDefault = Typeface.class.getDeclaredMethod("setDefault", Typeface.class);
            // setAccessible lets invoke reach the method even when it is not public.
            setDefault.setAccessible(true);
            setDefault.invoke(null, typeface);
        } catch (Exception e) {
            // Every reflection failure ends here, so a bad name or a missing method only logs.
            Log.e("FontUtils", "Could not override font " + staticTypefaceFieldName, e);
        }
    }
}

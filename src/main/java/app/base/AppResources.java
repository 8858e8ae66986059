package app.base;

import android.content.Context;
import app.core.AppContext;

/** The app's resources, for code without a Context at hand. */
public class AppResources {
    private static final AppResources INSTANCE = new AppResources();

    public static String getString(int resId) {
        return AppContext.getString(resId);
    }

    /** The string resource formatted with the argument. */
    public static String formatString(int resId, String arg) {
        return AppContext.getContext().getString(resId, arg);
    }

    public static AppResources getInstance() {
        return INSTANCE;
    }

    public ProductConfig getProductConfig() {
        return new ProductConfig();
    }

    /** The product this build is. */
    public static class ProductConfig {
        public Branding getBranding() {
            return new Branding();
        }

        public Branding getProduct() {
            return getBranding();
        }
    }

    /** The product's branding: the name it goes under (the app's label). */
    public static class Branding {
        public String getName() {
            Context context = AppContext.getContext();
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
    }

    public static int getDimensionPixelSize(int resId) {
        return AppContext.getContext().getResources().getDimensionPixelSize(resId);
    }

    public static Context getContext() {
        return AppContext.getContext();
    }
}

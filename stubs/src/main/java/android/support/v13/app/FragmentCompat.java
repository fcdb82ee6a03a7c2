// Stand-in for support-v13's FragmentCompat (not served at any version): runtime permission requests
// from a framework android.app.Fragment.
package android.support.v13.app;

import android.app.Fragment;
import android.support.annotation.NonNull;

public class FragmentCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /** The answer comes to the fragment's onRequestPermissionsResult. */
    public static void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}

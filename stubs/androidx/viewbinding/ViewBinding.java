// Stand-in for androidx.viewbinding's ViewBinding (not served here), the interface the binding
// classes inside the Balloon library implement: a binding hands back its layout's root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}

// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member
// that the generated classes in com.velleno.iot.databinding use.
package androidx.viewbinding;

import android.view.View;

/** A generated binding of one layout. */
public interface ViewBinding {
    /** The layout's root view. */
    View getRoot();
}

// Stand-in for androidx.viewbinding's ViewBinding (served on Google's Maven only): the type that
// the hand-written bindings in app/ui/binding implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}

/*
 * Abstract Activity with no members of its own, for subclasses to extend.
 */
package app.base2;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}

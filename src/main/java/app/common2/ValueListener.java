/*
 * Callback that receives an int each time a watched value changes.
 */
package app.common2;

public interface ValueListener {

    void onValueChanged(int value);
}

/*
 * Declares an empty public class with no fields or methods.
 */
package lock.smart.com.smartlock.adapters;

public class TemperListAdapter {
}

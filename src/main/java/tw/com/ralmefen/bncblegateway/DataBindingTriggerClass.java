/*
 * Declares an empty public class that has no fields or methods.
 */
package tw.com.ralmefen.bncblegateway;

public class DataBindingTriggerClass {
}

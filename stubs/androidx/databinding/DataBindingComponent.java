// Stand-in for androidx.databinding:databinding-runtime DataBindingComponent (not served).
package androidx.databinding;

/**
 * Carries instance binding adapters to a binding. The app declares none, so it is only a type.
 */
public interface DataBindingComponent {
}

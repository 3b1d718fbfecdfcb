// Stand-in for Android data binding's android.databinding.DataBindingComponent (its runtime is not
// served), in the package the app's binding classes name. The app declares no binding adapters
// that need an instance, so the component carries no members.
package ralviza;

public interface DataBindingComponent {
}

/*
 * Declares optional lifecycle callbacks for a ViewDataBinding subtype; onChange returns true
 * unless a subclass overrides it.
 */
package ralviza;

import android.support.annotation.NonNull;

public abstract class BindingListener<T extends ViewDataBinding> {
    public void onStart(@NonNull T binding) {

    }

    public boolean onChange(@NonNull T binding) {
        return true;
    }

    public void onStop(@NonNull T binding) {

    }
}

package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

/**
 * {@link ComponentFactory} to create {@link MlKitThreadPool}s, which need no dependencies.
 */
public final class StatelessComponentFactory implements ComponentFactory {

  public static final StatelessComponentFactory instance = new StatelessComponentFactory();

  private StatelessComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Takes nothing from the container, so every call returns a fresh MlKitThreadPool whatever else is
    // registered.
    return new MlKitThreadPool();
  }
}

package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

/**
 * {@link ComponentFactory} to create {@link ExecutorSelector}s.
 */
public final class ProviderComponentFactory implements ComponentFactory {

  public static final ProviderComponentFactory instance = new ProviderComponentFactory();

  private ProviderComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Passes a provider rather than a MlKitThreadPool, so no pool is obtained until the provider's get is
    // called.
    return new ExecutorSelector(container.getProvider(MlKitThreadPool.class));
  }
}

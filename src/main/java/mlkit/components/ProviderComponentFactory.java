package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.d_2;
import com.google.mlkit.common.sdkinternal.j_2;

/**
 * {@link ComponentFactory} to create {@link d_2}s.
 */
public final class ProviderComponentFactory implements ComponentFactory {

  public static final ProviderComponentFactory instance = new ProviderComponentFactory();

  private ProviderComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Passes a provider rather than a j_2, so no j_2 is obtained until the provider's get is
    // called.
    return new d_2(container.getProvider(j_2.class));
  }
}

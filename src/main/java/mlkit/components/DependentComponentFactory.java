package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.mlkit.common.sdkinternal.CloseGuard;

/**
 * {@link ComponentFactory} to create {@link CloseGuard.Factory}s.
 */
public final class DependentComponentFactory implements ComponentFactory {

  public static final DependentComponentFactory instance = new DependentComponentFactory();

  private DependentComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // The Cleaner comes from the container, so it must be registered there. Each call creates a new
    // CloseGuard.Factory.
    return new CloseGuard.Factory(container.get(Cleaner.class));
  }
}

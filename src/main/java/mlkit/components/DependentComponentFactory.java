package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.a_2;
import com.google.mlkit.common.sdkinternal.b_2;

/**
 * {@link ComponentFactory} to create {@link b_2}s.
 */
public final class DependentComponentFactory implements ComponentFactory {

  public static final DependentComponentFactory instance = new DependentComponentFactory();

  private DependentComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // The a_2 comes from the container, so it must be registered there. Each call creates a new
    // b_2.
    return new b_2(container.get(a_2.class));
  }
}

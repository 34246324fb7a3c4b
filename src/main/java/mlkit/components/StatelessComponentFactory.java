package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.j_2;

/**
 * {@link ComponentFactory} to create {@link j_2}s, which need no dependencies.
 */
public final class StatelessComponentFactory implements ComponentFactory {

  public static final StatelessComponentFactory instance = new StatelessComponentFactory();

  private StatelessComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Takes nothing from the container, so every call returns a fresh j_2 whatever else is
    // registered.
    return new j_2();
  }
}

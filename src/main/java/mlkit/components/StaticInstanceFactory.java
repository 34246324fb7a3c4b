package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.a_2;

/**
 * {@link ComponentFactory} that returns the instance given by {@link a_2#a()}.
 */
public final class StaticInstanceFactory implements ComponentFactory {

  public static final StaticInstanceFactory instance = new StaticInstanceFactory();

  private StaticInstanceFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Nothing is built here. Each call returns whatever a_2.a() returns, and the container is
    // never consulted.
    return a_2.a();
  }
}

package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.Cleaner;

/**
 * {@link ComponentFactory} that returns the instance given by {@link Cleaner#create()}.
 */
public final class StaticInstanceFactory implements ComponentFactory {

  public static final StaticInstanceFactory instance = new StaticInstanceFactory();

  private StaticInstanceFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Nothing is built here. Each call returns whatever Cleaner.create() returns, and the container is
    // never consulted.
    return Cleaner.create();
  }
}

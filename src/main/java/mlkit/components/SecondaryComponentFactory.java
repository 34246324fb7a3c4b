package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.i_2;

import gb.ModelDependencyHolder;

/** Component factory to create {@link ModelDependencyHolder}s. */
public final class SecondaryComponentFactory implements ComponentFactory {

  public static final SecondaryComponentFactory instance = new SecondaryComponentFactory();

  private SecondaryComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Each call wraps the container's i_2 in a new ModelDependencyHolder, the same source
    // ModelInputFactory uses.
    return new ModelDependencyHolder(container.get(i_2.class));
  }
}

package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import gb.ModelDependencyHolder;
import hb.ComponentRegistrarMarker;
import hb.ComponentSet.ComponentBinding;

/** Component factory to create bindings for {@link ModelDependencyHolder} providers. */
public final class ProviderBindingFactory implements ComponentFactory {

  public static final ProviderBindingFactory instance = new ProviderBindingFactory();

  private ProviderBindingFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Binds a provider, not an instance, so the holder is built only when queried.
    // SetComponentFactory collects these bindings.
    return new ComponentBinding(
        ComponentRegistrarMarker.class, container.getProvider(ModelDependencyHolder.class));
  }
}

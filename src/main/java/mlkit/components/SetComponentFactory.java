package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import hb.ComponentSet;
import hb.ComponentSet.ComponentBinding;

import java.util.Set;

/** {@link ComponentFactory} to create a {@link ComponentSet} from the full {@link Set} of {@link ComponentBinding}s. */
public final class SetComponentFactory implements ComponentFactory {

  public static final SetComponentFactory instance = new SetComponentFactory();

  private SetComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // setOf gathers every ComponentBinding registered in the container. With none registered,
    // ComponentSet receives an empty set.
    Set<ComponentBinding> componentBindingSet =
        container.setOf(ComponentBinding.class);
    return new ComponentSet(componentBindingSet);
  }
}

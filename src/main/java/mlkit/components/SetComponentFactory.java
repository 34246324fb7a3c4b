package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.model.RemoteModelManager.RemoteModelManagerRegistration;

import java.util.Set;

/** {@link ComponentFactory} to create a {@link RemoteModelManager} from the full {@link Set} of {@link RemoteModelManagerRegistration}s. */
public final class SetComponentFactory implements ComponentFactory {

  public static final SetComponentFactory instance = new SetComponentFactory();

  private SetComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // setOf gathers every registration contributed as a set element. The set is empty when none
    // are registered.
    Set<RemoteModelManagerRegistration> componentBindingSet =
        container.setOf(RemoteModelManagerRegistration.class);
    // The manager receives the whole set at once, so registrations added to the container
    // afterwards are not in this instance.
    return new RemoteModelManager(componentBindingSet);
  }
}

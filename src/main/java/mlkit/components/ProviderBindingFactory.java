/*
 * Builds the registration that ties CustomRemoteModel to the container's zzg provider. It passes
 * the provider, not an instance, so no zzg is fetched while the registration is being built.
 */
package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.inject.Provider;

import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager.RemoteModelManagerRegistration;

/** Component factory to create bindings for {@link zzg} providers. */
public final class ProviderBindingFactory implements ComponentFactory {

  /**
   * One shared instance; the private constructor keeps it the only one.
   */
  public static final ProviderBindingFactory instance = new ProviderBindingFactory();

  private ProviderBindingFactory() {}

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"}) // the served zzg implements the raw interface
  public final Object create(ComponentContainer container) {
    return new RemoteModelManagerRegistration(
        CustomRemoteModel.class, (Provider) container.getProvider(zzg.class));
  }
}

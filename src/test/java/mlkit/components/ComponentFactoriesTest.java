/*
 * Checks this package's factories by wiring them into ML Kit's component container and using what
 * it builds. Each component declares its dependencies, and its factory matches the kind of
 * dependency: none, a required instance, a required provider, or a set. MlKitContext.initialize
 * resolves the graph. The test then uses the executor selector, close guard, model file helper and
 * remote model manager it hands out.
 */
package mlkit.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.model.RemoteModelManager.RemoteModelManagerRegistration;
import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.mlkit.common.sdkinternal.CloseGuard;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentFactoriesTest {

    /** ML Kit's own container builds each component through the factories, wired as ML Kit wires them. */
    @Test
    public void mlKitContextCreatesTheComponentsThroughTheFactories() {
        // Cleaner and MlKitThreadPool have no dependencies. CloseGuard.Factory needs a Cleaner,
        // ExecutorSelector a provider of the thread pool, and ModelFileHelper and zzg the
        // MlKitContext. The registration goes into a set through intoSetBuilder, reaches zzg only
        // through a provider, and RemoteModelManager receives the whole set through
        // Dependency.setOf.
        ComponentRegistrar registrar = () -> Arrays.asList(SharedPrefManager.COMPONENT,
                Component.builder(Cleaner.class).factory(StaticInstanceFactory.instance).build(),
                Component.builder(CloseGuard.Factory.class).add(Dependency.required(Cleaner.class))
                        .factory(DependentComponentFactory.instance).build(),
                Component.builder(MlKitThreadPool.class).factory(StatelessComponentFactory.instance).build(),
                Component.builder(ExecutorSelector.class).add(Dependency.requiredProvider(MlKitThreadPool.class))
                        .factory(ProviderComponentFactory.instance).build(),
                Component.builder(ModelFileHelper.class).add(Dependency.required(MlKitContext.class))
                        .factory(ModelFileHelperFactory.instance).build(),
                Component.builder(zzg.class).add(Dependency.required(MlKitContext.class))
                        .factory(CustomModelManagerFactory.instance).build(),
                Component.intoSetBuilder(RemoteModelManagerRegistration.class)
                        .add(Dependency.requiredProvider(zzg.class)).factory(ProviderBindingFactory.instance).build(),
                Component.builder(RemoteModelManager.class).add(Dependency.setOf(RemoteModelManagerRegistration.class))
                        .factory(SetComponentFactory.instance).build());
        // Only this one registrar is handed to the container, so the components asked for below
        // come from the factories listed above.
        MlKitContext context = MlKitContext.initialize(
                RuntimeEnvironment.getApplication(), Collections.singletonList(registrar));

        // A null executor asks the selector for its default, which must be the thread pool its
        // provider supplies.
        assertTrue(context.get(ExecutorSelector.class).getExecutorToUse(null) instanceof MlKitThreadPool);
        boolean[] cleaned = {false};
        // Closing the guard right away must run the cleanup action, which flips cleaned[0].
        context.get(CloseGuard.Factory.class).create(this, CloseGuard.API_TRANSLATE, () -> cleaned[0] = true).close();
        assertTrue(cleaned[0]);
        // The directory for custom model lamp, with the last argument false, must sit under the
        // app's no-backup files directory.
        assertTrue(context.get(ModelFileHelper.class).getModelDirUnsafe("lamp", ModelType.CUSTOM, false).getPath()
                .startsWith(RuntimeEnvironment.getApplication().getNoBackupFilesDir().getPath()));
        // the manager hands custom models to the zzg CustomModelManagerFactory builds, which lists none
        Exception listing = context.get(RemoteModelManager.class).getDownloadedModels(CustomRemoteModel.class).getException();
        assertEquals(MlKitException.UNIMPLEMENTED, ((MlKitException) listing).getErrorCode());
    }
}

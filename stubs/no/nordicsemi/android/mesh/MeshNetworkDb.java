// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the library's Room
// database of networks and groups; writes run on databaseWriteExecutor.
package no.nordicsemi.android.mesh;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import no.nordicsemi.android.mesh.data.GroupsDao;
import no.nordicsemi.android.mesh.data.MeshNetworkDao;

abstract class MeshNetworkDb extends RoomDatabase {
    private static Executor databaseWriteExecutor = Executors.newFixedThreadPool(4);

    abstract MeshNetworkDao meshNetworkDao();

    abstract GroupsDao groupsDao();

    static Executor getDatabaseWriteExecutor() { return databaseWriteExecutor; }

    static MeshNetworkDb getDatabase(Context context) {
        // A new Room database is built on every call. The library keeps a single instance and
        // registers its schema migrations.
        return Room.databaseBuilder(context.getApplicationContext(), MeshNetworkDb.class, "mesh_network_database").build();
    }
}

// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the Room
// implementation of MeshNetworkDb, creating the tables that the tree's DAOs read and write.
package no.nordicsemi.android.mesh;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import no.nordicsemi.android.mesh.data.GroupsDao;
import no.nordicsemi.android.mesh.data.GroupsDao_Impl;
import no.nordicsemi.android.mesh.data.MeshNetworkDao;
import no.nordicsemi.android.mesh.data.MeshNetworkDao_Impl;

public final class MeshNetworkDb_Impl extends MeshNetworkDb {
    private volatile MeshNetworkDao meshNetworkDao;
    private volatile GroupsDao groupsDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Only the network and group tables are created. The library's database also holds
                // tables for keys, nodes, provisioners and scenes.
                db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_network` (`mesh_uuid` TEXT NOT NULL, `mesh_name` TEXT, `timestamp` INTEGER NOT NULL, `partial` INTEGER NOT NULL, `iv_index` TEXT, `network_exclusions` TEXT, `last_selected` INTEGER NOT NULL, PRIMARY KEY(`mesh_uuid`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `group_address` INTEGER NOT NULL, `group_address_label` TEXT, `parent_address` INTEGER NOT NULL, `parent_address_label` TEXT, `mesh_uuid` TEXT, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `groups`");
                db.execSQL("DROP TABLE IF EXISTS `mesh_network`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Any existing schema is accepted as valid. Room's generated code compares each
                // table with its expected layout and fails on a mismatch.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        RoomOpenHelper callback = new RoomOpenHelper(config, delegate, "mesh_network_db", "mesh_network_db");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "mesh_network", "groups");
    }

    @Override
    public void clearAllTables() {
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `groups`");
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `mesh_network`");
    }

    @Override
    MeshNetworkDao meshNetworkDao() {
        if (meshNetworkDao == null) meshNetworkDao = new MeshNetworkDao_Impl(this);
        return meshNetworkDao;
    }

    @Override
    GroupsDao groupsDao() {
        if (groupsDao == null) groupsDao = new GroupsDao_Impl(this);
        return groupsDao;
    }
}

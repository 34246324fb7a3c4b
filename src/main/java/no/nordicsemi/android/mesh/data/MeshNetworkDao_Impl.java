/*
 * Persists mesh network records in the `mesh_network` table, where `mesh_uuid` is the key that
 * deletes and updates match on. Writes go either through entity adapters (insert-or-replace,
 * delete by UUID, update-or-replace by UUID) that take whole MeshNetwork objects, or through three
 * reusable raw statements. Those raw statements set `last_selected` on every other network,
 * rewrite the fields of one network, or delete every row. Each write runs inside its own
 * transaction that is ended in `finally`. The three read methods build a MeshNetwork from its UUID
 * and then fill the other fields with setters. Booleans are stored as 1 or 0, and the IV index and
 * network exclusions are stored as text through static MeshTypeConverters methods.
 */
package no.nordicsemi.android.mesh.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.MeshTypeConverters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeshNetworkDao_Impl implements MeshNetworkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MeshNetwork> __insertionAdapterOfMeshNetwork;

  // Binds only the UUID, so any other field of the passed network has no effect on which row is
  // deleted.
  private final EntityDeletionOrUpdateAdapter<MeshNetwork> __deletionAdapterOfMeshNetwork;

  private final EntityDeletionOrUpdateAdapter<MeshNetwork> __updateAdapterOfMeshNetwork;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpdate_1;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MeshNetworkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeshNetwork = new EntityInsertionAdapter<MeshNetwork>(__db) {
      @Override
      public String createQuery() {
        // Unlike a numeric id, `mesh_uuid` is bound exactly as given. OR REPLACE makes inserting a
        // network that conflicts with an existing row overwrite that row instead of failing.
        return "INSERT OR REPLACE INTO `mesh_network` (`mesh_uuid`,`mesh_name`,`timestamp`,`partial`,`iv_index`,`network_exclusions`,`last_selected`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshNetwork value) {
        if (value.getMeshUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUUID());
        }
        if (value.getMeshName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshName());
        }
        stmt.bindLong(3, value.getTimestamp());
        final int _tmp;
        // `partial` is stored as 1 or 0; the read methods turn any nonzero value back into true.
        _tmp = value.isPartial() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // The IV index is written as text by a static converter; a null result is stored as SQL
        // NULL.
        final String _tmp_1 = MeshTypeConverters.ivIndexToJson(value.getIvIndex());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = MeshTypeConverters.networkExclusionsToJson(value.getNetworkExclusions());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final int _tmp_3;
        // `last_selected` uses the same 1/0 encoding, which `getMeshNetwork(boolean)` relies on
        // when it binds its argument.
        _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
      }
    };
    this.__deletionAdapterOfMeshNetwork = new EntityDeletionOrUpdateAdapter<MeshNetwork>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `mesh_network` WHERE `mesh_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshNetwork value) {
        if (value.getMeshUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUUID());
        }
      }
    };
    this.__updateAdapterOfMeshNetwork = new EntityDeletionOrUpdateAdapter<MeshNetwork>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `mesh_network` SET `mesh_uuid` = ?,`mesh_name` = ?,`timestamp` = ?,`partial` = ?,`iv_index` = ?,`network_exclusions` = ?,`last_selected` = ? WHERE `mesh_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshNetwork value) {
        if (value.getMeshUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUUID());
        }
        if (value.getMeshName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshName());
        }
        stmt.bindLong(3, value.getTimestamp());
        final int _tmp;
        _tmp = value.isPartial() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final String _tmp_1 = MeshTypeConverters.ivIndexToJson(value.getIvIndex());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = MeshTypeConverters.networkExclusionsToJson(value.getNetworkExclusions());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final int _tmp_3;
        _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        // Parameter 8 is the WHERE key, bound to the same UUID as column 1, so the network is
        // found by its current UUID.
        if (value.getMeshUUID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMeshUUID());
        }
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // `IS NOT` is a null-safe comparison, so every row whose UUID differs from the argument is
        // changed and the named network is left as it is. For example, with networks A, B and C,
        // `update("B", false)` sets `last_selected` to 0 on A and C only. A null argument matches
        // every row with a non-null UUID.
        final String _query = "UPDATE mesh_network SET last_selected = ? WHERE mesh_uuid IS NOT ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholder order is not the method's parameter order: `last_selected` comes before
        // `network_exclusions`, and the UUID is last, as the WHERE key.
        final String _query = "UPDATE mesh_network SET mesh_name = ?, timestamp = ?, partial =?, iv_index =?, last_selected =?, network_exclusions =? WHERE mesh_uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mesh_network";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final MeshNetwork network) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The single network is inserted in its own transaction, so a failure leaves the table
      // unchanged.
      __insertionAdapterOfMeshNetwork.insert(network);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<MeshNetwork> networks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each network is updated by its UUID inside one transaction, so if one update throws, all
      // of them roll back.
      __updateAdapterOfMeshNetwork.handleMultiple(networks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MeshNetwork network) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the row whose UUID equals this network's UUID; if no row matches, nothing is
      // written.
      __updateAdapterOfMeshNetwork.handle(network);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MeshNetwork network) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A network whose UUID matches no row deletes nothing and raises no error.
      __deletionAdapterOfMeshNetwork.handle(network);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final String meshUuid, final boolean lastSelected) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    // Argument 1 is the flag value and argument 2 is the UUID to exclude, matching the two `?` in
    // the shared statement.
    int _argIndex = 1;
    final int _tmp;
    _tmp = lastSelected ? 1 : 0;
    // The flag is written as 1 or 0 to match how the entity adapters store booleans.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (meshUuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, meshUuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void update(final String meshUuid, final String meshName, final long timestamp,
      final boolean partial, final String ivIndex, final boolean lastSelected,
      final String exclusions) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate_1.acquire();
    // Arguments are bound by position: name 1, timestamp 2, partial 3, IV index 4, last-selected
    // 5, exclusions 6, UUID 7. The method's own parameter order differs, so a swap here would
    // silently store values in the wrong columns.
    int _argIndex = 1;
    if (meshName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, meshName);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    final int _tmp;
    _tmp = partial ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 4;
    if (ivIndex == null) {
      _stmt.bindNull(_argIndex);
    } else {
      // `ivIndex` arrives already as text and is bound as is, so it must match the format the read
      // methods pass to `fromJsonToIvIndex`.
      _stmt.bindString(_argIndex, ivIndex);
    }
    _argIndex = 5;
    final int _tmp_1;
    _tmp_1 = lastSelected ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 6;
    if (exclusions == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, exclusions);
    }
    _argIndex = 7;
    if (meshUuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, meshUuid);
    }
    // The statement is fully bound before the transaction starts; only the execution itself runs
    // inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate_1.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public MeshNetwork getMeshNetwork(final String uuid) {
    // A null `uuid` is bound as NULL, and `= NULL` matches no row, so the method returns null.
    final String _sql = "SELECT * from mesh_network WHERE mesh_uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeshUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfMeshName = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPartial = CursorUtil.getColumnIndexOrThrow(_cursor, "partial");
      final int _cursorIndexOfIvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_index");
      final int _cursorIndexOfNetworkExclusions = CursorUtil.getColumnIndexOrThrow(_cursor, "network_exclusions");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      final MeshNetwork _result;
      // Only the first matching row is read. No match makes the result null rather than throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpMeshUUID;
        if (_cursor.isNull(_cursorIndexOfMeshUUID)) {
          _tmpMeshUUID = null;
        } else {
          _tmpMeshUUID = _cursor.getString(_cursorIndexOfMeshUUID);
        }
        // The UUID goes through the constructor; every other column is applied afterwards with
        // setters.
        _result = new MeshNetwork(_tmpMeshUUID);
        final String _tmpMeshName;
        if (_cursor.isNull(_cursorIndexOfMeshName)) {
          _tmpMeshName = null;
        } else {
          _tmpMeshName = _cursor.getString(_cursorIndexOfMeshName);
        }
        _result.setMeshName(_tmpMeshName);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final boolean _tmpPartial;
        // Any nonzero stored integer reads back as true, so values other than 1 still count as
        // set.
        _tmpPartial = _cursor.getInt(_cursorIndexOfPartial) != 0;
        _result.setPartial(_tmpPartial);
        final String _tmpJson;
        if (_cursor.isNull(_cursorIndexOfIvIndex)) {
          _tmpJson = null;
        } else {
          _tmpJson = _cursor.getString(_cursorIndexOfIvIndex);
        }
        // A NULL column is passed to the converter as null; what comes back is up to that
        // converter.
        _result.setIvIndex(MeshTypeConverters.fromJsonToIvIndex(_tmpJson));
        final String _tmpJson_1;
        if (_cursor.isNull(_cursorIndexOfNetworkExclusions)) {
          _tmpJson_1 = null;
        } else {
          _tmpJson_1 = _cursor.getString(_cursorIndexOfNetworkExclusions);
        }
        _result.setNetworkExclusions(MeshTypeConverters.fromJsonToNetworkExclusions(_tmpJson_1));
        final boolean _tmpLastSelected;
        _tmpLastSelected = _cursor.getInt(_cursorIndexOfLastSelected) != 0;
        _result.setLastSelected(_tmpLastSelected);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MeshNetwork getMeshNetwork(final boolean lastSelected) {
    // With 1 or 0 bound, `IS` matches like `=`, so a row whose `last_selected` is NULL never
    // matches either value. The query has no ORDER BY, so if several rows carry the flag, the one
    // returned depends on SQLite's row order.
    final String _sql = "SELECT * from mesh_network WHERE last_selected IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = lastSelected ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeshUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfMeshName = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPartial = CursorUtil.getColumnIndexOrThrow(_cursor, "partial");
      final int _cursorIndexOfIvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_index");
      final int _cursorIndexOfNetworkExclusions = CursorUtil.getColumnIndexOrThrow(_cursor, "network_exclusions");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      final MeshNetwork _result;
      // No flagged row gives null, so callers must handle there being no selected network.
      if (_cursor.moveToFirst()) {
        final String _tmpMeshUUID;
        if (_cursor.isNull(_cursorIndexOfMeshUUID)) {
          _tmpMeshUUID = null;
        } else {
          _tmpMeshUUID = _cursor.getString(_cursorIndexOfMeshUUID);
        }
        _result = new MeshNetwork(_tmpMeshUUID);
        final String _tmpMeshName;
        if (_cursor.isNull(_cursorIndexOfMeshName)) {
          _tmpMeshName = null;
        } else {
          _tmpMeshName = _cursor.getString(_cursorIndexOfMeshName);
        }
        _result.setMeshName(_tmpMeshName);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final boolean _tmpPartial;
        _tmpPartial = _cursor.getInt(_cursorIndexOfPartial) != 0;
        _result.setPartial(_tmpPartial);
        final String _tmpJson;
        if (_cursor.isNull(_cursorIndexOfIvIndex)) {
          _tmpJson = null;
        } else {
          _tmpJson = _cursor.getString(_cursorIndexOfIvIndex);
        }
        _result.setIvIndex(MeshTypeConverters.fromJsonToIvIndex(_tmpJson));
        final String _tmpJson_1;
        if (_cursor.isNull(_cursorIndexOfNetworkExclusions)) {
          _tmpJson_1 = null;
        } else {
          _tmpJson_1 = _cursor.getString(_cursorIndexOfNetworkExclusions);
        }
        _result.setNetworkExclusions(MeshTypeConverters.fromJsonToNetworkExclusions(_tmpJson_1));
        final boolean _tmpLastSelected;
        _tmpLastSelected = _cursor.getInt(_cursorIndexOfLastSelected) != 0;
        _result.setLastSelected(_tmpLastSelected);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MeshNetwork> getMeshNetworks() {
    // There is no filter and no ORDER BY, so the list holds every network in whatever order SQLite
    // returns them.
    final String _sql = "SELECT * from mesh_network";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeshUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfMeshName = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPartial = CursorUtil.getColumnIndexOrThrow(_cursor, "partial");
      final int _cursorIndexOfIvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_index");
      final int _cursorIndexOfNetworkExclusions = CursorUtil.getColumnIndexOrThrow(_cursor, "network_exclusions");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      // An empty table gives an empty list, never null.
      final List<MeshNetwork> _result = new ArrayList<MeshNetwork>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MeshNetwork _item;
        final String _tmpMeshUUID;
        if (_cursor.isNull(_cursorIndexOfMeshUUID)) {
          _tmpMeshUUID = null;
        } else {
          _tmpMeshUUID = _cursor.getString(_cursorIndexOfMeshUUID);
        }
        // Each row is rebuilt the same way as in the single-row readers: the UUID goes into the
        // constructor and the remaining fields are set with setters.
        _item = new MeshNetwork(_tmpMeshUUID);
        final String _tmpMeshName;
        if (_cursor.isNull(_cursorIndexOfMeshName)) {
          _tmpMeshName = null;
        } else {
          _tmpMeshName = _cursor.getString(_cursorIndexOfMeshName);
        }
        _item.setMeshName(_tmpMeshName);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final boolean _tmpPartial;
        _tmpPartial = _cursor.getInt(_cursorIndexOfPartial) != 0;
        _item.setPartial(_tmpPartial);
        final String _tmpJson;
        if (_cursor.isNull(_cursorIndexOfIvIndex)) {
          _tmpJson = null;
        } else {
          _tmpJson = _cursor.getString(_cursorIndexOfIvIndex);
        }
        _item.setIvIndex(MeshTypeConverters.fromJsonToIvIndex(_tmpJson));
        final String _tmpJson_1;
        if (_cursor.isNull(_cursorIndexOfNetworkExclusions)) {
          _tmpJson_1 = null;
        } else {
          _tmpJson_1 = _cursor.getString(_cursorIndexOfNetworkExclusions);
        }
        _item.setNetworkExclusions(MeshTypeConverters.fromJsonToNetworkExclusions(_tmpJson_1));
        final boolean _tmpLastSelected;
        _tmpLastSelected = _cursor.getInt(_cursorIndexOfLastSelected) != 0;
        _item.setLastSelected(_tmpLastSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if converting a row throws partway
      // through the list.
      _cursor.close();
      _statement.release();
    }
  }
}

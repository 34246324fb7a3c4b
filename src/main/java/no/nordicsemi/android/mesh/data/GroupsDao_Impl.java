/*
 * Stores and reads mesh group rows in the Room-backed `groups` table. The constructor builds three
 * reusable statements: an insert-or-replace, an update-or-replace keyed by `id`, and a delete of
 * every row. The insert and update binders share one MeshTypeConverters instance with
 * `loadGroups`, which uses it to turn the two address-label UUIDs into text columns and back. Each
 * write method checks it is not inside a suspending transaction, opens a transaction, runs its
 * statement, marks success and ends the transaction in `finally`, so an exception rolls the whole
 * batch back. `loadGroups` filters by mesh UUID and rebuilds Group objects one row at a time.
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
import java.util.UUID;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.MeshTypeConverters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupsDao_Impl implements GroupsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  // Used to write label UUIDs as text and to parse them on read, so both directions go through the
  // same instance and format.
  private final MeshTypeConverters __meshTypeConverters = new MeshTypeConverters();

  private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GroupsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` stores NULL instead of an id of 0, so a group that was never saved does
        // not get 0 as its id. A nonzero id such as 7 is written as given, and OR REPLACE
        // overwrites any row it conflicts with.
        return "INSERT OR REPLACE INTO `groups` (`id`,`name`,`group_address`,`group_address_label`,`parent_address`,`parent_address_label`,`mesh_uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        stmt.bindLong(1, value.id);
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getAddress());
        // A label that converts to null is stored as SQL NULL rather than as text.
        final String _tmp = __meshTypeConverters.uuidToJson(value.getAddressLabel());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getParentAddress());
        final String _tmp_1 = __meshTypeConverters.uuidToJson(value.getParentAddressLabel());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getMeshUuid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMeshUuid());
        }
      }
    };
    this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that, if rewriting this row hits a uniqueness conflict, the conflicting
        // row is removed instead of the update failing.
        return "UPDATE OR REPLACE `groups` SET `id` = ?,`name` = ?,`group_address` = ?,`group_address_label` = ?,`parent_address` = ?,`parent_address_label` = ?,`mesh_uuid` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        stmt.bindLong(1, value.id);
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getAddress());
        final String _tmp = __meshTypeConverters.uuidToJson(value.getAddressLabel());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getParentAddress());
        final String _tmp_1 = __meshTypeConverters.uuidToJson(value.getParentAddressLabel());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getMeshUuid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMeshUuid());
        }
        // Parameter 8 is the WHERE key. It is bound to the same `id` as column 1, so the row is
        // found by its own id and the id itself stays the same.
        stmt.bindLong(8, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it clears groups for every mesh, not just one.
        final String _query = "DELETE FROM groups";
        return _query;
      }
    };
  }

  // No type converters beyond the ones already built into this class are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final List<Group> groups) {
    // Throws if called on a thread that is inside a suspending Room transaction, where this
    // blocking call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction, so either every group is stored or, if
      // one insert throws, none are.
      __insertionAdapterOfGroup.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Group> group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the keyed update once per group. A group whose id matches no row changes nothing and
      // raises no error.
      __updateAdapterOfGroup.handleMultiple(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken out before the transaction and handed back in `finally`, so it
    // is returned even if execution throws.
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
  public List<Group> loadGroups(final String meshUuid) {
    // A null `meshUuid` is bound as NULL, and `NULL == NULL` is not true in SQL, so that call
    // returns an empty list.
    final String _sql = "SELECT * from groups WHERE mesh_uuid == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meshUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once, before the loop. A column missing from the result
      // throws immediately.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "group_address");
      final int _cursorIndexOfAddressLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "group_address_label");
      final int _cursorIndexOfParentAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_address");
      final int _cursorIndexOfParentAddressLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_address_label");
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      // The list is sized from the row count; no matches gives an empty list, never null.
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpAddress;
        _tmpAddress = _cursor.getInt(_cursorIndexOfAddress);
        final String _tmpJson;
        if (_cursor.isNull(_cursorIndexOfAddressLabel)) {
          _tmpJson = null;
        } else {
          _tmpJson = _cursor.getString(_cursorIndexOfAddressLabel);
        }
        final UUID _tmpAddressLabel;
        _tmpAddressLabel = __meshTypeConverters.fromJsonToUuid(_tmpJson);
        final int _tmpParentAddress;
        _tmpParentAddress = _cursor.getInt(_cursorIndexOfParentAddress);
        final String _tmpJson_1;
        if (_cursor.isNull(_cursorIndexOfParentAddressLabel)) {
          _tmpJson_1 = null;
        } else {
          _tmpJson_1 = _cursor.getString(_cursorIndexOfParentAddressLabel);
        }
        final UUID _tmpParentAddressLabel;
        _tmpParentAddressLabel = __meshTypeConverters.fromJsonToUuid(_tmpJson_1);
        final String _tmpMeshUuid;
        if (_cursor.isNull(_cursorIndexOfMeshUuid)) {
          _tmpMeshUuid = null;
        } else {
          _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
        }
        // `name` is not a constructor argument, so it is set on the new object afterwards.
        final Group _item = new Group(_tmpId,_tmpAddress,_tmpAddressLabel,_tmpParentAddress,_tmpParentAddressLabel,_tmpMeshUuid);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in `finally` frees both even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}

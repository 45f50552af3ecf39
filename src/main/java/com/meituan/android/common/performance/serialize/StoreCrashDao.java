/*
 * Stores exceptions in the tb_store_crash table of the shared cache database and reads them back
 * as CrashEntity objects. addCrashData writes one row for each entity, getCrashData returns all
 * rows, and deleteCrashData clears the whole table.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.meituan.android.common.performance.statistics.crash.CrashEntity;

import java.util.ArrayList;
import java.util.List;

public class StoreCrashDao {
    /**
     * The helper is fetched once when the class is first used and shared by all three methods.
     */
    private static CacheDBHelper mDB = CacheDBHelper.getInstance();

    public static boolean deleteCrashData() {
        // Null selection and arguments delete every row; the result is always true, whatever the
        // helper does.
        mDB.delete("tb_store_crash", null, null);
        return true;
    }

    public static List<CrashEntity> getCrashData() {
        List<CrashEntity> data = new ArrayList<CrashEntity>();
        Cursor cursor = null;
        try {
            // The projection order sets the cursor indexes below; adding or moving a column means
            // renumbering every getString or getLong.
            cursor = mDB.query("tb_store_crash", new String[] {
                    "log", "guid", "activity", "version", "option", "ts", "uuid", "city", "net", "ch"}, null, null, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CrashEntity entity = new CrashEntity();
                    entity.setLog(cursor.getString(0));
                    entity.setGuid(cursor.getString(1));
                    entity.setCrashActivityName(cursor.getString(2));
                    entity.setcVersion(cursor.getString(3));
                    // An empty option is left unset, so the entity keeps its default rather than
                    // an empty string.
                    if (!TextUtils.isEmpty(cursor.getString(4))) {
                        entity.setOption(cursor.getString(4));
                    }
                    entity.setTs(cursor.getLong(5));
                    entity.setUuid(cursor.getString(6));
                    entity.setCity(cursor.getLong(7));
                    entity.setNet(cursor.getString(8));
                    entity.setCh(cursor.getString(9));

                    data.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            // The cursor is closed on every path, including when moveToFirst finds no rows.
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    public static boolean addCrashData(CrashEntity entity) {
        // Only a null entity returns false; insert failures are not checked, so any non-null
        // entity returns true.
        if (entity == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Column names here must match the query projection in getCrashData, or the values read
        // back will come from the wrong fields.
        values.put("log", entity.getLog());
        values.put("guid", entity.getGuid());
        values.put("activity", entity.getCrashActivityName());
        values.put("version", entity.getcVersion());
        values.put("option", entity.getOption());
        values.put("ts", entity.getTs());
        values.put("uuid", entity.getUuid());
        values.put("city", entity.getCity());
        values.put("net", entity.getNet());
        values.put("ch", entity.getCh());

        mDB.insert("tb_store_crash", values);
        return true;
    }
}

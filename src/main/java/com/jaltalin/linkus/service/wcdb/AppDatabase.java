/*
 * Room database holding MissCallVo rows at schema version 1; its DAO only inserts.
 */
package com.jaltalin.linkus.service.wcdb;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Insert;
import androidx.room.RoomDatabase;

import com.jaltalin.linkus.service.call.vo.MissCallVo;

/**
 * The account's database.
 */
@Database(entities = {MissCallVo.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract MissCallDao missCallDao();

    @Dao
    public interface MissCallDao {
        /**
         * Room's default conflict strategy applies here, so a duplicate primary key aborts the
         * insert.
         */
        @Insert
        void insert(MissCallVo missCallVo);
    }
}

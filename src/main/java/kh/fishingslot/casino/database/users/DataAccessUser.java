/*
 * Room database contract that exposes the single user DAO.
 */
package kh.fishingslot.casino.database.users;

import androidx.room.RoomDatabase;

public abstract class DataAccessUser extends RoomDatabase {
    public abstract UserDao getUserDao();
}

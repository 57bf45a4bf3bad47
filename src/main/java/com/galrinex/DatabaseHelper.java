/*
 * Opens the app's SQLite database through ORMLite and creates one table for each class in TABLES
 * when the database is first made. On a version change it drops and recreates every table, so an
 * upgrade discards all stored rows. clearDatabase empties the same tables but keeps their schema,
 * and the getters hand out ORMLite DAOs with Integer ids for each entity. TABLES is the one list
 * that create, upgrade and clear all share, so a class added there is handled by all three.
 */
package com.galrinex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * The app's SQLite database: one table per entity, opened through ORMLite.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "galrinex.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
     * every table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * A class missing from this list gets no table, so queries through its DAO find no table to
     * read.
     */
    private static final Class<?>[] TABLES = {Animal.class, Action.class, Group.class, Operation.class, Session.class,
            SessionAttribute.class, ErrorMessage.class, SensorLog.class, Farm.class, Inventory.class};

    public DatabaseHelper(Context context) {
        // A null cursor factory gives SQLite's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure is rethrown as a RuntimeException, so opening the database fails rather than
        // going on with only some tables created.
        try {
            for (Class<?> table : TABLES)
                TableUtils.createTable(connectionSource, table);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // ignoreErrors is true, so a table that does not exist yet does not stop the loop from
            // dropping the rest.
            for (Class<?> table : TABLES)
                TableUtils.dropTable(connectionSource, table, true);
            // Recreates every table from scratch, so after an upgrade the data has to be
            // downloaded again.
            onCreate(database, connectionSource);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties every table, before the farm's data is downloaded again.
     */
    public void clearDatabase() throws Exception {
        // clearTable deletes the rows but keeps the table. An exception goes to the caller, and
        // any tables cleared before it stay empty.
        for (Class<?> table : TABLES)
            TableUtils.clearTable(getConnectionSource(), table);
    }

    /**
     * getDao goes through ORMLite's DaoManager, which caches one DAO per class, so repeated calls
     * are cheap.
     */
    public Dao<Animal, Integer> getAnimalDao() throws Exception {
        return getDao(Animal.class);
    }

    public Dao<Action, Integer> getActionDao() throws Exception {
        return getDao(Action.class);
    }

    public Dao<Group, Integer> getGroupDao() throws Exception {
        return getDao(Group.class);
    }

    public Dao<Operation, Integer> getOperationDao() throws Exception {
        return getDao(Operation.class);
    }

    public Dao<Session, Integer> getSessionDao() throws Exception {
        return getDao(Session.class);
    }

    public Dao<SessionAttribute, Integer> getSessionAttributeDao() throws Exception {
        return getDao(SessionAttribute.class);
    }

    public Dao<ErrorMessage, Integer> getErrorMessageDao() throws Exception {
        return getDao(ErrorMessage.class);
    }

    public Dao<SensorLog, Integer> getSensorLogDao() throws Exception {
        return getDao(SensorLog.class);
    }

    public Dao<Farm, Integer> getFarmDao() throws Exception {
        return getDao(Farm.class);
    }

    public Dao<Inventory, Integer> getInventoryDao() throws Exception {
        return getDao(Inventory.class);
    }
}

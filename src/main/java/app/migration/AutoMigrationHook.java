package app.migration;

import androidx.room.migration.AutoMigrationSpec;
import androidx.sqlite.db.SupportSQLiteDatabase;

// Database auto-migration hook.
public abstract class AutoMigrationHook {

    // No operation.
    public static void applyAutoMigration(AutoMigrationSpec autoMigrationSpec, SupportSQLiteDatabase supportSQLiteDatabase) {}
}

// Stands in for the database library's overlay migration.
package migrations

class OverlayMigration(val database: Any)

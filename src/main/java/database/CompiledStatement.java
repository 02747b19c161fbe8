/*
 * Declares a parameter binder that can also run the statement as an insert or an update/delete.
 */
package database;

public interface CompiledStatement extends ParamBinder {
    long executeInsert();

    int executeUpdateDelete();
}

package database;

/**
 * A SQL statement with its arguments, which it binds into a {@link ParamBinder}.
 */
public interface SqlQuery {
    String getSql();

    void bind(ParamBinder binder);
}

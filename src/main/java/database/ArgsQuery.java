package database;

/**
 * A {@link SqlQuery} backed by a SQL string plus bind arguments, type-dispatched through
 * {@link #bindAll(ParamBinder, Object[])}.
 */
public final class ArgsQuery implements SqlQuery {

    /**
     * Both fields are kept as passed; the array is not copied, so later changes to it show up when
     * bind() runs.
     */
    private final String sql;
    private final Object[] bindArgs;

    public ArgsQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    public ArgsQuery(String sql) {
        // No bind args, so bind() binds nothing.
        this(sql, null);
    }

    /**
     * Bind {@code args} into {@code binder} (fail-fast on an unsupported type) via its typed
     * bind methods, starting at index 1. {@code null} args bind nothing.
     */
    public static void bindAll(ParamBinder binder, Object[] args) {
        if (args == null) return;
        // Pre-increment numbers parameters from 1: args {a, b, c} bind at indices 1, 2 and 3.
        int i = 0;
        for (Object arg : args) {
            bindArg(binder, ++i, arg);
        }
    }

    private static void bindArg(ParamBinder binder, int index, Object arg) {
        // Checked first because null would otherwise fall through to the exception. Float is
        // widened to double, and Integer, Short and Byte to long, so the binder needs only four
        // typed methods.
        if (arg == null) {
            binder.bindNull(index);
        } else if (arg instanceof byte[]) {
            binder.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            binder.bindDouble(index, ((Float) arg).doubleValue());
        } else if (arg instanceof Double) {
            binder.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            binder.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            binder.bindLong(index, ((Integer) arg).longValue());
        } else if (arg instanceof Short) {
            binder.bindLong(index, ((Short) arg).longValue());
        } else if (arg instanceof Byte) {
            binder.bindLong(index, ((Byte) arg).longValue());
        } else if (arg instanceof String) {
            binder.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            // Bound as 1 for true, 0 for false
            binder.bindLong(index, (Boolean) arg ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index +
                    " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    @Override
    public void bind(ParamBinder binder) {
        // Runs each time bind is called with the array as it is at that moment.
        bindAll(binder, bindArgs);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
